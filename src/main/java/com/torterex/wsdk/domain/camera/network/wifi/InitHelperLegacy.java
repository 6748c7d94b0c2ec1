/*
 * Builds a CameraDefinition for a camera that speaks only the legacy protocol. It asks the
 * LegacyCameraCommandSender for the BacPac reply to learn the model number. It loads that model's
 * setting sections and black lists through LegacySettingParser. It then fills the definition with
 * the legacy command set, no capabilities or modes, and a settings parse result made from the same
 * data. Failing to get the model gives null instead of an exception.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.parser.SettingParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the definition of a legacy camera: its model from the BacPac, its settings and black
 * lists from the legacy files bundled for that model.
 */
public class InitHelperLegacy {
    private static final String TAG = "InitHelperLegacy";

    private final Context mContext;

    public InitHelperLegacy(Context context) {
        mContext = context;
    }

    /**
     * @return the definition, or null when the camera does not tell its model
     */
    @Nullable
    public CameraDefinition fetchCameraDefinition(LegacyCameraCommandSender sender) {
        BackPack backPack;
        try {
            // getBackPackInfo rethrows timeouts; those and any other exception are logged and
            // turned into null.
            backPack = sender.getBackPackInfo();
        } catch (Exception e) {
            Log.w(TAG, "fetchCameraDefinition: no BacPac info, " + e.getMessage());
            return null;
        }
        // null here means the camera answered, but with a non-2xx status or a reply that
        // BackPack.parse rejects (shorter than 3 bytes or with a nonzero first byte).
        if (backPack == null) {
            return null;
        }
        int model = backPack.getModel();
        LegacySettingParser parser = new LegacySettingParser(mContext, model, null);
        Map<SettingSection, ArrayList<GoProSetting>> sections = parser.getSettingSections();
        List<GoProSetting> settings = parser.getSettingFlatList(sections);

        // Legacy settings are named by their URL, which is also the setting's key.
        Map<String, String> settingUrls = new ArrayMap<>();
        // If two settings share a key, the later one overwrites the earlier one in this map.
        for (GoProSetting setting : settings) {
            settingUrls.put(setting.getKey(), setting.getOperation());
        }
        // addSettingKey is called on each section once for every setting that section holds.
        for (Map.Entry<SettingSection, ArrayList<GoProSetting>> section : sections.entrySet()) {
            for (GoProSetting setting : section.getValue()) {
                section.getKey().addSettingKey(setting.getKey());
            }
        }
        // Only WIFI gets a command set, which is a copy of the legacy sender's SUPPORTED_COMMANDS.
        Set<String> wifiCommands = new HashSet<>(Arrays.asList(LegacyCameraCommandSender.SUPPORTED_COMMANDS));
        Map<GpNetworkType, Set<String>> supportedCommands = new ArrayMap<>();
        supportedCommands.put(GpNetworkType.WIFI, wifiCommands);

        // The definition gets hardware info holding only the model, an empty map, no capabilities
        // and an empty mode mapper. The 100000L value and the setting URL map are passed as they
        // are.
        CameraDefinition definition = new CameraDefinition(
                new CameraHardwareInfo.Builder().setModelNumber(model).build(),
                new ArrayMap<String, String>(),
                supportedCommands,
                EnumSet.noneOf(CameraCapability.class),
                ICameraModeMapper.EMPTY,
                100000L,
                settingUrls);
        // Settings are attached after construction: the sections in the map's key order, the flat
        // list, the black lists from the legacy file, and empty commands and modes.
        SettingParser.SettingParseResults results = new SettingParser.SettingParseResults();
        results.SettingSections = new ArrayList<>(sections.keySet());
        results.SettingsFlatList = settings;
        results.Filters = parser.getBlackLists();
        results.Commands = new ArrayMap<>();
        results.Modes = EnumSet.noneOf(CameraModes.class);
        definition.Settings = results;
        return definition;
    }
}
