package com.torterex.wsdk.domain.camera.constants;

/**
 * Keys for option labels: one per (setting, option value).
 */
public final class CameraSettingOptionEnum {

    private CameraSettingOptionEnum() {
    }

    /**
     * "settingName_value", e.g. "2_1"; null when there is no setting name.
     */
    public static String createKey(String settingName, int value) {
        if (settingName == null || settingName.length() == 0) {
            return null;
        }
        return settingName + "_" + value;
    }
}
