package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// CAHA Server Id
//
public enum WSDK_EnumCAHServer implements WireEnum {

    // WifiCAH Configuration for Production server
    WSDK_CAH_SERVER_PRODUCTION(0),

    // WifiCAH Configuration for Staging server
    WSDK_CAH_SERVER_STAGING(1),

    // WifiCAH Configuration for QA server
    WSDK_CAH_SERVER_QA(2)
    ;

    /**
     * The adapter relies on fromValue for decoding, so its cases must match these constructor
     * numbers.
     */
    public static final ProtoAdapter<WSDK_EnumCAHServer> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumCAHServer.class);

    private final int value;

    private WSDK_EnumCAHServer(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumCAHServer fromValue(int value) {
        switch (value) {
            case 0: return WSDK_CAH_SERVER_PRODUCTION;
            case 1: return WSDK_CAH_SERVER_STAGING;
            case 2: return WSDK_CAH_SERVER_QA;
            // A server id other than 0, 1 or 2 returns null rather than falling back to
            // production.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
