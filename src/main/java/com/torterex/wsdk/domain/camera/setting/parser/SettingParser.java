/*
 * Turns a camera's settings description (a proto, a JSON stream or an already built
 * GsonSettingResponse) into one SettingParseResults holding settings, commands, display sections,
 * blacklist filters, services and camera-mode lookup tables. The proto and stream overloads only
 * convert their input and then hand off to the GsonSettingResponse overload. That overload runs
 * the steps in a fixed order: settings and commands are built before the display hints that look
 * them up by key, and the mode tables are built before the supported-mode check that reads them.
 * The mode tables start from built-in defaults and are overridden by the response's camera mode
 * map entries according to each entry's mapping type. The caller-supplied destinationCommandMap
 * and networkCommandKeys are filled in place as a side effect.
 */
package com.torterex.wsdk.domain.camera.setting.parser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.JsonParseException;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GpNumberUtils;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.constants.CameraSettingOptionEnum;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings.ModeMap;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.CameraModeMap;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonCameraServices;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonSetting;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonSettingMode;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonSettingOption;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonSettingResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no per-parse state besides the label lookup and a stateless factory, so every call to
 * parseSettingSections builds fresh collections and the same parser can be reused.
 */
public class SettingParser {
    /**
     * Compared against the schema version after it is truncated to int, so 1.9 counts as 1 (every
     * command goes to WIFI) while 2.0 and 2.7 both count as 2 (commands use their network_types).
     */
    public final static float MINIMUM_SCHEMA_VERSION_COMMAND_BY_NETWORK_TYPE = 2.0f;
    private static final String TAG = "SettingParser";

    /**
     * Plain holder with public fields, each assigned exactly once by parseSettingSections before
     * it is returned.
     */
    public static class SettingParseResults {
        public ArrayList<SettingBlackList> Filters;
        public Collection<SettingSection> SettingSections;
        public Map<String, GpCommand> Commands;
        /**
         * Filled from the values of the map keyed by setting id, so it has one entry per distinct
         * setting id.
         */
        public Collection<GoProSetting> SettingsFlatList;
        public GsonSettingModels.CameraInfo CameraInfo;
        public Map<String, GsonSettingModels.CameraService> CameraServices;
        public float Version;
        public float SchemaVersion;
        /**
         * Maps each mode to the (mode value, sub-mode value) pair used to select it;
         * ValuesToModeMap is the reverse lookup for pairs the camera reports.
         */
        public Map<CameraModes, Pair<Integer, Integer>> ModeToValueMap;
        public Map<CameraModes, ModeGroup> ModeToGroupMap;
        public HashMap<Pair<Integer, Integer>, CameraModes> ValuesToModeMap;
        public EnumSet<CameraModes> Modes;
        /**
         * Always the built-in group defaults; the response does not change it.
         */
        public Map<ModeGroup, Integer> ModeGroupToValueMap;
    }

    private final GsonSettingFactory mFactory = new GsonSettingFactory();
    /**
     * May be null when the no-argument constructor is used; the getLabel helpers then fall back to
     * the display names carried in the response.
     */
    private final ILabelLookup mLabelLookup;

    public SettingParser(final ILabelLookup labelLookup) {
        mLabelLookup = labelLookup;
    }

    public SettingParser() {
        this(null);
    }

    /**
     * Converts the proto with GsonSettingResponse.fromProto and then parses it exactly like the
     * other overloads.
     */
    public SettingParseResults parseSettingSections(
            @NonNull Settings settingsProto,
            @NonNull Map<String, String> destinationCommandMap,
            @NonNull Map<GpNetworkType, Set<String>> networkCommandKeys) {
        return parseSettingSections(GsonSettingResponse.fromProto(settingsProto), destinationCommandMap, networkCommandKeys);
    }

    /**
     * Reads the JSON stream into a GsonSettingResponse; a null result is turned into a
     * JsonParseException by the main overload.
     */
    public SettingParseResults parseSettingSections(
            @NonNull InputStream stream,
            @NonNull Map<String, String> destinationCommandMap,
            @NonNull Map<GpNetworkType, Set<String>> networkCommandKeys) throws JsonParseException {
        return parseSettingSections(GsonSettingResponse.newInstance(stream), destinationCommandMap, networkCommandKeys);
    }

