/*
 * Maps the wire integer of a CAHA status category to one of six constants and back, so Wire's
 * ProtoAdapter can encode a constant by getValue and decode an integer by fromValue.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// CAHA Status Category
//
public enum WSDK_EnumCAHACat implements WireEnum {

    WSDK_CAHA_CAT_0(0),

    WSDK_CAHA_CAT_1(1),

    WSDK_CAHA_CAT_2(2),

    WSDK_CAHA_CAT_3(3),

    WSDK_CAHA_CAT_4(4),

    // CAHA category CSI Error
    WSDK_CAHA_CAT_CSI_ERR(127)
    ;

    /**
     * Wire builds this adapter from the enum class and looks up fromValue on it to turn decoded
     * integers into constants.
     */
    public static final ProtoAdapter<WSDK_EnumCAHACat> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumCAHACat.class);

    private final int value;

    private WSDK_EnumCAHACat(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumCAHACat fromValue(int value) {
        switch (value) {
            case 0: return WSDK_CAHA_CAT_0;
            case 1: return WSDK_CAHA_CAT_1;
            case 2: return WSDK_CAHA_CAT_2;
            case 3: return WSDK_CAHA_CAT_3;
            case 4: return WSDK_CAHA_CAT_4;
            // Values 5 through 126 fall to the default branch, so fromValue(5) returns null while
            // fromValue(127) returns WSDK_CAHA_CAT_CSI_ERR.
            case 127: return WSDK_CAHA_CAT_CSI_ERR;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
