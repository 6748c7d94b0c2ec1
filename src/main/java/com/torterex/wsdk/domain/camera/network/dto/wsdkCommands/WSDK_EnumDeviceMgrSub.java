/*
 * Pairs each DeviceManager status subcategory integer with a constant, so Wire can write a
 * constant as its number and read a number back into a constant.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// DeviceManager Status subcategory
//
public enum WSDK_EnumDeviceMgrSub implements WireEnum {

    WSDK_DEVICE_MGR_SUB_0(0),

    WSDK_DEVICE_MGR_SUB_1(1),

    WSDK_DEVICE_MGR_SUB_2(2),

    WSDK_DEVICE_MGR_SUB_3(3),

    WSDK_DEVICE_MGR_SUB_4(4),

    // DeviceManager subcategory CSI Error
    WSDK_DEVICE_MGR_SUB_CSI_ERR(127)
    ;

    public static final ProtoAdapter<WSDK_EnumDeviceMgrSub> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumDeviceMgrSub.class);

    private final int value;

    /**
     * The constructor is private, so the six declared constants are the only instances, and each
     * keeps the integer passed here.
     */
    private WSDK_EnumDeviceMgrSub(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumDeviceMgrSub fromValue(int value) {
        switch (value) {
            case 0: return WSDK_DEVICE_MGR_SUB_0;
            case 1: return WSDK_DEVICE_MGR_SUB_1;
            case 2: return WSDK_DEVICE_MGR_SUB_2;
            case 3: return WSDK_DEVICE_MGR_SUB_3;
            case 4: return WSDK_DEVICE_MGR_SUB_4;
            case 127: return WSDK_DEVICE_MGR_SUB_CSI_ERR;
            // Only 0 to 4 and 127 map to constants; fromValue(126) lands here and returns null.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
