package com.torterex.wsdk.domain.camera.constants;

import java.util.Locale;

/**
 * The known setting sections. {@link #toEnum} turns a section id as written in a settings file
 * into the id of its section.
 */
public enum CameraSettingSectionEnum {
    GPCAMERA_GROUP_CAMERA_SETTINGS_ID,
    GPCAMERA_GROUP_CAPTURE_SETTINGS_ID,
    GPCAMERA_GROUP_ADVANCED_SETTINGS_ID,
    GPCAMERA_GROUP_SETUP_ID,
    GPCAMERA_GROUP_DELETE_ID,
    GPCAMERA_GROUP_WIFI_NETWORK_ID,
    GPCAMERA_GROUP_WIRELESS_CONTROLS,
    GPCAMERA_GROUP_CAMERA_STATUS,
    GPCAMERA_GROUP_CAMERA_INFO;

    /**
     * The id of the known section matching id regardless of case and surrounding blanks; any
     * other id is returned as given, so sections this SDK does not know stay distinct.
     */
    public static String toEnum(String id) {
        if (id == null) {
            return null;
        }
        String normalized = id.trim().toUpperCase(Locale.US);
        for (CameraSettingSectionEnum section : values()) {
            if (section.name().equals(normalized)) {
                return section.name();
            }
        }
        return id;
    }
}
