package com.torterex.wsdk.domain.camera.connect;

import com.torterex.wsdk.domain.camera.network.ble.BleConnectionSettings;

/**
 * Settings for connecting to a camera; those of the BLE link.
 */
public class ConnectionSettings {

    public static final ConnectionSettings DEFAULT = new ConnectionSettings(BleConnectionSettings.DEFAULT);

    public final BleConnectionSettings BleConnectionSettings_2;

    public ConnectionSettings(BleConnectionSettings bleConnectionSettings) {
        BleConnectionSettings_2 = bleConnectionSettings;
    }
}
