package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// DeviceManager State
//
public enum WSDK_EnumDeviceMgrState implements WireEnum {

    // DeviceManager state inactive
    WSDK_DEVICE_MGR_STATE_INACTIVE(0),

    // DeviceManager state provisioning
    WSDK_DEVICE_MGR_STATE_PROVISIONING(1),

    // DeviceManager state authorizing
    WSDK_DEVICE_MGR_STATE_AUTHORIZING(2),

    // DeviceManager state authorized
    WSDK_DEVICE_MGR_STATE_AUTHORIZED(3),

    // DeviceManager state setup complete
    WSDK_DEVICE_MGR_STATE_SETUP_COMPLETE(4),

    // DeviceManager state CSI Error
    WSDK_DEVICE_MGR_STATE_CSI_ERR(127)
    ;

    /**
     * Wire decodes through fromValue, so each state's number must be listed there as well as in
     * its constructor.
     */
    public static final ProtoAdapter<WSDK_EnumDeviceMgrState> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumDeviceMgrState.class);

    private final int value;

    /**
     * Ordinal matches value only for the five states 0–4; CSI_ERR is ordinal 5 but value 127, so
     * persist getValue.
     */
    private WSDK_EnumDeviceMgrState(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumDeviceMgrState fromValue(int value) {
        switch (value) {
            case 0: return WSDK_DEVICE_MGR_STATE_INACTIVE;
            case 1: return WSDK_DEVICE_MGR_STATE_PROVISIONING;
            case 2: return WSDK_DEVICE_MGR_STATE_AUTHORIZING;
            case 3: return WSDK_DEVICE_MGR_STATE_AUTHORIZED;
            case 4: return WSDK_DEVICE_MGR_STATE_SETUP_COMPLETE;
            // 127 marks the CSI error state; a numeric comparison against 4 would wrongly place it
            // after SETUP_COMPLETE.
            case 127: return WSDK_DEVICE_MGR_STATE_CSI_ERR;
            // Unlisted numbers return null, which is distinct from INACTIVE (0).
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
