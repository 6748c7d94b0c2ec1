/*
 * Builds the settings screen model for models numbered below 12 from two bundled raw JSON
 * resources. One resource gives the section layout and the other gives the setting definitions;
 * both are chosen by model number and, for the default case, by firmware version.
 * getSettingSections opens both streams, and parseSettingSections maps every referenced id to a
 * setting that parseSettings built earlier, with labels resolved through the static mLabelLookup
 * table. An anonymous factory turns the parsed pieces into concrete section, setting and option
 * objects. Empty sections are dropped and every remaining setting gets a visibility check;
 * blacklists come from the settings resource through a separate parser.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;
import com.torterex.wsdk.domain.camera.setting.parser.ISettingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses legacy settings defined in local resources.
 */
public class LegacySettingParser {
    public static final String TAG = LegacySettingParser.class.getSimpleName();

    /** Mapping of settings IDs to users friendly setting titles for legacy cameras **/
    private static Map<String, Integer> mLabelLookup = new ArrayMap<>();

    static {
        // The static block must come after the mLabelLookup initializer above. Static initializers
        // run in source order, so a block placed earlier would fill a map that is then replaced by
        // a new empty one.
        buildLabelLookup();
    }

    /**
     * Top-level key of the settings resource whose child object holds every setting definition,
     * keyed by setting id.
     */
    private static final String KEY_SECTION_SETTINGS = "master_settings";
    private static final String KEY_ID = "id";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_VALUES = "values";
    private static final String KEY_KEYS = "keys";
    private static final String KEY_LABEL = "label";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SETTING_REF = "SETTING_REF";
    private static final String KEY_URL = "url";
    private static final String KEY = "key";
    private final Context mContext;
    private final int mCameraModel;
    private final GpVersion mVersion;
    /**
     * Resolves a setting id to a localized title through mLabelLookup. It returns null for ids not
     * in the table, and it never supplies option labels.
     */
    private final ILabelLookup mLookup;

    /**
     * Name space mapping keys used in gopro camera JSON verses common names
     */
    static class CameraSettingKeys {
        public static final String SETTING_ID_DUAL_HERO_VERSION_ID = "DUAL_CAMERA_VERSION_ID";
        public static final String SETTING_ID_DEFAULT_POWER_ON = "CAMERA_DEFAULT_POWER_ON_ID";
        public static final String SETTING_ID_VIDEO_STANDARD_MODE = "CAMERA_VIDEO_STANDARD_MODE_ID";
        public static final String SETTING_ID_BEEPING_SOUND = "CAMERA_BEEPING_SOUND_ID";
        public static final String SETTING_ID_LED_BLINKING = "CAMERA_LED_BLINKING_ID";
        public static final String SETTING_ID_LOW_LIGHT = "CAMERA_LOW_LIGHT_ID";
        public static final String SETTING_ID_UPSIDE_DOWN_IMAGE_CAPTURE = "CAMERA_UPSIDE_DOWN_IMAGE_CAPTURE_ID";
        public static final String SETTING_ID_DELETE_LAST_FILE_ID = "CAMERA_DELETE_LAST_FILE_ID";
        public static final String SETTING_ID_DELETE_ALL_FILES_ID = "CAMERA_DELETE_ALL_FILES_ID";
        public static final String SETTING_ID_LOCATE = "CAMERA_LOCATE_ID";
        public static final String SETTING_ID_PROTUNE = "CAMERA_PROTUNE_ID";
        public static final String SETTING_ID_PROTUNE_RESET = "CAMERA_RESET_DEFAULT_ADVANCED_SETTINGS_ID";
        public static final String SETTING_ID_WHITE_BALANCE = "CAMERA_WHITE_BALANCE_ID";
        public static final String SETTING_ID_COLOR = "CAMERA_COLOR_ID";
        public static final String SETTING_ID_GAIN = "CAMERA_GAIN_ID";
        public static final String SETTING_ID_SHARPNESS = "CAMERA_SHARPNESS_ID";
        public static final String SETTING_ID_EXPOSURE_COMPENSATION = "CAMERA_EXPOSURE_COMPENSATION_ID";
        public static final String SETTING_ID_SPOT_METER = "CAMERA_SPOT_METER_ID";
        public static final String SETTING_ID_FIELD_OF_VIEW = "CAMERA_FIELD_OF_VIEW_ID";
        public static final String SETTING_ID_FRAME_RATE = "CAMERA_FRAME_RATE_ID";
        public static final String SETTING_ID_PREVIEW = "CAMERA_PREVIEW_ID";
        public static final String SETTING_ID_BURST_RATE = "CAMERA_BURST_RATE_ID";
        public static final String SETTING_ID_VIDEO_PLUS_PHOTO = "CAMERA_VIDEO_PLUS_PHOTO_ID";
        public static final String SETTING_ID_TIME_INTERVAL = "CAMERA_TIME_INTERVAL_ID";
        public static final String SETTING_ID_CONTINUOUS_SHOT = "CAMERA_CONTINUOUS_SHOT_ID";
        public static final String SETTING_ID_VIDEO_RESOLUTION = "CAMERA_VIDEO_RESOLUTION_ID";
        public static final String SETTING_ID_LOOPING = "CAMERA_LOOPING_ID";
        public static final String SETTING_ID_PHOTO_RESOLUTION = "CAMERA_PHOTO_RESOLUTION_ID";

    }

