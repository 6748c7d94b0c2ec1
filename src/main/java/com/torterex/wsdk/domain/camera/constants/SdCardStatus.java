package com.torterex.wsdk.domain.camera.constants;

/**
 * SD card state as reported by status 33.
 */
public enum SdCardStatus {
    OK(0),
    Full(1),
    Missing(2),
    Error(3),
    Busy(4);

    private final int mValue;

    SdCardStatus(int value) {
        mValue = value;
    }

    /**
     * Negative values (the camera's "no card") map to Missing; unknown values to Error.
     */
    public static SdCardStatus fromValue(int value) {
        if (value < 0) {
            return Missing;
        }
        for (SdCardStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return Error;
    }
}
