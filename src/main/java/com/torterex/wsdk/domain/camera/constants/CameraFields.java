package com.torterex.wsdk.domain.camera.constants;

/**
 * Groups of camera state that observers are told have changed.
 */
public enum CameraFields {
    BatteryLevelsAndTime,
    CameraPower,
    CameraReady,
    General,
    GeneralExtended,
    Mode,
    OtaCancelled,
    ServiceStatusUpdated
}
