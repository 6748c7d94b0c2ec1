/*
 * Holds two fixed, read-only key sets, one per transport. A key may be in both sets; five are
 * shared, such as GPCAMERA_MODE and GPCAMERA_POWER_ID.
 */
package com.torterex.wsdk.domain.camera.sender;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Command keys this SDK knows how to send over each transport. A camera command is sent only if
 * the camera declares it and its transport is listed here.
 */
public final class CommandConfig {

    /**
     * Holds nineteen keys. Because the set is wrapped in unmodifiableSet, any add or remove
     * through the returned set throws UnsupportedOperationException, so callers cannot change what
     * is supported.
     */
    private static final Set<String> WIFI_COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "LOCAL_INIT_CAMERA",
            "LOCAL_WIFI",
            "GPCAMERA_GENERIC",
            "GPCAMERA_CHANGE_SETTING",
            "GPCAMERA_INFO",
            "GPCAMERA_MODE",
            "GPCAMERA_SHUTTER",
            "GPCAMERA_POWER_ID",
            "GPCAMERA_LOCATE_ID",
            "GPCAMERA_PREVIEW",
            "GPCAMERA_PREVIEW_V2",
            "GPCAMERA_PREVIEW_ENABLED",
            "GPCAMERA_SET_DATE_AND_TIME_ID",
            "GPCAMERA_ANALYTICS_SET_CLIENT_INFO",
            "GPCAMERA_MEDIA_LIST",
            "GPCAMERA_MEDIA_METADATA",
            "GPCAMERA_TAG_MOMENT",
            "GPCAMERA_HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT",
            "GPCAMERA_WIFI_PUSH_NOTIFICATION_ENABLED")));

    /**
     * Holds seven keys; GPCAMERA_GET_STATUS and GPCAMERA_WIRELESS_PAIRING_COMPLETE appear only
     * here.
     */
    private static final Set<String> BLE_COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "LOCAL_INIT_CAMERA",
            "GPCAMERA_GET_STATUS",
            "GPCAMERA_MODE",
            "GPCAMERA_POWER_ID",
            "GPCAMERA_SET_DATE_AND_TIME_ID",
            "GPCAMERA_ANALYTICS_SET_CLIENT_INFO",
            "GPCAMERA_WIRELESS_PAIRING_COMPLETE")));

    /**
     * Private so the class is never instantiated; all access goes through the static getters,
     * which return the same set on every call.
     */
    private CommandConfig() {
    }

    public static Set<String> getWifiSupportedCommands() {
        return WIFI_COMMANDS;
    }

    public static Set<String> getBleSupportedCommands() {
        return BLE_COMMANDS;
    }
}
