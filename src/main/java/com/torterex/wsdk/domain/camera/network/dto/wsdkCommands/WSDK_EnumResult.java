/*
 * Maps result codes 0 to 5 to constants, from unknown and success through the argument errors, and
 * back, so Wire can encode and decode them as protobuf enum values.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Result Codes
//
public enum WSDK_EnumResult implements WireEnum {

    /**
     * Zero maps to the unknown result, not to success, which is 1.
     */
    WSDK_RESULT_UNKNOWN(0),

    WSDK_RESULT_SUCCESS(1),

    WSDK_RESULT_ILL_FORMED(2),

    WSDK_RESULT_NOT_SUPPORTED(3),

    WSDK_RESULT_ARGUMENT_OUT_OF_BOUNDS(4),

    WSDK_RESULT_ARGUMENT_INVALID(5)
    ;

    public static final ProtoAdapter<WSDK_EnumResult> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumResult.class);

    private final int value;

    private WSDK_EnumResult(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumResult fromValue(int value) {
        switch (value) {
            case 0: return WSDK_RESULT_UNKNOWN;
            case 1: return WSDK_RESULT_SUCCESS;
            case 2: return WSDK_RESULT_ILL_FORMED;
            case 3: return WSDK_RESULT_NOT_SUPPORTED;
            case 4: return WSDK_RESULT_ARGUMENT_OUT_OF_BOUNDS;
            case 5: return WSDK_RESULT_ARGUMENT_INVALID;
            // Codes beyond 5, such as 6, and negative codes return null.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
