/*
 * Hands out the one shared default connection settings, built on the default BLE settings.
 */
package com.torterex.wsdk.domain.camera.connect;

/**
 * Provides connection settings.
 */
public class ConnectionSettingsFactory {

    public ConnectionSettings getDefaultConnectionSetting() {
        return ConnectionSettings.DEFAULT;
    }
}
