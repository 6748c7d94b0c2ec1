package com.torterex.wsdk.domain.camera.operation.media.model;

import java.util.Locale;

/**
 * Audio option of a video, from the metadata's "ao" text.
 */
public enum GpAudioOptionEnum {
    Off,
    Auto,
    Wind,
    Stereo,
    Unknown;

    /**
     * Matches the text ignoring case; Unknown for null or any other text.
     */
    public static GpAudioOptionEnum toEnum(String audioOption) {
        if (audioOption != null) {
            String text = audioOption.trim().toLowerCase(Locale.US);
            for (GpAudioOptionEnum option : values()) {
                if (option.name().toLowerCase(Locale.US).equals(text)) {
                    return option;
                }
            }
        }
        return Unknown;
    }
}