    /**
     * Main entry point; both map arguments are written to, one url per command key and one key set
     * per network type.
     */
    public SettingParseResults parseSettingSections(
            @Nullable GsonSettingResponse response,
            @NonNull Map<String, String> destinationCommandMap,
            @NonNull Map<GpNetworkType, Set<String>> networkCommandKeys) {

        // Throwing JsonParseException here gives all three overloads the same failure type for a
        // missing response.
        if (response == null) {
            throw new JsonParseException("GsonSettingResponse is null");
        }

        // The cast drops the fraction, e.g. 2.5 becomes 2, before the network-type threshold
        // check.
        final int schemaVersion = (int) response.schema_version;

        // parse settings
        final Map<String, GoProSetting> settingsFlatList = new ArrayMap<>();
        // Must run before the display hints, which look settings up by their id string.
        parseSettingSectionSettings(response.modes, settingsFlatList);

        // parse commands
        final ArrayMap<String, GpCommand> commandMap = new ArrayMap<>();
        // Also fills destinationCommandMap and networkCommandKeys; commandMap must be complete
        // before the display hints look commands up by key.
        parseSettingsSectionCommands(schemaVersion,
                response.commands,
                commandMap,
                destinationCommandMap,
                networkCommandKeys);

        // parse display hints (groups settings and commands together)
        final ArrayList<SettingSection> settingSections = new ArrayList<>();
        // Besides building sections, this sets widget type and precedence on the setting and
        // command objects that already sit in the two maps.
        parseSettingsSectionDisplayHints(response.display_hints, settingsFlatList, commandMap, settingSections );

        // parse filters (blacklist)
        final ArrayList<SettingBlackList> blackLists = new ArrayList<>();
        parseSettingsSectionBlackLists(response.filters, blackLists);

        // mode mapping
        final HashMap<CameraModes, Pair<Integer, Integer>> modeMap = createEnumToValueMap(response.cameraModeMap);
        // Built before the reverse map and the supported-mode check, which both take it as input.
        Map<CameraModes, ModeGroup> modeToModeGroupMap = createModeToGroupMap(response.cameraModeMap);
        final HashMap<Pair<Integer, Integer>, CameraModes> valuesToModeMap = createValuesToEnumMap(response, modeToModeGroupMap);
        ArrayMap<String, GsonSettingModels.CameraService> services = new ArrayMap<>();
        parseSettingSectionServices(response.services, services);

        // Always the fixed defaults; getSupportedCameraModes uses it to turn a mode's group into
        // the mode value to look up.
        Map<ModeGroup, Integer> groupValues = createDefaultGroupMap();

        SettingParseResults valueHolder = new SettingParseResults();
        valueHolder.Filters = blackLists;
        valueHolder.SettingSections = settingSections;
        valueHolder.SettingsFlatList = settingsFlatList.values();
        valueHolder.CameraInfo = response.info;
        valueHolder.CameraServices = services;
        valueHolder.Version = response.version;
        valueHolder.SchemaVersion = response.schema_version;
        valueHolder.Commands = commandMap;
        valueHolder.ModeToValueMap = modeMap;
        valueHolder.ModeGroupToValueMap = groupValues;
        valueHolder.ValuesToModeMap = valuesToModeMap;
        valueHolder.ModeToGroupMap = modeToModeGroupMap;
        // Computed last because it needs the group map, the group values and the mode-to-value map
        // built above.
        final EnumSet<CameraModes> cameraModes = getSupportedCameraModes(response.modes, modeToModeGroupMap, groupValues, modeMap);
        valueHolder.Modes = cameraModes;
        return valueHolder;
    }

    /**
     * Creates one GoProSetting per setting id with url "/setting/<id>". A setting id that appears
     * under several modes is replaced on each later put, so only its last occurrence and that
     * occurrence's options are kept.
     */
    private void parseSettingSectionSettings(final List<GsonSettingModels.GsonSettingMode> modes,
                                             final Map<String, GoProSetting> settings) {
        for (final GsonSettingModels.GsonSettingMode mode : modes) {
            for (GsonSettingModels.GsonSetting gsonSetting : mode.settings) {

                String id = String.valueOf(gsonSetting.id);
                GoProSetting setting = mFactory.createSetting(
                        id,
                        String.format("/setting/%s", id),
                        getLabel(id,
                                gsonSetting.display_name));
                    settings.put(id, setting);
                // createOption attaches each option to the setting it is given, so nothing has to
                // be stored here.
                for (final GsonSettingModels.GsonSettingOption option : gsonSetting.options) {
                    // The option label is looked up by a key made from the setting id and the
                    // option value, falling back to the response's display name.
                    mFactory.createOption(setting, option.value,
                            getLabel(id,
                                    option.value,
                                    option.display_name));
                }
            }
        }
    }


