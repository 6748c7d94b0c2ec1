/*
 * Maps DeviceManager status error codes to constants and back; encoding reads getValue, and
 * decoding passes the integer through fromValue, which knows codes 0 to 4 and 127.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// DeviceManager Status error
//
public enum WSDK_EnumDeviceMgrErr implements WireEnum {

    WSDK_DEVICE_MGR_ERR_0(0),

    WSDK_DEVICE_MGR_ERR_1(1),

    WSDK_DEVICE_MGR_ERR_2(2),

    WSDK_DEVICE_MGR_ERR_3(3),

    WSDK_DEVICE_MGR_ERR_4(4),

    // Error status CSI Error
    WSDK_DEVICE_MGR_ERR_CSI_ERR(127)
    ;

    /**
     * The Wire enum adapter built here serializes this type as a protobuf enum field.
     */
    public static final ProtoAdapter<WSDK_EnumDeviceMgrErr> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumDeviceMgrErr.class);

    private final int value;

    private WSDK_EnumDeviceMgrErr(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumDeviceMgrErr fromValue(int value) {
        switch (value) {
            case 0: return WSDK_DEVICE_MGR_ERR_0;
            case 1: return WSDK_DEVICE_MGR_ERR_1;
            case 2: return WSDK_DEVICE_MGR_ERR_2;
            case 3: return WSDK_DEVICE_MGR_ERR_3;
            case 4: return WSDK_DEVICE_MGR_ERR_4;
            case 127: return WSDK_DEVICE_MGR_ERR_CSI_ERR;
            // An error code of 128 or any other unlisted integer returns null, so a decoded error
            // can be absent rather than a constant.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