    /**
     * Opens no resources and parses nothing. The model and version given here decide later which
     * raw resources the getters open, so they should match the connected camera.
     */
    public LegacySettingParser(Context context, int model, GpVersion version) {
        mContext = context;
        mCameraModel = model;
        mVersion = version;
        mLookup = new ILabelLookup() {
            @Override
            public String getLabel(final String settingId) {
                String label = null;
                // An unknown id leaves label null, so callers must fall back to their own text.
                if (mLabelLookup.containsKey(settingId)) {
                    label = mContext.getString(mLabelLookup.get(settingId));
                }
                return label;
            }

            @Override
            public String getOptionLabel(String optionId) {
                return null;
            }
        };
    }

    /**
     * @return All settings grouped by section.
     */
    public Map<SettingSection, ArrayList<GoProSetting>> getSettingSections() {
        // For model 12 or above the empty map is returned unchanged, and no resource is opened.
        Map<SettingSection, ArrayList<GoProSetting>> sections = new ArrayMap<>();
        if (mCameraModel < 12) {
            // The filter accepts every setting, so this call only removes sections that were empty
            // from the start.
            sections = getLegacySections(mLookup, new GPCommon.Filter<GoProSetting>() {
                @Override
                public boolean shouldInclude(GoProSetting setting) {
                    return true;
                }
            });
            // Runs after parsing so that each setting already has its options and type when
            // checkVisibility is called.
            initializeVisibility(sections);
        }
        return sections;
    }

    /**
     * Returns all of the settings for this camera in a single flat list
     * @return A list of all settings for this camera
     */
    public List<GoProSetting> getSettingFlatList(Map<SettingSection, ArrayList<GoProSetting>> sections) {
        // Concatenates the section lists in the map's iteration order. A setting that appears in
        // two sections, or twice in one section, is added once for each appearance.
        final List<GoProSetting> all = new ArrayList<>();
        for (ArrayList<GoProSetting> settingList : sections.values()) {
            all.addAll(settingList);
        }
        return all;
    }