    /**
     * Builds one SettingSection per hint, listing the keys of the settings and commands it groups.
     * Setting ids or command keys that were not parsed are logged and skipped, but the section is
     * still added even if it ends up empty.
     */
    private void parseSettingsSectionDisplayHints (final List<GsonSettingModels.GsonDisplayHint> hints,
                                            Map<String,GoProSetting> settings,
                                            Map<String,GpCommand> commands,
                                            Collection<SettingSection> categories) {

        for (final GsonSettingModels.GsonDisplayHint hint : hints) {
            SettingSection category = mFactory.createSettingCategory(hint.key, getLabel(hint.key, hint.display_name));
            for (final GsonSettingModels.GsonSettingHint gsonSettingHint : hint.settings) {
                GoProSetting setting = settings.get(String.valueOf(gsonSettingHint.setting_id));
                if (setting == null) {
                    Log.d(TAG,"\n\n\n ERROR: cannot find setting with hint " + gsonSettingHint.setting_id);
                    continue;
                }
                // These values are set on the shared setting object, so a setting named by two
                // hints keeps the type and precedence of the later one.
                setting.setType(WidgetType.valueOfName(gsonSettingHint.widget_type));
                setting.setPrecedence(gsonSettingHint.precedence);
                category.addSettingKey(setting.getKey());
            }

            for (final GsonSettingModels.GsonCommandHint gsonCommandHint : hint.commands) {
                GpCommand command = commands.get(gsonCommandHint.command_key);
                if (command == null) {
                    Log.d(TAG,"\n\n\n ERROR: cannot find command with hint " + gsonCommandHint.command_key);
                    continue;
                }
                command.setPrecedence(gsonCommandHint.precedence);
                category.addCommandKey(command.getKey());
            }
            categories.add(category);

        }

    }
    /**
     * Builds a GpCommand per entry, records its url under its key in settingUrlMap, and adds the
     * key to the set of each network type it supports.
     */
    private void parseSettingsSectionCommands(int schemaVersion,
                                              final List<GsonSettingModels.GsonCommand> commands,
                                              Map<String,GpCommand> targetCommands,
                                              Map<String,String> settingUrlMap,
                                              Map<GpNetworkType, Set<String>> networkCommandKeys) {
        // Reused for every command and cleared at the top of each pass; toArray copies it, so each
        // command gets its own array.
        final EnumSet<GpNetworkType> setOfWifi = EnumSet.noneOf(GpNetworkType.class);

        for (final GsonSettingModels.GsonCommand gsonCommand : commands) {
            setOfWifi.clear();

            // From schema 2 on, each command names its own network types; older schemas carry
            // none.
            if (schemaVersion >= MINIMUM_SCHEMA_VERSION_COMMAND_BY_NETWORK_TYPE) {
                for (String networkTypeString : gsonCommand.network_types) {
                    GpNetworkType networkType = GpNetworkType.UNKNOWN;
                    try {
                        // Upper-casing with Locale.US makes e.g. "wifi" become WIFI whatever the
                        // device locale. valueOf throws for names not in GpNetworkType, and the
                        // catch leaves UNKNOWN, which is then skipped.
                        networkType = GpNetworkType.valueOf(networkTypeString.toUpperCase(Locale.US));
                    } catch (Throwable t) {
                        // do nothing; unknowns get filtered below.
                    }
                    if (networkType != GpNetworkType.UNKNOWN) {
                        setOfWifi.add(networkType);

                        // The set for a network type is created on first use and shared by every
                        // later command of that type; being a HashSet, a repeated key is stored
                        // once.
                        Set<String> listOfCommands = networkCommandKeys.get(networkType);
                        if (listOfCommands == null) {
                            listOfCommands = new HashSet<>();
                            networkCommandKeys.put(networkType, listOfCommands);
                        }
                        listOfCommands.add(gsonCommand.key);
                    }
                }
            } else {
                // version < 2.0
                Set<String> listOfCommands = networkCommandKeys.get(GpNetworkType.WIFI);
                // Pre-2.0 schemas put every command under WIFI only, both in the shared map and on
                // the command itself.
                if (listOfCommands == null) {
                    listOfCommands = new HashSet<>();
                    networkCommandKeys.put(GpNetworkType.WIFI, listOfCommands);
                }
                listOfCommands.add(gsonCommand.key);
                setOfWifi.add(GpNetworkType.WIFI);
            }

            // The widget type comes from the command entry itself; a later display hint can still
            // change its precedence.
            GpCommand command = mFactory.createCommand(
                    gsonCommand.key,
                    getLabel(gsonCommand.key, gsonCommand.display_name),
                    WidgetType.valueOfName(gsonCommand.widget_type));

            command.setMinLength(gsonCommand.min_length);
            command.setMaxLength(gsonCommand.max_length);
            command.setValidationRegex(gsonCommand.regex);
            // Holds exactly the known network types collected above, or only WIFI for old schemas;
            // it is empty when no listed type is recognized.
            command.setNetworkTypes(setOfWifi.toArray(new GpNetworkType[setOfWifi.size()]));

            // These two keys get fixed urls written into the response object before the url is
            // recorded, so whatever url the response gave them is replaced.
            if (TextUtils.equals(gsonCommand.key, "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID")) {
                gsonCommand.url = "/command/wireless/rc/pair";
            }
            if (TextUtils.equals(gsonCommand.key, "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID")) {
                gsonCommand.url = "/setting/63/2";
            }


            // A command key that appears twice keeps the url and command of its last entry.
            settingUrlMap.put(gsonCommand.key, gsonCommand.url);
            targetCommands.put(command.getKey(), command);

        }

    }

