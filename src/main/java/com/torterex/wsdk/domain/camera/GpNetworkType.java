package com.torterex.wsdk.domain.camera;

/**
 * Radio a camera is reached over. Names match the upper-cased network types of the settings JSON.
 */
public enum GpNetworkType {
    WIFI,
    BLE,
    UNKNOWN
}
