/*
 * Lets a settings parser build categories, settings, options and commands of caller-chosen types;
 * createOption, setDisplayName and setType each take a TSetting, such as one returned by
 * createSetting, and change or extend it.
 */
package com.torterex.wsdk.domain.camera.setting.parser;

import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

/**
 * Builds the section, setting, option and command models a settings parser produces.
 */
public interface ISettingFactory<TSettingCategory, TSetting, TOption> {

    TSettingCategory createSettingCategory(String id, String displayName);

    TSetting createSetting(String id, String url, String displayName);

    TOption createOption(TSetting setting, int value, String label);

    GpCommand createCommand(String id, String displayName, WidgetType widgetType);

    void setDisplayName(TSetting setting, String displayName);

    void setType(TSetting setting, String type);
}