    /**
     * Builds a SettingBlackList per filter from its activated_by criteria and its blacklist. A
     * filter is kept only when at least one criterion has a positive setting or status id and the
     * blacklist lists at least one value.
     */
    private void parseSettingsSectionBlackLists(final List<GsonSettingModels.GsonSettingFilter> filters, List<SettingBlackList> blackLists) {

        for (GsonSettingModels.GsonSettingFilter filter : filters) {
            SettingBlackList blackList = new SettingBlackList();
            boolean validFilter = false;
            for (final GsonSettingModels.GsonFilterCriteria criteria : filter.activated_by) {
                // Ids of zero or below mean the criterion does not test a setting.
                if (criteria.setting_id > 0) {
                    if (criteria.values != null && criteria.values.length > 0 ) {

                        Log.d(TAG, "Adding values  " + criteria.values.length + "values  for " + criteria.setting_id);
                        for (int i : criteria.values) {
                            blackList.addSettingCondition(String.valueOf(criteria.setting_id), i);
                        }

                    } else {
                        // With no values list the single setting_value is used, e.g. setting_id 5
                        // and setting_value 3 give the condition ("5", 3).
                        blackList.addSettingCondition(String.valueOf(criteria.setting_id), criteria.setting_value);
                    }
                    validFilter = true;
                }
                if (criteria.status_id > 0) {
                    if (criteria.values != null && criteria.values.length != 0) {
                        for (int i : criteria.values) {
                            blackList.addStatusCondition(String.valueOf(criteria.status_id), i);
                        }
                    } else {
                        // A status criterion with no values adds no condition but still marks the
                        // filter valid below.
                        Log.w(TAG, "parseBlackLists: Blacklist by status " + criteria.status_id + " has no criteria");
                    }
                    validFilter = true;
                }
            }
            if (!validFilter) {
                Log.w(TAG, "parseBlackLists: ignoring invalid filter: " + filter);
                continue;
            }

            // The setting whose listed values are blocked while the conditions above hold.
            String affectedId = String.valueOf(filter.blacklist.setting_id);
            final ArrayList<Integer> valuesList = toArrayIntegerList(filter.blacklist.values);
            // Filters with an empty blacklist are dropped rather than added with nothing to block.
            if (valuesList.size() == 0) {
                Log.w(TAG, "parseBlackLists: No blacklist values for setting id " + affectedId);
                continue;
            }
            blackList.addAffected(affectedId, valuesList);

            blackLists.add(blackList);

        }
    }


