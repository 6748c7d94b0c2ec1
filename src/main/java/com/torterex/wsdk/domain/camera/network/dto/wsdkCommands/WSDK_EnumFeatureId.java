package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Feature ids of the protobuf service. They sit in the high range, above the camera management
// feature ids (2 network, 3 wireless) that BleCommandSender names.
//
public enum WSDK_EnumFeatureId implements WireEnum {

    WSDK_FID_COMMAND_HIGH(0xE1),

    WSDK_FID_SETTING_HIGH(0xE2),

    WSDK_FID_QUERY_HIGH(0xE3)
    ;

    public static final ProtoAdapter<WSDK_EnumFeatureId> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumFeatureId.class);

    private final int value;

    private WSDK_EnumFeatureId(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumFeatureId fromValue(int value) {
        switch (value) {
            case 0xE1: return WSDK_FID_COMMAND_HIGH;
            case 0xE2: return WSDK_FID_SETTING_HIGH;
            case 0xE3: return WSDK_FID_QUERY_HIGH;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
