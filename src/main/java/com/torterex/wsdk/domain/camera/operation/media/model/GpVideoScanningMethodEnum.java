package com.torterex.wsdk.domain.camera.operation.media.model;

/**
 * Scanning method of a video, from the metadata's "prog" flag (1 progressive, 0 interlaced).
 */
public enum GpVideoScanningMethodEnum {
    Interlaced,
    Progressive,
    Unknown;

    public static GpVideoScanningMethodEnum toEnum(int prog) {
        switch (prog) {
            case 0:
                return Interlaced;
            case 1:
                return Progressive;
            default:
                return Unknown;
        }
    }
}