    /**
     * Leaves outServices empty when the response has no services block; otherwise each service
     * that is present is stored under its fixed key.
     */
    private void parseSettingSectionServices(GsonCameraServices services, Map<String, GsonSettingModels.CameraService> outServices) {
        if (services == null) {
            return;
        }
        addToMap(outServices, "live_stream_start", services.live_stream_start);
        addToMap(outServices, "live_stream_stop", services.live_stream_stop);
        addToMap(outServices, "live_stream_stop_v2", services.live_stream_stop_v2);
        addToMap(outServices, "media_list", services.media_list);
        addToMap(outServices, "media_metadata", services.media_metadata);
        addToMap(outServices, "platform_auth", services.platform_auth);
        addToMap(outServices, "fw_update", services.fw_update);
        addToMap(outServices, "supports_app_clipping", services.supports_app_clipping);
        // The two analytics entries are added together or not at all; if either is missing,
        // neither is stored.
        if (services.analytics_file_clear != null && services.analytics_file_get != null) {
            outServices.put("analytics_file_clear", services.analytics_file_clear);
            outServices.put("analytics_file_get", services.analytics_file_get);
        }
    }

    /**
     * Builds the (mode value, sub-mode value) to mode lookup. Without a response mode map the
     * defaults are returned unchanged. Otherwise Read and ReadWrite entries are mapped and Write
     * entries skipped, then any default pair not yet present is added. For example a Read entry
     * (3, 0) to Photo is kept, and the default (1, 0) to Photo is added too, so both pairs resolve
     * to Photo.
     */
    @NonNull
    private HashMap<Pair<Integer, Integer>, CameraModes> createValuesToEnumMap(GsonSettingResponse settingResponse, Map<CameraModes, ModeGroup> modeToGroup) {
        HashMap<Pair<Integer, Integer>, CameraModes> defaultModeMap = createDefaultValuesMap(modeToGroup);
        if (settingResponse.cameraModeMap == null || settingResponse.cameraModeMap.isEmpty()) {
            return defaultModeMap;
        }

        HashMap<Pair<Integer, Integer>, CameraModes> tempMap = new HashMap<>();
        for (CameraModeMap cameraModeMap : settingResponse.cameraModeMap) {
            switch (cameraModeMap.mappingType) {
                case ReadWrite:
                case Read:
                    // Two entries with the same pair leave the later mode in place.
                    tempMap.put(new Pair<>(cameraModeMap.modeValue, cameraModeMap.subModeValue), toMode(cameraModeMap.wsdkModeKey));
                    break;
                case Write:
                    break;
                default:
                    // do nothing
                    break;
            }
        }
        // add missing default values
        for (Pair<Integer, Integer> defaultModes : defaultModeMap.keySet()) {
            // Response entries win over defaults for the same pair; defaults only fill gaps.
            if (!tempMap.containsKey(defaultModes)) {
                tempMap.put(defaultModes, defaultModeMap.get(defaultModes));
            }
        }

        return tempMap;
    }

    /**
     * Builds the mode to (mode value, sub-mode value) map used to select a mode. Without a
     * response mode map the full defaults are returned. Otherwise Write and ReadWrite entries keep
     * the default mode value and take the entry's sub-mode, e.g. a Write entry for TimeLapse with
     * sub-mode 4 gives (2, 4); Read entries are skipped.
     */
    private HashMap<CameraModes, Pair<Integer, Integer>> createEnumToValueMap(List<CameraModeMap> modeMaps) {
        HashMap<CameraModes, Pair<Integer, Integer>> defaultModeMap = createDefaultModeMap();
        if (modeMaps == null || modeMaps.isEmpty()) {
            return defaultModeMap;
        }

        // A LinkedHashMap, so iteration follows the order of the response entries.
        HashMap<CameraModes, Pair<Integer, Integer>> tempMap = new LinkedHashMap<>();

        for (CameraModeMap cModeMap : modeMaps) {
            CameraModes mode = toMode(cModeMap.wsdkModeKey);
            Pair<Integer, Integer> defaultModes = defaultModeMap.get(mode);
            switch (cModeMap.mappingType) {
                case Write:
                case ReadWrite:
                    tempMap.put(mode, new Pair<>(defaultModes.first, cModeMap.subModeValue));
                    break;
                case Read:
                    break;
                default:
                    // do nothing
                    break;
            }
        }
        // add missing default values
        HashMap<CameraModes, Pair<Integer, Integer>> defaultAlwaysSupported = getAlwaysSupportedModes();
        // Only the always-supported modes are back-filled here, not the full defaults, so a mode
        // with no Write or ReadWrite entry is left out of the result.
        for (CameraModes defaultModeKey : defaultAlwaysSupported.keySet()) {
            if (!tempMap.containsKey(defaultModeKey)) {
                tempMap.put(defaultModeKey, defaultAlwaysSupported.get(defaultModeKey));
            }
        }

        return


                tempMap;
    }

