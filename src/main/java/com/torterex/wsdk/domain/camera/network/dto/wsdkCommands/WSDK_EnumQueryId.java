package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Query IDs of camera with Wifi devices.
//
public enum WSDK_EnumQueryId implements WireEnum {

    // Invalid unknown query id
    WSDK_QUERY_ID_INVALID(0),

    /**
     * 112 sits apart from the 122–127 request block and has no matching id 128 higher.
     */
    WSDK_QUERY_ID_REQUEST_SET_SHUTTER(112),

    // Get CAH Sticky bits
    WSDK_QUERY_ID_REQUEST_GET_CAH_STICKY(122),

    // WSDK query ID to get CSI value from camera
    WSDK_QUERY_ID_REQUEST_GET_CSI_VALUE(123),

    // Get camera Association State
    WSDK_QUERY_ID_REQUEST_GET_ASSOCIATION_STATE(124),

    // Get current client id value
    WSDK_QUERY_ID_REQUEST_GET_CLIENT_ID(125),

    // Get CAH status
    WSDK_QUERY_ID_REQUEST_GET_CAH_STATUS(126),

    // WSDK query ID to register for Cah status updates
    WSDK_QUERY_ID_REGISTER_CAH_STATUS(127),

    // Respond CAH Sticky bits
    WSDK_QUERY_ID_RESPONSE_GET_CAH_STICKY(250),

    // WSDK query ID to respond CSI value
    WSDK_QUERY_ID_RESPONSE_GET_CSI_VALUE(251),

    // Respond camera Association State
    WSDK_QUERY_ID_RESPONSE_GET_ASSOCIATION_STATE(252),

    // Respond current client Id
    WSDK_QUERY_ID_RESPONSE_GET_CLIENT_ID(253),

    // Respond CAH status
    WSDK_QUERY_ID_RESPONSE_GET_CAH_STATUS(254),

    // Notify CAH status
    WSDK_QUERY_ID_NOTIFY_CAH_STATUS(255)
    ;

    /**
     * The adapter encodes with getValue and decodes through fromValue, so every constant needs a
     * case in the switch.
     */
    public static final ProtoAdapter<WSDK_EnumQueryId> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumQueryId.class);

    private final int value;

    /**
     * Ordinal and value diverge from the second constant on (ordinal 1 is 112), so always send
     * getValue.
     */
    private WSDK_EnumQueryId(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumQueryId fromValue(int value) {
        switch (value) {
            case 0: return WSDK_QUERY_ID_INVALID;
            case 112: return WSDK_QUERY_ID_REQUEST_SET_SHUTTER;
            // Each request or register id in 122–127 pairs with the response or notify id 128
            // higher: 124 asks for association state and 252 answers it; 127 registers and 255
            // notifies.
            case 122: return WSDK_QUERY_ID_REQUEST_GET_CAH_STICKY;
            case 123: return WSDK_QUERY_ID_REQUEST_GET_CSI_VALUE;
            case 124: return WSDK_QUERY_ID_REQUEST_GET_ASSOCIATION_STATE;
            case 125: return WSDK_QUERY_ID_REQUEST_GET_CLIENT_ID;
            case 126: return WSDK_QUERY_ID_REQUEST_GET_CAH_STATUS;
            case 127: return WSDK_QUERY_ID_REGISTER_CAH_STATUS;
            case 250: return WSDK_QUERY_ID_RESPONSE_GET_CAH_STICKY;
            case 251: return WSDK_QUERY_ID_RESPONSE_GET_CSI_VALUE;
            case 252: return WSDK_QUERY_ID_RESPONSE_GET_ASSOCIATION_STATE;
            case 253: return WSDK_QUERY_ID_RESPONSE_GET_CLIENT_ID;
            case 254: return WSDK_QUERY_ID_RESPONSE_GET_CAH_STATUS;
            case 255: return WSDK_QUERY_ID_NOTIFY_CAH_STATUS;
            // Numbers outside the fourteen listed, including 113–121 and 128–249, return null.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
