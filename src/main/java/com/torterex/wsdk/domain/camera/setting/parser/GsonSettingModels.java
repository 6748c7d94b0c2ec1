/*
 * Converts camera settings between the generated proto model Settings and plain Gson-annotated
 * classes that mirror the camera's settings JSON. GsonSettingResponse.newInstance parses a JSON
 * stream into these classes, using three custom TypeAdapters for the mode-map enums. toProto then
 * walks the tree from the top, calling each nested class's toProto to fill the matching Settings
 * builder. fromProto runs the other way: each class copies fields from its proto counterpart and
 * recurses into its children, keeping list order. The static helpers convert widget types between
 * the proto enum and the model enum, and between int arrays and Integer lists, for the nested
 * classes to share, while most classes define equals and hashCode so parsed trees can be compared
 * by value.
 */
package com.torterex.wsdk.domain.camera.setting.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GpNumberUtils;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings.ModeMap;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings.ModeMap.Mapping;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings.ModeMap.WsdkMode;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Simple POJO models for marshalling of proto models to Gson
 *
 */

public class GsonSettingModels {

    /**
     * Maps the proto widget enum to the model enum one constant at a time. The names mostly match,
     * but proto ReadOnly becomes Readonly and WebView becomes Webview. The switch has no default,
     * so the return after it covers any proto constant without a case of its own.
     */
    static WidgetType toWidgetType(Settings.WidgetType widgetType) {
        switch (widgetType) {
            case Button:
                return WidgetType.Button;
            case Child:
                return WidgetType.Child;
            case Empty:
                return WidgetType.Empty;
            case EditText:
                return WidgetType.EditText;
            case ReadOnly:
                return WidgetType.Readonly;
            case Select:
                return WidgetType.Select;
            case Slider:
                return WidgetType.Slider;
            case Toggle:
                return WidgetType.Toggle;
            case WebView:
                return WidgetType.Webview;
            case Unknown:
                return WidgetType.Unknown;
        }
        return WidgetType.Unknown;
    }

    /**
     * Resolves the text through WidgetType.valueOfName and then maps the model enum as the
     * overload below does. GsonCommand and GsonSettingHint pass in the widget_type text that their
     * fromProto built with WidgetType.toString.
     */
    static Settings.WidgetType toProtoWidgetType(String widgetType) {
        return toProtoWidgetType(WidgetType.valueOfName(widgetType));
    }

    /**
     * Inverse of toWidgetType: Readonly goes back to ReadOnly and Webview to WebView. Unknown
     * shares the default branch, so any model constant without its own case maps to
     * Settings.WidgetType.Unknown.
     */
    static Settings.WidgetType toProtoWidgetType(WidgetType widgetType) {
        switch (widgetType) {
            case Button:
                return Settings.WidgetType.Button;
            case Child:
                return Settings.WidgetType.Child;
            case Empty:
                return Settings.WidgetType.Empty;
            case EditText:
                return Settings.WidgetType.EditText;
            case Readonly:
                return Settings.WidgetType.ReadOnly;
            case Select:
                return Settings.WidgetType.Select;
            case Slider:
                return Settings.WidgetType.Slider;
            case Toggle:
                return Settings.WidgetType.Toggle;
            case Webview:
                return Settings.WidgetType.WebView;
            case Unknown:
            default:
                return Settings.WidgetType.Unknown;
        }
    }

    /**
     * Wrapper that lets the nested classes turn JSON int arrays into the Integer lists the proto
     * builders take, without naming GpNumberUtils themselves.
     */
    static List<Integer> toIntegerList(int[] array) {
        return GpNumberUtils.toIntegerList(array);
    }

    /**
     * Reverse of toIntegerList, used by fromProto methods to turn proto Integer lists back into
     * the int arrays the Gson fields hold.
     */
    static int[] toIntArray(List<Integer> integers) {
        return GpNumberUtils.toIntArray(integers);
    }

    /**
     * Gson adapter that writes Mapping as the lowercase JSON strings read, write and read_write,
     * and reads those strings back.
     */
    static class MappingAdapter extends TypeAdapter<Mapping> {

        @Override
        public void write(JsonWriter out, Mapping value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            String mapping = null;
            switch (value) {
                case Read:
                    mapping = "read";
                    break;
                case Write:
                    mapping = "write";
                    break;
                case ReadWrite:
                    mapping = "read_write";
                    break;
                // Leaving mapping null here means out.value writes JSON null, so a MappingUnknown
                // value serializes as null and reads back as null rather than as MappingUnknown.
                case MappingUnknown:
                    mapping = null;
                    break;
            }
            out.value(mapping);
        }