    /**
     * Starts from the default mode-to-group map and lets every response entry set its mode's
     * group, whatever its mapping type; a null list returns the defaults unchanged.
     */
    private static Map<CameraModes, ModeGroup> createModeToGroupMap(List<CameraModeMap> cameraModeMap) {
        Map<CameraModes, ModeGroup> defaultModeToGroupMap = createDefaultModeToGroupMap();
        if (cameraModeMap == null) {
            return defaultModeToGroupMap;
        }

        for(CameraModeMap modeMap : cameraModeMap) {
            CameraModes wsdkMode = toMode(modeMap.wsdkModeKey);
            ModeGroup wsdkModeGroup = toModeGroup(modeMap.wsdkModeGroupKey);
            defaultModeToGroupMap.put(wsdkMode, wsdkModeGroup);
        }
        return defaultModeToGroupMap;
    }

    /**
     * Maps the protocol mode enum onto CameraModes one to one; any constant not listed becomes
     * Unknown.
     */
    private static CameraModes toMode(final ModeMap.WsdkMode wsdkMode) {
        switch (wsdkMode) {
            case Video:
                return CameraModes.Video;
            case VideoTimeLapse:
                return CameraModes.VideoTimeLapse;
            case Looping:
                return CameraModes.Looping;
            case VideoPlusPhoto:
                return CameraModes.VideoPlusPhoto;
            case Photo:
                return CameraModes.Photo;
            case Night:
                return CameraModes.Night;
            case ContinuousShot:
                return CameraModes.ContinuousShot;
            case TimeLapse:
                return CameraModes.TimeLapse;
            case NightLapse:
                return CameraModes.NightLapse;
            case Burst:
                return CameraModes.Burst;
        }
        return CameraModes.Unknown;
    }

    /**
     * Only the video, photo and multishot groups are mapped; any other constant becomes None.
     */
    private static ModeGroup toModeGroup(final ModeMap.WsdkModeGroup wsdkMode) {
        switch (wsdkMode) {
            case GroupVideo:
                return ModeGroup.Video;
            case GroupPhoto:
                return ModeGroup.Photo;
            case GroupMultishot:
                return ModeGroup.Multishot;
        }
        return ModeGroup.None;
    }


