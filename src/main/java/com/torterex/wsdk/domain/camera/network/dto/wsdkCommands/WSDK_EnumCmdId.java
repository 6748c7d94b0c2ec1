/*
 * Pairs each command identifier number with a constant and converts between the two, giving Wire's
 * enum adapter the getValue and fromValue pair it needs to encode and decode.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Command IDs of camera with Wifi devices.
//
public enum WSDK_EnumCmdId implements WireEnum {

    // Invalid unknown command id
    WSDK_CMD_ID_INVALID(0),

    /**
     * Shutter and mode requests take ids 1 and 2; ids 3 through 125 are unassigned, so fromValue
     * returns null for them.
     */
    WSDK_CMD_ID_REQUEST_SET_SHUTTER(1),

    WSDK_CMD_ID_REQUEST_SET_MODE(2),

    WSDK_CMD_ID_REQUEST_SET_CLIENT_INFO(126),

    // Set CAH setup mode
    WSDK_CMD_ID_REQUEST_SET_CAH_SETUP_MODE(127)
    ;

    public static final ProtoAdapter<WSDK_EnumCmdId> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumCmdId.class);

    private final int value;

    private WSDK_EnumCmdId(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumCmdId fromValue(int value) {
        switch (value) {
            // Zero maps to the explicit invalid constant, which differs from the null returned by
            // default for an unlisted id such as 50.
            case 0: return WSDK_CMD_ID_INVALID;
            case 1: return WSDK_CMD_ID_REQUEST_SET_SHUTTER;
            case 2: return WSDK_CMD_ID_REQUEST_SET_MODE;
            case 126: return WSDK_CMD_ID_REQUEST_SET_CLIENT_INFO;
            case 127: return WSDK_CMD_ID_REQUEST_SET_CAH_SETUP_MODE;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
