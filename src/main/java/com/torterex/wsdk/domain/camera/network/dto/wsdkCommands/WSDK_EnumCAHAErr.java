/*
 * Translates between the integer codes of a CAHA status error and its six constants, 0 to 4 plus
 * 127, in both directions for Wire protobuf encoding.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// CAHA Status error
//
public enum WSDK_EnumCAHAErr implements WireEnum {

    WSDK_CAHA_ERR_0(0),

    WSDK_CAHA_ERR_1(1),

    WSDK_CAHA_ERR_2(2),

    WSDK_CAHA_ERR_3(3),

    WSDK_CAHA_ERR_4(4),

    // CAHA error CSI error
    WSDK_CAHA_ERR_CSI_ERR(127)
    ;

    public static final ProtoAdapter<WSDK_EnumCAHAErr> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumCAHAErr.class);

    /**
     * Fixed per constant at declaration; getValue returns it as the number written on the wire.
     */
    private final int value;

    private WSDK_EnumCAHAErr(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumCAHAErr fromValue(int value) {
        switch (value) {
            case 0: return WSDK_CAHA_ERR_0;
            case 1: return WSDK_CAHA_ERR_1;
            case 2: return WSDK_CAHA_ERR_2;
            case 3: return WSDK_CAHA_ERR_3;
            case 4: return WSDK_CAHA_ERR_4;
            case 127: return WSDK_CAHA_ERR_CSI_ERR;
            // Any code outside the six listed, such as 6 or -1, yields null rather than an
            // exception, so callers must check the result before use.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
