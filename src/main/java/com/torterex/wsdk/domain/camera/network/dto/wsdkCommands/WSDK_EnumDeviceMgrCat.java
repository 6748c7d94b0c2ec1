/*
 * Converts DeviceManager status category codes between their integers and six constants, 0 to 4
 * and 127, giving Wire the getValue and fromValue pair its enum adapter needs to encode and
 * decode.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// DeviceManager Status Category
//
public enum WSDK_EnumDeviceMgrCat implements WireEnum {

    WSDK_DEVICE_MGR_CAT_0(0),

    WSDK_DEVICE_MGR_CAT_1(1),

    WSDK_DEVICE_MGR_CAT_2(2),

    WSDK_DEVICE_MGR_CAT_3(3),

    WSDK_DEVICE_MGR_CAT_4(4),

    // DeviceManager category CSI Error
    WSDK_DEVICE_MGR_CAT_CSI_ERR(127)
    ;

    public static final ProtoAdapter<WSDK_EnumDeviceMgrCat> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumDeviceMgrCat.class);

    /**
     * Set once by the private constructor and never changed, so a constant's wire integer stays
     * the same for the program's life.
     */
    private final int value;

    private WSDK_EnumDeviceMgrCat(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumDeviceMgrCat fromValue(int value) {
        switch (value) {
            case 0: return WSDK_DEVICE_MGR_CAT_0;
            case 1: return WSDK_DEVICE_MGR_CAT_1;
            case 2: return WSDK_DEVICE_MGR_CAT_2;
            case 3: return WSDK_DEVICE_MGR_CAT_3;
            case 4: return WSDK_DEVICE_MGR_CAT_4;
            case 127: return WSDK_DEVICE_MGR_CAT_CSI_ERR;
            // Unlisted codes, such as 5, return null here.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
