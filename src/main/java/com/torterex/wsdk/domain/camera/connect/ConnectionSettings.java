package com.torterex.wsdk.domain.camera.connect;

import com.torterex.wsdk.domain.camera.network.ble.BleConnectionSettings;

/**
 * Settings for connecting to a camera; those of the BLE link.
 */
public class ConnectionSettings {

    public static final ConnectionSettings DEFAULT = new ConnectionSettings(BleConnectionSettings.DEFAULT);

    public final BleConnectionSettings bleConnectionSettings;

    public ConnectionSettings(BleConnectionSettings bleConnectionSettings) {
        this.bleConnectionSettings = bleConnectionSettings;
    }
}