        @Override
        public Mapping read(JsonReader in) throws IOException {
            // A JSON null has to be consumed with nextNull before returning; otherwise the reader
            // would still sit on that token when Gson reads the next value.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // nextString also accepts a JSON number and returns its text, which then matches no
            // case below; an object or array token makes it throw instead.
            String mapping = in.nextString();
            // Matching is exact and case-sensitive, so for example "Read" or "readwrite" falls to
            // the default and yields MappingUnknown instead of an error.
            switch (mapping) {
                case "read":
                    return Mapping.Read;
                case "write":
                    return Mapping.Write;
                case "read_write":
                    return Mapping.ReadWrite;
                default:
                    return Mapping.MappingUnknown;
            }
        }
    }

    /**
     * Gson adapter for WsdkMode, registered by newInstance so the wsdk_mode_key field of
     * CameraModeMap reads from its JSON string.
     */
    static class ModeAdapter extends TypeAdapter<WsdkMode> {

        @Override
        public void write(JsonWriter out, WsdkMode value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
        }

        @Override
        public WsdkMode read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // The JSON names differ from the enum names in places: photo_time_lapse reads as
            // TimeLapse and photo_night_lapse as NightLapse, while video_time_lapse becomes
            // VideoTimeLapse. Any other string, including the same word in another letter case,
            // reads as ModeUnknown.
            String mode = in.nextString();
            switch (mode) {
                case "burst":
                    return WsdkMode.Burst;
                case "night":
                    return WsdkMode.Night;
                case "video":
                    return WsdkMode.Video;
                case "video_plus_photo":
                    return WsdkMode.VideoPlusPhoto;
                case "video_time_lapse":
                    return WsdkMode.VideoTimeLapse;
                case "looping":
                    return WsdkMode.Looping;
                case "photo":
                    return WsdkMode.Photo;
                case "photo_time_lapse":
                    return WsdkMode.TimeLapse;
                case "photo_night_lapse":
                    return WsdkMode.NightLapse;
                default:
                    return WsdkMode.ModeUnknown;
            }
        }
    }

    /**
     * Reads the three group names below; any other name reads as GroupUnknown.
     */
    static class ModeGroupAdapter extends TypeAdapter<ModeMap.WsdkModeGroup> {

        @Override
        public void write(JsonWriter out, ModeMap.WsdkModeGroup value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
        }

        @Override
        public ModeMap.WsdkModeGroup read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // Here photo and video name mode groups, whereas ModeAdapter reads the same two
            // strings as single modes; which adapter applies depends only on the declared field
            // type.
            String mode = in.nextString();
            switch (mode) {
                case "photo":
                    return ModeMap.WsdkModeGroup.GroupPhoto;
                case "video":
                    return ModeMap.WsdkModeGroup.GroupVideo;
                case "multishot":
                    return ModeMap.WsdkModeGroup.GroupMultishot;
                default:
                    return ModeMap.WsdkModeGroup.GroupUnknown;
            }
        }
    }

    /**
     * Root of the settings JSON. Each SerializedName gives the JSON key that Gson reads for that
     * field.
     */
    public static class GsonSettingResponse {

        /**
         * Major and minor version packed into one float; fromProto and toProto convert it through
         * the text form "major.minor".
         */
        @SerializedName("version")
        public float version;

        @SerializedName("schema_version")
        public int schema_version;

        @SerializedName("modes")
        public List<GsonSettingMode> modes;

        @SerializedName("filters")
        public List<GsonSettingFilter> filters;

        @SerializedName("display_hints")
        public List<GsonDisplayHint> display_hints;

        @SerializedName("commands")
        public List<GsonCommand> commands;

        /**
         * Gson honours Expose only when excludeFieldsWithoutExposeAnnotation is set on the
         * builder, which newInstance does not do, so this field is read like the fields that lack
         * it.
         */
        @Expose
        @SerializedName("camera_mode_map")
        public List<CameraModeMap> cameraModeMap;

        /**
         * services and info are filled only by JSON parsing. fromProto leaves both null, and
         * toProto does not carry them into Settings.
         */
        @SerializedName("services")
        public GsonCameraServices services;

        @SerializedName("info")
        public CameraInfo info;

        /**
         * Builds a new Gson with the three enum adapters on every call and reads the stream
         * through an InputStreamReader in the platform default charset. The reader is not closed
         * here, so closing the stream stays with the caller. Malformed JSON raises
         * JsonSyntaxException, which is a JsonParseException.
         */
        public static GsonSettingResponse newInstance(InputStream inputStream) throws JsonParseException {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ModeMap.Mapping.class, new MappingAdapter())
                    .registerTypeAdapter(ModeMap.WsdkMode.class, new ModeAdapter())
                    .registerTypeAdapter(ModeMap.WsdkModeGroup.class, new ModeGroupAdapter())
                    .create();
            return gson.fromJson(new InputStreamReader(inputStream), GsonSettingResponse.class);
        }

        /**
         * Converts each proto list into its Gson counterpart in the same order, then joins the two
         * version ints into one float.
         */
        public static GsonSettingResponse fromProto(Settings settings) {
            final ArrayList<GsonSettingMode> modes = new ArrayList<GsonSettingMode>();
            for (Settings.Mode mode : settings.modes) {
                modes.add(GsonSettingMode.fromProto(mode));
            }

            final ArrayList<GsonSettingFilter> filterList = new ArrayList<GsonSettingFilter>();
            for (Settings.Filter filter : settings.filters) {
                filterList.add(GsonSettingFilter.fromProto(filter));
            }

            final ArrayList<GsonDisplayHint> hintList = new ArrayList<GsonDisplayHint>();
            for (Settings.DisplayHint hint : settings.displayHints) {
                hintList.add(GsonDisplayHint.fromProto(hint));
            }

            final ArrayList<GsonCommand> commandList = new ArrayList<GsonCommand>();
            for (Settings.Command command : settings.commands) {
                commandList.add(GsonCommand.fromProto(command));
            }

            final ArrayList<CameraModeMap> modeMapsList = new ArrayList<CameraModeMap>();
            for (ModeMap modeMap : settings.modeMaps) {
                modeMapsList.add(CameraModeMap.fromProto(modeMap));
            }

            // For example, version_major 2 and version_minor 5 give the text "2.5", which parses
            // to a version of 2.5f.
            String gson_version = settings.version_major + "." + settings.version_minor;

            GsonSettingResponse response = new GsonSettingResponse();
            response.version = GPNumberUtil.tryParseFloat(gson_version, 0.0f);
            response.schema_version = settings.schema_version;
            response.modes = modes;
            response.filters = filterList;
            response.display_hints = hintList;
            response.commands = commandList;
            response.cameraModeMap = modeMapsList;

            return response;
        }

        /**
         * Rebuilds Settings from the parsed tree. modes, filters, display_hints and commands are
         * iterated without a null check, so each must be present in the JSON. cameraModeMap alone
         * may be missing, and then modeMaps is an empty list.
         */
        public Settings toProto() {
            List<Settings.Mode> modeList = new ArrayList<>();
            for (GsonSettingMode mode : modes) {
                modeList.add(mode.toProto());
            }

            List<Settings.Filter> filterList = new ArrayList<>();
            for (GsonSettingFilter filter : filters) {
                filterList.add(filter.toProto());
            }

            List<Settings.DisplayHint> displayHintList = new ArrayList<>();
            for (GsonDisplayHint displayHint : display_hints) {
                displayHintList.add(displayHint.toProto());
            }

            List<Settings.Command> commandList = new ArrayList<>();
            for (GsonCommand command : commands) {
                commandList.add(command.toProto());
            }

            List<Settings.ModeMap> modeMapList = new ArrayList<>();
            if (cameraModeMap != null) {
                for (CameraModeMap modeMap : cameraModeMap) {
                    modeMapList.add(modeMap.toProto());
                }
            }

            // Splits the float's text back into major and minor: 2.5f prints as "2.5", which gives
            // parts "2" and "5". A whole value such as 3.0f still prints as "3.0", so index 1
            // exists and the minor version becomes 0.
            String version = Float.toString(this.version);
            String[] versionString = version.split("\\.");

            Settings settings = new Settings.Builder()
                    .schema_version(schema_version)
                    .version_major(GPNumberUtil.tryParseInt(versionString[0], 0))
                    .version_minor(GPNumberUtil.tryParseInt(versionString[1], 0))
                    .displayHints(displayHintList)
                    .modes(modeList)
                    .filters(filterList)
                    .commands(commandList)
                    .modeMaps(modeMapList)
                    .build();

            return settings;
        }

        /**
         * Compares version with Float.compare and each list by value, treating two null lists as
         * equal. services and info take no part in equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSettingResponse that = (GsonSettingResponse) o;

            if (Float.compare(that.version, version) != 0) return false;
            if (schema_version != that.schema_version) return false;
            if (modes != null ? !modes.equals(that.modes) : that.modes != null) return false;
            if (filters != null ? !filters.equals(that.filters) : that.filters != null) return false;
            if (display_hints != null ? !display_hints.equals(that.display_hints) : that.display_hints != null)
                return false;
            if (cameraModeMap != null ? !cameraModeMap.equals(that.cameraModeMap) : that.cameraModeMap != null)
                return false;
            return !(commands != null ? !commands.equals(that.commands) : that.commands != null);

        }

        /**
         * Hashes a subset of the fields that equals compares, with cameraModeMap left out, so
         * equal objects still get equal hashes. A version of zero, positive or negative,
         * contributes 0 because -0.0f == +0.0f is true.
         */
        @Override
        public int hashCode() {
            int result = (version != +0.0f ? Float.floatToIntBits(version) : 0);
            result = 31 * result + schema_version;
            result = 31 * result + (modes != null ? modes.hashCode() : 0);
            result = 31 * result + (filters != null ? filters.hashCode() : 0);
            result = 31 * result + (display_hints != null ? display_hints.hashCode() : 0);
            result = 31 * result + (commands != null ? commands.hashCode() : 0);
            return result;
        }
    }

    /**
     * One row of camera_mode_map. It pairs the camera's numeric mode and sub-mode with the mode
     * and group enums read by ModeAdapter and ModeGroupAdapter, and with the mapping kind read by
     * MappingAdapter.
     */
    public static class CameraModeMap {
        @SerializedName("mapping_type")
        @Expose
        public ModeMap.Mapping mappingType;
        @SerializedName("mode_value")
        @Expose
        public int modeValue;
        @SerializedName("sub_mode_value")
        @Expose
        public int subModeValue;
        @SerializedName("wsdk_mode_group_key")
        @Expose
        public ModeMap.WsdkModeGroup wsdkModeGroupKey;
        @SerializedName("wsdk_mode_key")
        @Expose
        public ModeMap.WsdkMode wsdkModeKey;

        /**
         * Copies the five proto fields one to one. The enums pass through unchanged because both
         * sides use the same ModeMap enum types.
         */
        static public CameraModeMap fromProto(final ModeMap modeMap) {
            CameraModeMap cameraModeMap = new CameraModeMap();
            cameraModeMap.mappingType = modeMap.mapping_type;
            cameraModeMap.modeValue = modeMap.mode_value;
            cameraModeMap.subModeValue = modeMap.sub_mode_value;
            cameraModeMap.wsdkModeGroupKey = modeMap.wsdk_mode_group;
            cameraModeMap.wsdkModeKey = modeMap.wsdk_mode;
            return cameraModeMap;
        }

        /**
         * Builds the proto from the same five values. An enum that was read as null from a JSON
         * null is passed to the builder as null.
         */
        public ModeMap toProto() {
            return new ModeMap.Builder()
                    .mapping_type(mappingType)
                    .mode_value(modeValue)
                    .sub_mode_value(subModeValue)
                    .wsdk_mode(wsdkModeKey)
                    .wsdk_mode_group(wsdkModeGroupKey)
                    .build();
        }

        /**
         * The enums are compared with ==, which is exact for Java enums and counts two nulls as
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CameraModeMap modeMap = (CameraModeMap) o;

            if (modeValue != modeMap.modeValue) return false;
            if (subModeValue != modeMap.subModeValue) return false;
            if (mappingType != modeMap.mappingType) return false;
            if (wsdkModeGroupKey != modeMap.wsdkModeGroupKey) return false;
            return wsdkModeKey == modeMap.wsdkModeKey;

        }

        @Override
        public int hashCode() {
            int result = mappingType != null ? mappingType.hashCode() : 0;
            result = 31 * result + modeValue;
            result = 31 * result + subModeValue;
            result = 31 * result + (wsdkModeGroupKey != null ? wsdkModeGroupKey.hashCode() : 0);
            result = 31 * result + (wsdkModeKey != null ? wsdkModeKey.hashCode() : 0);
            return result;
        }
    }

    /**
     * Camera identity block under the info key, filled only by Gson parsing and never converted to
     * proto.
     */
    public static class CameraInfo {
        @SerializedName("ap_ssid")
        public String ap_ssid;

        @SerializedName("firmware_version")
        public String firmware_version;

        @SerializedName("serial_number")
        public String serial_number;

        @SerializedName("ap_has_default_credentials")
        public String ap_has_default_credentials;

        /**
         * A primitive, so when the key is missing from the JSON Gson leaves it at 0.
         */
        @SerializedName("model_number")
        public int model_number;

        @SerializedName("model_name")
        public String model_name;

        /**
         * With no SerializedName, Gson's default naming uses the field name itself, so the JSON
         * key is bluetooth_address.
         */
        public String bluetooth_address;

        @SerializedName("ap_mac")
        public String ap_mac;

        @SerializedName("board_type")
        public String board_type;

        @SerializedName("git_sha1")
        public String git_sha1;
    }

    /**
     * Capabilities listed under the services key, one CameraService for each key. A key absent
     * from the JSON leaves its field null.
     */
    public static class GsonCameraServices {
        @SerializedName("platform_auth")
        public CameraService platform_auth;

        @SerializedName("media_list")
        public CameraService media_list;

        @SerializedName("media_metadata")
        public CameraService media_metadata;

        @SerializedName("live_stream_stop")
        public CameraService live_stream_stop;

        @SerializedName("live_stream_stop_v2")
        public CameraService live_stream_stop_v2;

        @SerializedName("live_stream_start")
        public CameraService live_stream_start;

        @SerializedName("live_stream_start_v2")
        public CameraService live_stream_start_v2;

        @SerializedName("fw_update")
        public CameraService fw_update;

        @SerializedName("supports_app_clipping")
        public CameraService supports_app_clipping;

        @SerializedName("analytics_file_get")
        public CameraService analytics_file_get;

        @SerializedName("analytics_file_clear")
        public CameraService analytics_file_clear;
    }

    /**
     * supported and version are primitives, so a missing key reads as false and 0.
     */
    public static class CameraService {
        @SerializedName("supported")
        public boolean supported;

        @SerializedName("description")
        public String description;

        @SerializedName("url")
        public String url;

        @SerializedName("version")
        public int version;
    }

    /**
     * One camera mode and its settings. toProto and fromProto recurse into GsonSetting for each
     * entry and keep the list order.
     */
    public static class GsonSettingMode {
        @SerializedName("value")
        public int value;

        @SerializedName("path_segment")
        public String path_segment;

        @SerializedName("display_name")
        public String display_name;

        @SerializedName("settings")
        public List<GsonSetting> settings;

        /**
         * Two null strings or null lists count as equal, and a null on only one side counts as
         * unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSettingMode that = (GsonSettingMode) o;

            if (value != that.value) return false;
            if (display_name != null ? !display_name.equals(that.display_name) : that.display_name != null)
                return false;
            if (path_segment != null ? !path_segment.equals(that.path_segment) : that.path_segment != null)
                return false;
            return !(settings != null ? !settings.equals(that.settings) : that.settings != null);

        }

        @Override
        public int hashCode() {
            int result = display_name != null ? display_name.hashCode() : 0;
            result = 31 * result + (path_segment != null ? path_segment.hashCode() : 0);
            result = 31 * result + value;
            result = 31 * result + (settings != null ? settings.hashCode() : 0);
            return result;
        }

        /**
         * settings is iterated directly, so it must be non-null here.
         */
        public Settings.Mode toProto() {
            List<Settings.Mode.Setting> settingList = new ArrayList<>();
            for (GsonSetting gsetting : settings) {
                settingList.add(gsetting.toProto());
            }

            return new Settings.Mode.Builder()
                    .display_name(display_name)
                    .path_segment(path_segment)
                    .value(value)
                    .settings(settingList)
                    .build();
        }

        public static GsonSettingMode fromProto(Settings.Mode mode) {
            final ArrayList<GsonSetting> settingList = new ArrayList<>();
            for (Settings.Mode.Setting setting : mode.settings) {
                settingList.add(GsonSetting.fromProto(setting));
            }

            GsonSettingMode gmode = new GsonSettingMode();
            gmode.path_segment = mode.path_segment;
            gmode.value = mode.value;
            gmode.display_name = mode.display_name;
            gmode.settings = settingList;
            return gmode;
        }
    }

    /**
     * A setting inside a mode together with its selectable options, each option converted through
     * GsonSettingOption.
     */
    public static class GsonSetting {
        @SerializedName("path_segment")
        public String path_segment;

        @SerializedName("display_name")
        public String display_name;

        @SerializedName("id")
        public int id;

        @SerializedName("options")
        public List<GsonSettingOption> options;


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSetting that = (GsonSetting) o;

            if (id != that.id) return false;
            if (path_segment != null ? !path_segment.equals(that.path_segment) : that.path_segment != null)
                return false;
            if (display_name != null ? !display_name.equals(that.display_name) : that.display_name != null)
                return false;
            return !(options != null ? !options.equals(that.options) : that.options != null);

        }

        @Override
        public int hashCode() {
            int result = path_segment != null ? path_segment.hashCode() : 0;
            result = 31 * result + (display_name != null ? display_name.hashCode() : 0);
            result = 31 * result + id;
            result = 31 * result + (options != null ? options.hashCode() : 0);
            return result;
        }

        /**
         * options is iterated directly, so a setting read from JSON without an options key cannot
         * be converted.
         */
        public Settings.Mode.Setting toProto() {
            List<Settings.Mode.Setting.SettingOption> optionList = new ArrayList<>();
            for (GsonSettingOption option : options) {
                optionList.add(option.toProto());
            }

            return new Settings.Mode.Setting.Builder()
                    .display_name(display_name)
                    .path_segment(path_segment)
                    .id(id)
                    .options(optionList)
                    .build();
        }

        /**
         * Copies the scalar fields and converts each option in order into a new list, so the Gson
         * object shares no list with the proto.
         */
        public static GsonSetting fromProto(Settings.Mode.Setting setting) {
            final ArrayList<GsonSettingOption> setingList = new ArrayList<>();
            for (Settings.Mode.Setting.SettingOption option : setting.options) {
                setingList.add(GsonSettingOption.fromProto(option));
            }

            GsonSetting gson = new GsonSetting();
            gson.path_segment = setting.path_segment;
            gson.display_name = setting.display_name;
            gson.id = setting.id;
            gson.options = setingList;
            return gson;
        }
    }

    /**
     * Pairs a blacklist with the criteria that activate it. Each of the two converts through its
     * own class.
     */
    public static class GsonSettingFilter {
        @SerializedName("activated_by")
        public List<GsonFilterCriteria> activated_by;

        @SerializedName("blacklist")
        public GsonBlacklist blacklist;

        public static GsonSettingFilter fromProto(Settings.Filter filter) {
            final ArrayList<GsonFilterCriteria> criteria = new ArrayList<>();
            for (Settings.Filter.ActivatedBy by : filter.activated_by) {
                criteria.add(GsonFilterCriteria.fromProto(by));
            }

            GsonSettingFilter gson = new GsonSettingFilter();
            gson.blacklist = GsonBlacklist.fromProto(filter.blacklist);
            gson.activated_by = criteria;
            return gson;
        }

        /**
         * Both activated_by and blacklist are dereferenced, so a filter whose JSON lacks either
         * key cannot be converted.
         */
        public Settings.Filter toProto() {
            List<Settings.Filter.ActivatedBy> byList = new ArrayList<>();
            for (GsonFilterCriteria criterea : this.activated_by) {
                byList.add(criterea.toProto());
            }

            return new Settings.Filter.Builder()
                    .blacklist(blacklist.toProto())
                    .activated_by(byList)
                    .build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSettingFilter that = (GsonSettingFilter) o;

            if (activated_by != null ? !activated_by.equals(that.activated_by) : that.activated_by != null)
                return false;
            return !(blacklist != null ? !blacklist.equals(that.blacklist) : that.blacklist != null);

        }

        @Override
        public int hashCode() {
            int result = activated_by != null ? activated_by.hashCode() : 0;
            result = 31 * result + (blacklist != null ? blacklist.hashCode() : 0);
            return result;
        }

    }

    /**
     * One activation condition. It is either a status id with a set of values, or a setting id
     * with either a list of values or a single value. Unused ints stay 0, which toProto treats as
     * absent.
     */
    public static class GsonFilterCriteria {
        @SerializedName("setting_id")
        public int setting_id;

        @SerializedName("setting_value")
        public int setting_value;

        @SerializedName("status_id")
        public int status_id;

        @SerializedName("values")
        public int[] values;

        /**
         * The proto's boxed id is checked before setting_id, so a status rule takes precedence.
         * For a setting with values [1, 2] the array is kept and setting_value stays 0. With no
         * values and setting_value 3, only the 3 is copied. If neither id is set, every field
         * keeps its default.
         */
        public static GsonFilterCriteria fromProto(Settings.Filter.ActivatedBy filter) {
            GsonFilterCriteria gson = new GsonFilterCriteria();
            if (filter.id != null) {
                gson.status_id = filter.id;
                gson.values = toIntArray(filter.values);
            } else if (filter.setting_id != null) {
                gson.setting_id = filter.setting_id;
                int[] valueAr = toIntArray(filter.values);
                if (valueAr.length > 0) {
                    gson.values = valueAr;
                } else {
                    if (filter.setting_value != null) {
                        gson.setting_value = filter.setting_value;
                    }
                }
            }
            return gson;
        }

        public Settings.Filter.ActivatedBy toProto() {
            // One of these will be filled, so only check one
            Settings.Filter.ActivatedBy.Builder builder = new Settings.Filter.ActivatedBy.Builder();
            // Tests status_id first and setting_id second, each only when it is above zero. A
            // criterion whose two ids are both 0 therefore builds an ActivatedBy with none of
            // these fields set.
            if (status_id > 0) {
                builder.id(status_id);
                builder.values(toIntegerList(values));
            } else if (setting_id > 0) {
                builder.setting_id(setting_id);
                List<Integer> valuesList = toIntegerList(values);
                // An empty values list falls back to setting_value, mirroring fromProto. Values []
                // with setting_value 3 become setting_value 3, while values [4] are kept and
                // setting_value is dropped.
                if (valuesList.size() > 0) {
                    builder.values(valuesList);
                } else {
                    builder.setting_value(setting_value);
                }
            }

            return builder.build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonFilterCriteria that = (GsonFilterCriteria) o;

            if (setting_id != that.setting_id) return false;
            if (setting_value != that.setting_value) return false;
            if (status_id != that.status_id) return false;
            // At this point the three ints already match. The same array, or null on both sides,
            // is equal. Otherwise both arrays must be non-null, of equal length and equal element
            // by element.
            if (values == that.values) return true;

            if (values != null && that.values != null && values.length == that.values.length) {
                for (int ii = 0, count = values.length; ii < count; ii++) {
                    if (values[ii] != that.values[ii]) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Hashes only the two setting ints, a subset of what equals compares, so equal criteria
         * still hash alike.
         */
        @Override
        public int hashCode() {
            int result = setting_id;
            result = 31 * result + setting_value;
            return result;
        }
    }

    /**
     * One selectable choice of a setting: the label shown and the int value sent for it.
     */
    public static class GsonSettingOption {
        @SerializedName("display_name")
        public String display_name;

        @SerializedName("value")
        public int value;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSettingOption that = (GsonSettingOption) o;

            // The int is compared first because it is cheap, and the name is compared null-safely
            // after it.
            if (value != that.value) return false;
            return !(display_name != null ? !display_name.equals(that.display_name) : that.display_name != null);

        }

        @Override
        public int hashCode() {
            int result = display_name != null ? display_name.hashCode() : 0;
            result = 31 * result + value;
            return result;
        }

        public static GsonSettingOption fromProto(Settings.Mode.Setting.SettingOption option) {
            GsonSettingOption gson = new GsonSettingOption();
            gson.display_name = option.display_name;
            gson.value = option.value;

            return gson;
        }

        public Settings.Mode.Setting.SettingOption toProto() {
            return new Settings.Mode.Setting.SettingOption.Builder()
                    .display_name(display_name)
                    .value(value)
                    .build();
        }
    }

    /**
     * A setting id with a list of its values, held as an int array in JSON and as an Integer list
     * in proto.
     */
    public static class GsonBlacklist {
        @SerializedName("setting_id")
        public int setting_id;

        @SerializedName("values")
        public int[] values;

        public Settings.Filter.Blacklist toProto() {
            return new Settings.Filter.Blacklist.Builder()
                    .setting_id(setting_id)
                    .values(toIntegerList(values))
                    .build();
        }

        public static GsonBlacklist fromProto(Settings.Filter.Blacklist blacklist) {
            GsonBlacklist gson = new GsonBlacklist();
            gson.setting_id = blacklist.setting_id;
            gson.values = toIntArray(blacklist.values);
            return gson;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonBlacklist that = (GsonBlacklist) o;

            // Arrays.equals compares the arrays element by element and treats two null arrays as
            // equal.
            return setting_id == that.setting_id && Arrays.equals(values, that.values);

        }

        @Override
        public int hashCode() {
            int result = setting_id;
            result = 31 * result + Arrays.hashCode(values);
            return result;
        }
    }

    /**
     * A display group identified by key, listing setting hints and command hints that each carry a
     * precedence.
     */
    public static class GsonDisplayHint {
        @SerializedName("key")
        public String key;

        @SerializedName("display_name")
        public String display_name;

        @SerializedName("settings")
        public List<GsonSettingHint> settings;

        @SerializedName("commands")
        public List<GsonCommandHint> commands;

        /**
         * Converts setting hints and command hints in their original order into new lists before
         * copying key and display_name.
         */
        public static GsonDisplayHint fromProto(Settings.DisplayHint hint) {
            final ArrayList<GsonSettingHint> settingList = new ArrayList<>();
            for (Settings.DisplayHint.SettingHint setting : hint.settingHints) {
                settingList.add(GsonSettingHint.fromProto(setting));
            }

            final  ArrayList<GsonCommandHint> commandList = new ArrayList<>();
            for (Settings.DisplayHint.CommandHint command : hint.commandHints) {
                commandList.add(GsonCommandHint.fromProto(command));
            }

            GsonDisplayHint gson = new GsonDisplayHint();
            gson.key = hint.key;
            gson.display_name = hint.display_name;
            gson.settings = settingList;
            gson.commands = commandList;
            return gson;
        }

        /**
         * settings and commands are iterated directly, so both must be present in the JSON for
         * this conversion.
         */
        public Settings.DisplayHint toProto() {
            List<Settings.DisplayHint.SettingHint> settingHintList = new ArrayList<>();

            for (GsonSettingHint settingHint : settings) {
                settingHintList.add(settingHint.toProto());
            }

            List<Settings.DisplayHint.CommandHint> commandHintList = new ArrayList<>();
            for (GsonCommandHint commandHint : commands) {
                commandHintList.add(commandHint.toProto());
            }

            return new Settings.DisplayHint.Builder()
                    .display_name(display_name)
                    .key(key)
                    .commandHints(commandHintList)
                    .settingHints(settingHintList)
                    .build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonDisplayHint that = (GsonDisplayHint) o;

            // key is dereferenced without a null check, unlike the other fields, so equals, and
            // hashCode below, expect a non-null key.
            if (!key.equals(that.key)) return false;
            if (display_name != null ? !display_name.equals(that.display_name) : that.display_name != null)
                return false;
            if (settings != null ? !settings.equals(that.settings) : that.settings != null)
                return false;
            return !(commands != null ? !commands.equals(that.commands) : that.commands != null);

        }

        @Override
        public int hashCode() {

            // Hashing on key alone is consistent with equals, which also requires the keys to
            // match.
            return key.hashCode();
        }
    }

    /**
     * A command the UI can offer, with its URL, the network types it runs over, a widget type held
     * as text, and optional input limits.
     */
    public static class GsonCommand {
        @SerializedName("key")
        public String key;

        @SerializedName("display_name")
        public String display_name;

        @SerializedName("url")
        public String url;

        @SerializedName("network_types")
        public String[] network_types;

        @SerializedName("widget_type")
        public String widget_type;

        @SerializedName("regex")
        public String regex;

        @SerializedName("min_length")
        public int min_length;

        @SerializedName("max_length")
        public int max_length;

        /**
         * A missing network_types is replaced by {"wifi"} on this object itself before building,
         * so the field is no longer null after the first call. Lengths of 0 or less are passed to
         * the builder as null: min_length 0 gives null, while 8 gives 8.
         */
        public Settings.Command toProto() {
            if (network_types == null) {
                network_types = new String[] {"wifi"};
            }

            return new Settings.Command.Builder()
                    .key(key)
                    .display_name(display_name)
                    .url(url)
                    .network_types(Arrays.asList(network_types))
                    .widget_type(toProtoWidgetType(widget_type))
                    .regex(regex)
                    .min_length(min_length > 0 ? min_length : null)
                    .max_length(max_length > 0 ? max_length : null)
                    .build();
        }

        /**
         * Reverses toProto. Null proto lengths become 0, network_types is copied into a new array,
         * and widget_type is stored as the model enum's toString text for
         * toProtoWidgetType(String) to read back later.
         */
        public static GsonCommand fromProto(Settings.Command command) {
            GsonCommand gson = new GsonCommand();
            gson.key = command.key;
            gson.display_name = command.display_name;
            gson.url = command.url;
            gson.network_types = command.network_types.toArray(new String[command.network_types.size()]);
            gson.widget_type = toWidgetType(command.widget_type).toString();
            gson.regex = command.regex;
            gson.max_length = (command.max_length == null) ? 0 : command.max_length;
            gson.min_length = (command.min_length == null) ? 0 : command.min_length;

            return gson;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonCommand that = (GsonCommand) o;

            // The int fields are checked first. key is then dereferenced directly, so a command
            // must have a key, and network_types is compared element by element.
            if (min_length != that.min_length) return false;
            if (max_length != that.max_length) return false;
            if (!key.equals(that.key)) return false;
            if (display_name != null ? !display_name.equals(that.display_name) : that.display_name != null)
                return false;
            if (url != null ? !url.equals(that.url) : that.url != null) return false;
            if (!Arrays.equals(network_types, that.network_types)) return false;
            if (widget_type != null ? !widget_type.equals(that.widget_type) : that.widget_type != null)
                return false;
            return !(regex != null ? !regex.equals(that.regex) : that.regex != null);

        }

        @Override
        public int hashCode() {
            // Only key is hashed; equals also requires equal keys, so equal commands hash alike.
            return key.hashCode();
        }
    }

    /**
     * Refers to a command by command_key, with a precedence value copied unchanged in both
     * directions.
     */
    public static class GsonCommandHint {
        @SerializedName("command_key")
        public String command_key;

        @SerializedName("precedence")
        public int precedence;

        public Settings.DisplayHint.CommandHint toProto() {
            return new Settings.DisplayHint.CommandHint.Builder()
                    .command_key(command_key)
                    .precedence(precedence)
                    .build();
        }


        public static GsonCommandHint fromProto(Settings.DisplayHint.CommandHint hint) {
            GsonCommandHint gson = new GsonCommandHint();
            gson.command_key = hint.command_key;
            gson.precedence = hint.precedence;
            return gson;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonCommandHint that = (GsonCommandHint) o;

            // command_key is dereferenced, so it must be non-null for equals and hashCode.
            return precedence == that.precedence && command_key.equals(that.command_key);

        }

        @Override
        public int hashCode() {
            int result = command_key.hashCode();
            result = 31 * result + precedence;
            return result;
        }
    }

    /**
     * Refers to a setting by setting_id, with a precedence and a widget type held as text.
     */
    public static class GsonSettingHint {
        @SerializedName("setting_id")
        public int setting_id;

        @SerializedName("widget_type")
        public String widget_type;

        @SerializedName("precedence")
        public int precedence;

        /**
         * The widget type crosses over as text: toWidgetType maps the proto enum to the model
         * enum, and toString gives the stored string.
         */
        public static GsonSettingHint fromProto(Settings.DisplayHint.SettingHint hint) {
            GsonSettingHint gson = new GsonSettingHint();
            gson.setting_id = hint.setting_id;
            gson.widget_type = toWidgetType(hint.widget_type).toString();
            gson.precedence = hint.precedence;
            return gson;
        }

        /**
         * The text goes back through toProtoWidgetType(String), which resolves it with
         * WidgetType.valueOfName before choosing the proto constant.
         */
        public Settings.DisplayHint.SettingHint toProto() {
            return new Settings.DisplayHint.SettingHint.Builder()
                    .setting_id(setting_id)
                    .widget_type(toProtoWidgetType(widget_type))
                    .precedence(precedence)
                    .build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsonSettingHint that = (GsonSettingHint) o;

            if (setting_id != that.setting_id) return false;
            if (precedence != that.precedence) return false;
            return !(widget_type != null ? !widget_type.equals(that.widget_type) : that.widget_type != null);

        }

        @Override
        public int hashCode() {
            // Only setting_id is hashed; equals also compares it, so equal hints hash alike.
            return setting_id;
        }
    }
}
