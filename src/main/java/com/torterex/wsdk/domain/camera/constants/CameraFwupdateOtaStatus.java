package com.torterex.wsdk.domain.camera.constants;

/**
 * Firmware update states reported by status 41 that the SDK acts on (0 is idle).
 */
public enum CameraFwupdateOtaStatus {
    SMARTY_DOWNLOADING(1);

    private final int mValue;

    CameraFwupdateOtaStatus(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
