package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.List;

/**
 * Told about changes of a setting or command, by its key.
 */
public interface ISettingObserver {

    void onSelectedValueChanged(String settingKey, SettingOption newOption);

    void onEnabledChanged(String settingKey, boolean isEnabled);

    void onSettingOptionsChanged(String settingKey, List<SettingOption> newOptions);
}
