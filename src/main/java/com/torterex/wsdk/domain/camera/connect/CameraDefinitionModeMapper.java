package com.torterex.wsdk.domain.camera.connect;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.parser.SettingParser;

/**
 * Maps modes to and from the values of one camera, as read from its settings.
 */
public class CameraDefinitionModeMapper implements ICameraModeMapper {

    private final SettingParser.SettingParseResults mSettings;

    public CameraDefinitionModeMapper(SettingParser.SettingParseResults settings) {
        mSettings = settings;
    }

    /**
     * Unknown for a pair the camera does not use.
     */
    @Override
    public CameraModes readModeFromValues(int groupValue, int modeValue) {
        CameraModes mode = mSettings.ValuesToModeMap == null ? null
                : mSettings.ValuesToModeMap.get(new Pair<>(groupValue, modeValue));
        return mode == null ? CameraModes.Unknown : mode;
    }

    /**
     * (-1, -1) for a mode the camera does not have.
     */
    @Override
    public Pair<Integer, Integer> getModeValue(CameraModes mode) {
        Pair<Integer, Integer> value = mSettings.ModeToValueMap == null ? null : mSettings.ModeToValueMap.get(mode);
        return value == null ? new Pair<>(-1, -1) : value;
    }

    @Override
    public CameraModes.ModeGroup getModeGroup(CameraModes mode) {
        CameraModes.ModeGroup group = mSettings.ModeToGroupMap == null ? null : mSettings.ModeToGroupMap.get(mode);
        return group == null ? CameraModes.ModeGroup.None : group;
    }

    /**
     * -1 for a group the camera does not have.
     */
    @Override
    public int getGroupValue(CameraModes.ModeGroup modeGroup) {
        Integer value = mSettings.ModeGroupToValueMap == null ? null : mSettings.ModeGroupToValueMap.get(modeGroup);
        return value == null ? -1 : value;
    }
}
