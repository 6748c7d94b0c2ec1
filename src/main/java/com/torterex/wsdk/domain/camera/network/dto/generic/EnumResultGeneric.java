/*
 * Defines the result codes that ResponseGeneric carries, each tied to a fixed wire number. ADAPTER
 * lets Wire encode and decode a field of this enum through those numbers, and fromValue maps a
 * number back to its constant.
 */
package com.torterex.wsdk.domain.camera.network.dto.generic;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Generic result codes, numbered as WSDK_EnumResult
//
public enum EnumResultGeneric implements WireEnum {

    /**
     * The number in parentheses, not the constant's position, is what getValue returns and what
     * goes on the wire, so constants can be reordered but their numbers must stay fixed.
     */
    RESULT_UNKNOWN(0),

    RESULT_SUCCESS(1),

    RESULT_ILL_FORMED(2),

    RESULT_NOT_SUPPORTED(3),

    RESULT_ARGUMENT_OUT_OF_BOUNDS(4),

    RESULT_ARGUMENT_INVALID(5)
    ;

    public static final ProtoAdapter<EnumResultGeneric> ADAPTER = ProtoAdapter.newEnumAdapter(EnumResultGeneric.class);

    private final int value;

    private EnumResultGeneric(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static EnumResultGeneric fromValue(int value) {
        // For example, fromValue(4) returns RESULT_ARGUMENT_OUT_OF_BOUNDS, while a number outside
        // 0 to 5, such as 6 or -1, falls to default and yields null, so a caller must check for
        // null before using the result.
        switch (value) {
            case 0: return RESULT_UNKNOWN;
            case 1: return RESULT_SUCCESS;
            case 2: return RESULT_ILL_FORMED;
            case 3: return RESULT_NOT_SUPPORTED;
            case 4: return RESULT_ARGUMENT_OUT_OF_BOUNDS;
            case 5: return RESULT_ARGUMENT_INVALID;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