    /**
     * Skips null values so an absent service leaves no key at all rather than a null entry.
     */
    private <T> void addToMap(Map<String, T> map, String key, T value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Prefers the lookup's label for the key when a lookup exists and has one; otherwise, or for a
     * null key, returns defaultName.
     */
    private String getLabel(final String key, String defaultName) {
        if (key == null) {
            return defaultName;
        }

        if (mLabelLookup != null && mLabelLookup.getLabel(key) != null) {
            return mLabelLookup.getLabel(key);
        }

        return defaultName;
    }

    /**
     * Option labels use a key built from the setting id and option value; a null setting id, a
     * null built key or a missing lookup entry all return defaultName.
     */
    private String getLabel(final String name, int value, String defaultName) {
        if (name == null) {
            return defaultName;
        }

        final String key = CameraSettingOptionEnum.createKey(name, value);

        if (key == null) {
            return defaultName;
        }

        if (mLabelLookup != null && mLabelLookup.getOptionLabel(key) != null) {
            return mLabelLookup.getOptionLabel(key);
        }

        return defaultName;
    }


    /**
     * The first value of each pair is the mode value of the mode's group in createDefaultGroupMap,
     * e.g. Night is (1, 2): Photo group value 1, sub-mode 2.
     */
    private static HashMap<CameraModes, Pair<Integer, Integer>> createDefaultModeMap() {
        HashMap<CameraModes, Pair<Integer, Integer>> defaultModeMap = new HashMap<>();
        defaultModeMap.put(CameraModes.Burst, new Pair<>(2, 0));
        defaultModeMap.put(CameraModes.TimeLapse, new Pair<>(2, 1));
        defaultModeMap.put(CameraModes.NightLapse, new Pair<>(2, 2));
        defaultModeMap.put(CameraModes.Photo, new Pair<>(1, 0));
        defaultModeMap.put(CameraModes.ContinuousShot, new Pair<>(1, 1));
        defaultModeMap.put(CameraModes.Night, new Pair<>(1, 2));
        defaultModeMap.put(CameraModes.Video, new Pair<>(0, 0));
        defaultModeMap.put(CameraModes.VideoTimeLapse, new Pair<>(0, 1));
        defaultModeMap.put(CameraModes.VideoPlusPhoto, new Pair<>(0, 2));
        defaultModeMap.put(CameraModes.Looping, new Pair<>(0, 3));
        // always supported/default
        defaultModeMap.putAll(getAlwaysSupportedModes());
        return defaultModeMap;
    }

    /**
     * Mode value of each group; None uses -1.
     */
    private static HashMap<ModeGroup, Integer> createDefaultGroupMap() {
        HashMap<ModeGroup, Integer> defaultGroupMap = new HashMap<>();
        defaultGroupMap.put(ModeGroup.Video, 0);
        defaultGroupMap.put(ModeGroup.Photo, 1);
        defaultGroupMap.put(ModeGroup.Multishot, 2);
        defaultGroupMap.put(ModeGroup.Broadcast, 3);
        defaultGroupMap.put(ModeGroup.Playback, 4);
        defaultGroupMap.put(ModeGroup.Setup, 5);
        defaultGroupMap.put(ModeGroup.None, -1);
        return defaultGroupMap;
    }

    /**
     * Modes always placed in the mode-to-value map and excluded from the supported-mode check.
     * DualHero and Unknown share the pair (-1, -1).
     */
    private static HashMap<CameraModes, Pair<Integer, Integer>> getAlwaysSupportedModes() {
        HashMap<CameraModes, Pair<Integer, Integer>> defaultGroupMap = new HashMap<>();
        defaultGroupMap.put(CameraModes.Settings, new Pair<>(5, 0));
        defaultGroupMap.put(CameraModes.Playback, new Pair<>(4, 0));
        defaultGroupMap.put(CameraModes.SelfTimer, new Pair<>(1, -1));
        defaultGroupMap.put(CameraModes.DualHero, new Pair<>(-1, -1));
        defaultGroupMap.put(CameraModes.Unknown, new Pair<>(-1, -1));
        return defaultGroupMap;
    }

    /**
     * Inverts the default mode map over every CameraModes constant. Where two modes share a pair,
     * such as DualHero and Unknown at (-1, -1), the one later in CameraModes.values() keeps it.
     */
    private HashMap<Pair<Integer, Integer>, CameraModes> createDefaultValuesMap(Map<CameraModes, ModeGroup> modeToGroup) {
        HashMap<CameraModes, Pair<Integer, Integer>> modeMap = createDefaultModeMap();
        HashMap<Pair<Integer, Integer>, CameraModes> valueMap = new HashMap<>();
        for (CameraModes wsdkEnum : CameraModes.values()) {
            valueMap.put(modeMap.get(wsdkEnum), wsdkEnum);
        }
        return valueMap;
    }

    /**
     * SelfTimer, DualHero and Unknown belong to no group; Playback and Settings have their own
     * groups.
     */
    private static HashMap<CameraModes, ModeGroup> createDefaultModeToGroupMap() {
        HashMap<CameraModes, ModeGroup> modeToGroupMap = new HashMap<>();

        modeToGroupMap.put(CameraModes.DualHero, ModeGroup.None);
        modeToGroupMap.put(CameraModes.Unknown, ModeGroup.None);
        modeToGroupMap.put(CameraModes.SelfTimer, ModeGroup.None);
        modeToGroupMap.put(CameraModes.Playback, ModeGroup.Playback);
        modeToGroupMap.put(CameraModes.Settings, ModeGroup.Setup);
        modeToGroupMap.put(CameraModes.Video, ModeGroup.Video);
        modeToGroupMap.put(CameraModes.VideoTimeLapse, ModeGroup.Video);
        modeToGroupMap.put(CameraModes.VideoPlusPhoto, ModeGroup.Video);
        modeToGroupMap.put(CameraModes.Looping, ModeGroup.Video);
        modeToGroupMap.put(CameraModes.Photo, ModeGroup.Photo);
        modeToGroupMap.put(CameraModes.ContinuousShot, ModeGroup.Photo);
        modeToGroupMap.put(CameraModes.Night, ModeGroup.Photo);
        modeToGroupMap.put(CameraModes.Burst, ModeGroup.Multishot);
        modeToGroupMap.put(CameraModes.NightLapse, ModeGroup.Multishot);
        modeToGroupMap.put(CameraModes.TimeLapse, ModeGroup.Multishot);

        return modeToGroupMap;
    }

    /**
     * Candidates are every mode except the five always-supported ones. For each mode value in the
     * response, the option values of settings 68, 69 and 70 are gathered. A mode counts as
     * supported when its group's mode value lists the mode's sub-mode among them, e.g. Night needs
     * mode value 1 to offer option 2.
     */
    private static EnumSet<CameraModes> getSupportedCameraModes(List<GsonSettingMode> modeOptions, Map<CameraModes, ModeGroup> modeToGroup, Map<ModeGroup, Integer> groupValueMap, HashMap<CameraModes, Pair<Integer, Integer>> modeMap) {
        final EnumSet<CameraModes> cameraModes = EnumSet.complementOf(EnumSet.of(CameraModes.Settings, CameraModes.Playback, CameraModes.Unknown, CameraModes.SelfTimer, CameraModes.DualHero));
        final EnumSet<CameraModes> supportedCameraModes = EnumSet.noneOf(CameraModes.class);

        SparseArray<SparseIntArray> optionsArray = new SparseArray<>();

        // only options of these setting ids mark a mode as supported
        int photoSetId = GPNumberUtil.tryParseInt("68", -1);
        int multiShotSetId = GPNumberUtil.tryParseInt("69", -1);
        int videoSetId = GPNumberUtil.tryParseInt("70",-1);

        for (GsonSettingMode gsonSettingMode : modeOptions) {
            // Modes that share a value share one options array, so their options are merged.
            if (optionsArray.get(gsonSettingMode.value) == null) {
                optionsArray.put(gsonSettingMode.value, new SparseIntArray());
            }

            for (GsonSetting gsonSetting : gsonSettingMode.settings) {
                if (gsonSetting.id != photoSetId && gsonSetting.id != multiShotSetId && gsonSetting.id != videoSetId) continue;

                for (GsonSettingOption gsonSettingOption : gsonSetting.options) {
                    // Stores each option value as both key and value; only whether a key is
                    // present is used later.
                    optionsArray.get(gsonSettingMode.value).put(gsonSettingOption.value, gsonSettingOption.value);
                }
            }
        }

        for (CameraModes mode : cameraModes) {
            // Skips a mode whose group has no value or which has no entry in the mode-to-value
            // map, such as a mode with only Read entries in the response.
            if (!groupValueMap.containsKey(modeToGroup.get(mode)) || !modeMap.containsKey(mode)) continue;

            int id = groupValueMap.get(modeToGroup.get(mode));
            int subModeValue = modeMap.get(mode).second;
            SparseIntArray option = optionsArray.get(id);
            // -1 marks a missing key, so any non-negative result means the sub-mode is listed for
            // that mode value.
            if (option != null && optionsArray.get(id).get(subModeValue, -1) >= 0) {
                supportedCameraModes.add(mode);
            }
        }

        return supportedCameraModes;
    }


    /**
     * Converts the blacklist's int array to the boxed list that addAffected takes.
     */
    private static ArrayList<Integer> toArrayIntegerList(int[] ints) {
        return (ArrayList<Integer>) GpNumberUtils.toIntegerList(ints);
    }

    /**
     * Factory used for every model object the parser builds. setDisplayName and setType do
     * nothing; the parser sets widget types on the objects directly.
     */
    private class GsonSettingFactory implements ISettingFactory<SettingSection, GoProSetting, SettingOption> {

        @Override
        public SettingSection createSettingCategory(String displayHintKey, String displayName) {
            return new SettingSection(CameraSettingSectionEnum.toEnum(displayHintKey), displayName);
        }

        @Override
        public void setDisplayName(GoProSetting setting, String displayName) {
            // do nothing;
        }

        @Override
        public void setType(GoProSetting setting, String type) {
            // do nothing;
        }

        @Override
        public GoProSetting createSetting(String key, String url, String displayName) {
            // The url is passed as the constructor's third argument and the last argument is 0 for
            // every setting.
            return new GoProSetting(key, displayName, url, 0);
        }

        @Override
        public SettingOption createOption(GoProSetting setting, int value, String label) {
            SettingOption option = new SettingOption(label, value);
            // Each option takes the operation of its setting and is added to that setting, which
            // is how parseSettingSectionSettings fills option lists.
            option.setOperation(setting.getOperation());
            setting.addOption(option);
            return option;
        }

        @Override
        public GpCommand createCommand(String id, String displayName, WidgetType widgetType) {
            // The widget type is set right after construction, so every command leaves here with
            // the type given.
            GpCommand command = new GpCommand(id, displayName);
            command.setType(widgetType);
            return command;
        }
    }

}