    /**
     * An IOException while opening either stream is printed and leaves that stream null. The
     * parser then handles the null as an empty layout or as empty settings.
     */
    private Map<SettingSection, ArrayList<GoProSetting>> getLegacySections(ILabelLookup lookup, GPCommon.Filter<GoProSetting> filter) {
        InputStream jsonAppData = null;
        InputStream jsonSettingsData = null;

        try {
            jsonAppData = getJsonAppData();
            jsonSettingsData = getJsonSettingsData();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Adapts the generic parser to the concrete model types. Options are registered on their
        // setting as they are created, and setType later stamps the widget type onto the options
        // already present.
        ISettingFactory<SettingSection, GoProSetting, SettingOption> factory = new ISettingFactory<SettingSection, GoProSetting, SettingOption>() {
            @Override
            public GoProSetting createSetting(String id, String param, String label) {
                return new GoProSetting(id, label, param, 0);
            }

            @Override
            public SettingOption createOption(GoProSetting setting, int value, String label) {
                SettingOption option = new SettingOption(label, value);
                // The option takes the setting's operation at the moment it is created, so a later
                // change to the setting's operation does not reach options that already exist.
                option.setOperation(setting.getOperation());
                setting.addOption(option);
                return option;
            }

            @Override
            public GpCommand createCommand(String id, String param, WidgetType type) {
                GpCommand command = new GpCommand(id, param);
                command.setType(type);
                return command;
            }

            @Override
            public void setType(GoProSetting setting, String type) {
                // Options created after this call keep whatever type they had, which is why type
                // is applied in parseSection only after parseSetting has built all options.
                WidgetType widgetType = WidgetType.valueOfName(type);
                setting.setType(widgetType);
                for (SettingOption option : setting.getOptions()) {
                    option.setType(widgetType);
                }
            }

            @Override
            public void setDisplayName(GoProSetting setting, String name) {
                setting.setDisplayName(name);
            }

            @Override
            public SettingSection createSettingCategory(String id, String label) {
                // The section id string becomes an enum value, and the resolved label becomes the
                // displayed title.
                return new SettingSection(CameraSettingSectionEnum.toEnum(id), label);
            }
        };

        // The sections come back as a LinkedHashMap, so their order follows the order of the
        // layout array.
        Map<SettingSection, ArrayList<GoProSetting>> sections = parseSettingSections(jsonAppData, jsonSettingsData, factory);
        // Empty sections are gathered first and removed in a second loop. Removing them while
        // iterating keySet would throw ConcurrentModificationException. Replacing the value of an
        // existing key with put is not a structural change, so that step is allowed.
        final Set<SettingSection> emptyList = new HashSet<>();
        for (SettingSection category : sections.keySet()) {
            sections.put(category, GPCommon.select(sections.get(category), filter));
            if (sections.get(category).isEmpty()) {
                emptyList.add(category);
            }
        }
        for (SettingSection category : emptyList) {
            sections.remove(category);
        }
        return sections;
    }

    /**
     * Asks each setting to recompute its visibility. It must run again whenever settings are
     * rebuilt.
     */
    public void initializeVisibility(final Map<SettingSection, ArrayList<GoProSetting>> sections) {
        for (ArrayList<GoProSetting> settings : sections.values()) {
            for (GoProSetting setting : settings) {
               setting.checkVisibility();
            }
        }
    }

    /**
     * Models 12 and above get an empty, mutable list instead of a null, so callers can iterate the
     * result without checking.
     */
    public ArrayList<SettingBlackList> getBlackLists() {
        if (mCameraModel < 12) {
            return getLegacyBlacklists();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same settings resource as the section parser, opened as a new stream, so the two
     * parses do not share a read position.
     */
    ArrayList<SettingBlackList> getLegacyBlacklists() {
        InputStream jsonSettingsData = null;

        try {
            jsonSettingsData = getJsonSettingsData();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LegacyBlackListParser blackListParser = new LegacyBlackListParser();
        return blackListParser.parseBlackList(jsonSettingsData);
    }

    /**
     * Builds the settings sections from the app data layout and the settings definitions.
     *
     * @return The sections in layout order, or null if the layout JSON is malformed
     */
    public <TSetting, TOption> Map<SettingSection, ArrayList<TSetting>> parseSettingSections(
            InputStream jsonAppData,
            InputStream jsonSettingsData,
            ISettingFactory<SettingSection, TSetting, TOption> factory) {
        // A LinkedHashMap keeps sections in the order of the layout array, which is the order they
        // are shown in.
        LinkedHashMap<SettingSection, ArrayList<TSetting>> sections = new LinkedHashMap<>();
        // A missing layout stream or an unreadable one yields an empty map, not null.
        if (jsonAppData == null) {
            return sections;
        }
        String data = GPStreamUtil.readString(jsonAppData);
        if (data == null) {
            return sections;
        }
        // The definitions are parsed before the layout so that SETTING_REF entries in the layout
        // can be resolved by id.
        Map<String, TSetting> idToSetting = parseSettings(jsonSettingsData, factory);
        try {
            JSONArray jsonCategories = new JSONArray(data);
            for (int i = 0; i < jsonCategories.length(); i++) {
                // Array entries that are not objects are skipped, so one bad element does not stop
                // the others from loading.
                JSONObject jsonSection = jsonCategories.optJSONObject(i);
                if (jsonSection == null) {
                    continue;
                }
                String sectionId = jsonSection.optString(KEY_ID);
                if (sectionId == null) {
                    continue;
                }
                // The section title comes from getLabel: first the localized table, then the
                // section's JSON label, and finally the id itself.
                SettingSection category = factory.createSettingCategory(sectionId, getLabel(sectionId, jsonSection));
                ArrayList<TSetting> settings = parseSection(jsonSection, factory, idToSetting);
                if (settings != null) {
                    sections.put(category, settings);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Error loading JsonArray from String");
            return null;
        }
        return sections;
    }

    /**
     * Turns a section's items array into settings, keeping array order.
     */
    private <TSettingCategory, TSetting, TOption> ArrayList<TSetting> parseSection(JSONObject jsonCategory, ISettingFactory<TSettingCategory, TSetting, TOption> factory, Map<String, TSetting> idToSetting) {
        ArrayList<TSetting> settings = new ArrayList<>();
        JSONArray jsonSettings = jsonCategory.optJSONArray(KEY_ITEMS);
        for (int i = 0; i < jsonSettings.length(); i++) {
            TSetting setting = null;
            JSONObject jsonSetting = jsonSettings.optJSONObject(i);
            // A SETTING_REF item reuses the definition object parsed from the settings resource,
            // so its options come from there. If the same ref appears more than once, the same
            // object is added each time, and the last display name and type applied to it win.
            String refKey = jsonSetting.optString(KEY_SETTING_REF);
            if (!TextUtils.isEmpty(refKey)) {
                setting = idToSetting.get(refKey);
                if (setting != null) {
                    factory.setDisplayName(setting, getLabel(refKey, jsonSetting));
                }
            }
            // Items without a ref, or with a ref that has no matching definition, become
            // option-less settings whose id and param are both the item's id.
            if (setting == null) {
                String id = jsonSetting.optString(KEY_ID);
                String param = id;
                String label = jsonSetting.optString(KEY_LABEL);
                setting = factory.createSetting(id, param, label);
            }
            // A missing or empty type leaves the setting's existing widget type untouched.
            String type = jsonSetting.optString(KEY_TYPE);
            if (!TextUtils.isEmpty(type)) {
                factory.setType(setting, type);
            }
            settings.add(setting);
        }
        return settings;
    }

    /**
     * Returns a map from each key under master_settings to its parsed setting. If the stream
     * cannot be read, the map is empty.
     */
    private <TSettingCategory, TSetting, TOption> Map<String, TSetting> parseSettings(
            InputStream jsonSettingsData,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory) {
        Map<String, TSetting> settings = new ArrayMap<>();
        String data = GPStreamUtil.readString(jsonSettingsData);
        if (data == null) {
            return settings;
        }
        try {
            JSONObject jsonSettingsObject = new JSONObject(data);
            JSONObject jsonSettings = jsonSettingsObject.optJSONObject(KEY_SECTION_SETTINGS);
            JSONArray keys = jsonSettings.names();
            // keys is null when master_settings has no members, and the loop then adds nothing.
            for (int j = 0; keys != null && j < keys.length(); j++) {
                String key = keys.getString(j);
                JSONObject jsonSetting = jsonSettings.optJSONObject(key);
                if (jsonSetting == null) {
                    continue;
                }
                TSetting setting = parseSetting(jsonSetting, key, factory);
                // The map key is the JSON key, while the setting itself is created with the url as
                // its id. Lookups by SETTING_REF therefore match on the JSON key.
                settings.put(key, setting);
            }
        } catch (JSONException e) {
            // malformed settings: keep what was parsed so far
        }
        return settings;
    }

    private <TSettingCategory, TSetting, TOption> TSetting parseSetting(JSONObject jsonSetting, String id, ISettingFactory<TSettingCategory, TSetting, TOption> factory) {
        // The url value is used both as the setting's id and as its param.
        String param = jsonSetting.optString(KEY_URL);
        String label = getLabel(id, jsonSetting);
        TSetting setting = factory.createSetting(param, param, label);
        JSONArray jsonValues = jsonSetting.optJSONArray(KEY_VALUES);
        if (jsonValues == null) {
            return setting;
        }
        // Values and keys are parallel arrays: the value at index j is labelled by the key at the
        // same index.
        JSONArray jsonKeys = jsonSetting.optJSONArray(KEY_KEYS);
        for (int j = 0; j < jsonValues.length(); j++) {
            // Entries that are not integers default to -1 and are skipped, so an explicit -1 is
            // skipped as well. For values [1, -1, 3] and keys ["A"], this creates the options (1,
            // "A") and (3, ""): index 1 is skipped, and index 2 has no key because the keys array
            // has length 1.
            int value = jsonValues.optInt(j, -1);
            if (value == -1) {
                continue;
            }
            String optionLabel = "";
            if (jsonKeys.length()>j) {
                optionLabel = jsonKeys.optString(j);
            }
            factory.createOption(setting, value, optionLabel);

        }
        return setting;
    }

    /**
     * The localized string from the static table wins over the JSON label. For example,
     * CAMERA_GAIN_ID resolves to the setting_gain string even if the JSON carries its own label.
     */
    private String getLabel(String id, JSONObject jsetting) {
        String label;
        // The entry is looked up twice. Both lookups return the same resource id because the table
        // is only written in the static initializer.
        if (mLabelLookup != null && mLabelLookup.get(id) != null) {
            label = mContext.getString(mLabelLookup.get(id));
        } else {
            label = jsetting.optString(KEY_LABEL);
        }
        if (label == null) {
            label = id;
        }
        return label;
    }

    /**
     * Gets the settings filter JSON file.  The file may change depending on which
     * camera is connected.
     *
     * @return The JSON file or stream with the settings definitions
     * @throws IOException If trouble accessing the file
     */
    private InputStream getJsonSettingsData() throws IOException {
        int resourceId;

        // Models 1, 2, 3, 4 and 10 each have their own filter resource. Every other model falls to
        // the default branch, where the firmware version picks between two resources.
        switch (mCameraModel) {
            case 1:
                resourceId = R.raw.filters_hd2;
                break;
            case 2:
                resourceId = R.raw.filters_mav_shores;
                break;
            case 3:
                resourceId = R.raw.filters_mav_blacks;
                break;
            case 4:
                resourceId = R.raw.filters_mav_todos;
                break;
            case 10:
                resourceId = R.raw.filters_indo_uluwatu;
                break;
            default:
                // A version of 1.25.0 or later selects the phase2 resource; 1.24.9, or a null
                // version, selects the earlier one.
                if (mVersion != null && mVersion.compareTo(new GpVersion(1, 25, 0)) >= 0) {
                    resourceId = R.raw.filters_indo_bawa_phase2;
                } else {
                    resourceId = R.raw.filters_indo_bawa;
                }
                break;
        }

        return mContext.getResources().openRawResource(resourceId);
    }

    /**
     * Gets the app data JSON file.  The file may change depending on which
     * camera is connected.
     *
     * @return The JSON file or stream for building the UI
     * @throws IOException If trouble accessing the file
     */
    private InputStream getJsonAppData() throws IOException {
        int resourceId;

        // Models 2, 3 and 4 share one layout resource even though each has its own filter
        // resource.
        switch (mCameraModel) {
            case 1:
                resourceId = R.raw.model_hd2;
                break;
            case 2:
            case 3:
            case 4:
                resourceId = R.raw.model_mav;
                break;
            case 10:
                resourceId = R.raw.model_indo;
                break;
            default:
                // The version threshold matches the one in getJsonSettingsData, so the layout and
                // the definitions change together. A layout that referred to the wrong definitions
                // would create option-less settings for refs it cannot find.
                if (mVersion != null && mVersion.compareTo(new GpVersion(1, 25, 0)) >= 0) {
                    resourceId = R.raw.model_indo_bawa_phase2;
                } else {
                    resourceId = R.raw.model_indo;
                }
                break;
        }

        return mContext.getResources().openRawResource(resourceId);
    }

    /**
     * Fills the shared static table and returns that same map. Calling it again only overwrites
     * entries with identical values.
     */
    public static Map<String, Integer> buildLabelLookup() {
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_PROTUNE_RESET, R.string.setting_protune_reset);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_BEEPING_SOUND, R.string.setting_sound);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_BURST_RATE, R.string.setting_burst_rate);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_CONTINUOUS_SHOT, R.string.setting_continuous_shot);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_FIELD_OF_VIEW, R.string.setting_fov);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_FRAME_RATE, R.string.setting_frame_rate);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_LED_BLINKING, R.string.setting_led);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_LOOPING, R.string.setting_looping);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_PHOTO_RESOLUTION, R.string.setting_photo_resolution);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_PREVIEW, R.string.setting_preview);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_PROTUNE, R.string.setting_protune);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_SPOT_METER, R.string.setting_spotmeter);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_TIME_INTERVAL, R.string.setting_time_lapse);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_UPSIDE_DOWN_IMAGE_CAPTURE, R.string.setting_updown);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_VIDEO_PLUS_PHOTO, R.string.setting_video_photo);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_VIDEO_RESOLUTION, R.string.setting_video_res);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_VIDEO_STANDARD_MODE, R.string.setting_ntsc);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_COLOR, R.string.setting_color);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_EXPOSURE_COMPENSATION, R.string.setting_exposure_compensation);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_GAIN, R.string.setting_gain);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_SHARPNESS, R.string.setting_sharpness);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_WHITE_BALANCE, R.string.setting_white_balance);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_LOCATE, R.string.locate_camera);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_LOW_LIGHT, R.string.setting_low_light);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_DELETE_LAST_FILE_ID, R.string.delete_last_file);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_DELETE_ALL_FILES_ID, R.string.delete_all_files_from_sd_card);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_DUAL_HERO_VERSION_ID, R.string.version);
        mLabelLookup.put(CameraSettingKeys.SETTING_ID_DEFAULT_POWER_ON, R.string.setting_defaultpower);

        // Section ids of the layout resource go into the same table as setting ids, so getLabel
        // localizes section titles and setting titles the same way.
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_SETTINGS_ID", R.string.section_camera_settings);
        mLabelLookup.put("GPCAMERA_GROUP_CAPTURE_SETTINGS_ID", R.string.section_capture_settings);
        mLabelLookup.put("GPCAMERA_GROUP_ADVANCED_SETTINGS_ID", R.string.section_advanced_settings);
        mLabelLookup.put("GPCAMERA_GROUP_SETUP_ID", R.string.section_setup);
        mLabelLookup.put("GPCAMERA_GROUP_DELETE_ID", R.string.section_delete);
        mLabelLookup.put("GPCAMERA_GROUP_WIFI_NETWORK_ID", R.string.section_wireless_settings);
        mLabelLookup.put("GPCAMERA_GROUP_WIRELESS_CONTROLS", R.string.section_wireless_controls);
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_STATUS", R.string.section_camera_status);
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_INFO", R.string.section_camera_info);
        return mLabelLookup;
    }
}
