/*
 * Turns camera settings data into a CameraDefinition, and also unzips gzip settings payloads and
 * stores or reads encoded settings per firmware version through SettingsJsonCache. Settings come
 * in as a JSON stream or a Settings object and pass through SettingParser. The parser yields
 * SettingParseResults, a command-name map, and per-network command sets for BLE and WIFI. The
 * private createCameraDefinition then may swap in a bundled raw-resource settings file whose
 * version is higher, works out capabilities and extra commands, and builds the definition. Callers
 * get NeedsRetryException when parsing yields nothing or no camera info can be found.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonParseException;
import com.torterex.common.GPByteUtils;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BluetoothEnabler;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.cache.SettingsJsonCache;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.parser.SettingParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

class CameraDefinitionHelper {

    public static final String TAG = "CameraDefinitionHelper";

    /**
     * Reads the whole gzip stream in 2000-byte chunks and returns the bytes. If the stream can't
     * be opened, it returns EMPTY_BYTES. If a read fails partway, it still returns the bytes
     * gathered before the failure.
     */
    public byte[] getUncompressedBytes(byte[] cameraJsonSettings, int defaultOffset) {
        byte[] result = null;
        GZIPInputStream stream = getUncompressedStream(cameraJsonSettings, defaultOffset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) {
            byte [] data = new byte[2000];
            int len;
            try {
                // read returns -1 only at end of stream, so a read of 0 bytes just writes nothing
                // and the loop goes on.
                while ((len = stream.read(data)) >= 0) {
                    out.write(data, 0, len);
                }
            } catch (IOException e) {
                Log.w(TAG, "getUncompressedBytes: unable to read uncompressed settings.json", e);
            }
            GPStreamUtil.closeQuietly(stream);
            GPStreamUtil.closeQuietly(out);
            // ByteArrayOutputStream.close has no effect, so the buffer can still be read after
            // closing it.
            result = out.toByteArray();
        } else {
            result = GPByteUtils.EMPTY_BYTES;
        }

        return result;
    }

    @Nullable
    public GZIPInputStream getUncompressedStream(byte[] data, int defaultOffset) {
        GZIPInputStream stream = null;
        try {
            GZIPInputStream out = new GZIPInputStream(new ByteArrayInputStream(data, defaultOffset, data.length - defaultOffset));
            stream = out;
        } catch (Throwable e) {
            Log.w(TAG, "getUncompressedStream: error", e);
        }

        return stream;
    }

    @Nullable
    public byte[] getCachedSettingsProto(@NonNull final Context context, @NonNull String firmwareVersion) {
        SettingsJsonCache jsonCache = new SettingsJsonCache(context);
        jsonCache.init(true);
        byte[] settingsProto = jsonCache.getJson(firmwareVersion);
        jsonCache.finish();
        return settingsProto;
    }

    /**
     * When compressedFormat is set, the payload is unzipped from byteOffset first. A failed unzip
     * stores an empty array rather than stopping the save. The method returns true in every case.
     */
    public boolean saveCachedSettingsProto(Context context, String firmwareVersion, byte[] settingsProto, int byteOffset, boolean compressedFormat) {
        Log.d(TAG, "saveCachedSettingsProto: firmwareVersion=" + firmwareVersion);
        byte[] protoBuffer = settingsProto;
        if (compressedFormat) {
            protoBuffer = getUncompressedBytes(settingsProto, byteOffset);
        }

        SettingsJsonCache cache = new SettingsJsonCache(context);
        // The cache is opened with init(false) here, not init(true) as on the read path, and
        // finish is called right after the single update.
        cache.init(false);
        cache.createOrUpdateJson(firmwareVersion, protoBuffer);
        cache.finish();
        return true;
    }

    /**
     * Parses the JSON into the settings model and encodes it as a proto. It then stores the proto
     * uncompressed at offset 0. A JsonParseException is only logged, and nothing is stored.
     */
    public void saveCachedSettingsProto(@NonNull final Context context, @NonNull String firmwareVersion, @NonNull InputStream jsonStream) {
        try {
            byte[] protoBuffer = GsonSettingModels.GsonSettingResponse.newInstance(jsonStream).toProto().encode();
            saveCachedSettingsProto(context, firmwareVersion, protoBuffer, 0, false);
        } catch (JsonParseException exc) {
            Log.w(TAG, "saveCachedSettingsProto: error saving settings.json to cache", exc);
        }
    }

    /**
     * Splits the text form of the float at the dot. For example, 4.0f gives "4.0", which becomes
     * (4, 0), and 2.1f gives (2, 1). 2.10f also prints as "2.1", so its minor is 1. With no dot
     * (NaN, Infinity) the major is the int cast, and NaN casts to 0. With exponent text such as
     * "1.0E10", the minor fails to parse and falls back to 0.
     */
    private Pair<Integer, Integer> getMajorMinorVersions(float version) {
        String versionString = Float.toString(version);
        int index = versionString.indexOf(".");
        if (index == -1) {
            return new Pair<>((int) version, 0);
        } else {
            String[] split = TextUtils.split(versionString, "\\.");
            return new Pair<>(GPNumberUtil.tryParseInt(split[0], (int) version), GPNumberUtil.tryParseInt(split[1], 0));
        }
    }

    /**
     * Chooses a bundled settings resource for a model string and version, or returns 0 when none
     * matches. HD4.01 matches only major 1. HD4.02 matches majors 1, 4 and 5 with any minor.
     * HD3.22 needs major 2 with minor below 2. HX1.01 and HD3.21 need major 2 with minor 0.
     */
    private int getJsonResourceId(final String hardwareString, final int major, final int minor) {
        if (hardwareString.equals("HD4.01")) {
            switch (major) {
                case 1:
                    return R.raw.hd4_01_1_settings;
            }
        } else if (hardwareString.equals("HD4.02")) {
            switch (major) {
                case 1:
                    return R.raw.hd4_02_1_settings;
                case 4:
                    Log.d(TAG,"getJsonResourceId: hd4_02_4_settings");
                    return R.raw.hd4_02_4_settings;
                case 5:
                    Log.d(TAG,"getJsonResourceId: hd4_02_5_settings");
                    return R.raw.hd4_02_5_settings;
            }
        } else if (hardwareString.equals("HD3.22")) {
            switch (major) {
                case 2:
                    if (minor < 2) {
                        return R.raw.hd3_22_2_2_settings;
                    }
                    break;
            }
        } else if (hardwareString.equals("HX1.01")) {
            switch (major) {
                case 2:
                    if (minor < 1) {
                        return R.raw.hx1_01_2_1_settings;
                    }
            }
        } else if (hardwareString.equals("HD3.21")) {
            switch (major) {
                case 2:
                    if (minor < 1) {
                        return R.raw.hd3_21_2_1_settings;
                    }
            }
        }
        return 0;
    }

    /**
     * Thrown when settings can't be parsed or no camera info is available. It carries no message
     * or cause.
     */
    public static class NeedsRetryException extends Exception { }

    /**
     * Passes a null cameraInfo, so a settings file with no camera info section always ends in
     * NeedsRetryException.
     */
    public CameraDefinition createCameraDefinition(@NonNull final Context context, @NonNull InputStream inputStream, @Nullable ILabelLookup labelLookup) throws NeedsRetryException {
        return createCameraDefinition(context, inputStream, labelLookup, null);
    }

    @Nullable
    public CameraDefinition createCameraDefinition(@NonNull final Context context, @NonNull InputStream inputStream, @Nullable ILabelLookup labelLookup, @NonNull GsonSettingModels.CameraInfo cameraInfo) throws NeedsRetryException {
        SettingParser.SettingParseResults settings;
        final ArrayMap<String, String> arrayMap = new ArrayMap<>();
        final Map<GpNetworkType, Set<String>> mapBasicCommands = new ArrayMap<>();
        mapBasicCommands.put(GpNetworkType.BLE, new HashSet<String>());
        mapBasicCommands.put(GpNetworkType.WIFI, new HashSet<String>());
        try {
            settings = new SettingParser(labelLookup).parseSettingSections(inputStream, arrayMap, mapBasicCommands);
        } catch (JsonParseException exc) {
            Log.w(TAG, "createCameraDefinition: json parse exception", exc);
            settings = null;
        }

        if (settings == null) {
            Log.w(TAG, "createCameraDefinition: error parsing settings.json setting sections");
            throw new NeedsRetryException();
        } else if (settings.CameraInfo == null) {
            if (cameraInfo == null) {
                Log.w(TAG, "createCameraDefinition: camera info not set");
                throw new NeedsRetryException();
            } else {
                settings.CameraInfo = cameraInfo;
            }
        }

        // cameraInfo has already been resolved above, so null is passed on.
        return createCameraDefinition(context, settings, arrayMap, mapBasicCommands, labelLookup, null);
    }

    @Nullable
    public CameraDefinition createCameraDefinition(@NonNull final Context context, @Nullable Settings settings, @Nullable ILabelLookup labelLookup, @Nullable GsonSettingModels.CameraInfo cameraInfo) throws NeedsRetryException {
        final ArrayMap<String, String> arrayMap = new ArrayMap<>();
        final Map<GpNetworkType, Set<String>> mapBasicCommands = new ArrayMap<>();
        mapBasicCommands.put(GpNetworkType.BLE, new HashSet<String>());
        mapBasicCommands.put(GpNetworkType.WIFI, new HashSet<String>());
        final SettingParser.SettingParseResults results = new SettingParser(labelLookup).parseSettingSections(settings, arrayMap, mapBasicCommands);
        return createCameraDefinition(context, results, arrayMap, mapBasicCommands, labelLookup, cameraInfo);
    }

    @Nullable
    private CameraDefinition createCameraDefinition(@NonNull final Context context, @Nullable SettingParser.SettingParseResults settings, @NonNull final Map<String, String> arrayMap, @NonNull final Map<GpNetworkType, Set<String>> mapBasicCommands, @Nullable ILabelLookup labelLookup, @Nullable GsonSettingModels.CameraInfo cameraInfo) throws NeedsRetryException {
        if (settings == null) {
            Log.e(TAG, "createCameraDefinition: settings is null");
            throw new CameraDefinitionHelper.NeedsRetryException();
        } else if (settings.CameraInfo == null) {
            if (cameraInfo == null) throw new CameraDefinitionHelper.NeedsRetryException();
            else settings.CameraInfo = cameraInfo;
        }

        SettingParser.SettingParseResults newSettings = settings;
        // The model string comes from the camera's firmware version. Together with the settings'
        // own Version, it selects the bundled resource.
        String modelString = CameraDefinition.parseCameraVersion(settings.CameraInfo.firmware_version).modelString;
        Pair<Integer, Integer> majorMinor = getMajorMinorVersions(settings.Version);
        int resId = getJsonResourceId(modelString, majorMinor.first, majorMinor.second);
        // getJsonResourceId returns 0 when no bundled file exists, so the local lookup is skipped
        // then.
        if (resId > 0) {
            Log.d(TAG, "createCameraDefinition: loading camera definition locally for " + settings.CameraInfo.firmware_version);
            InputStream inputStream = context.getResources().openRawResource(resId);
            if (inputStream != null) {
                final ArrayMap<String, String> fallbackArrayMap = new ArrayMap<>();
                final Map<GpNetworkType, Set<String>> fallbackCommands = new ArrayMap<>();
                fallbackCommands.put(GpNetworkType.BLE, new HashSet<String>());
                fallbackCommands.put(GpNetworkType.WIFI, new HashSet<String>());
                SettingParser.SettingParseResults fallbackSettings;
                try {
                    fallbackSettings = new SettingParser(labelLookup).parseSettingSections(inputStream, fallbackArrayMap, fallbackCommands);
                } finally {
                    GPStreamUtil.closeQuietly(inputStream);
                }
                // The bundled copy wins only when its version is strictly higher. For example, a
                // camera at 4.0 with a bundled 5.0 uses the bundled file, and equal versions keep
                // the camera's.
                if (fallbackSettings.Version > settings.Version) {
                    Log.d(TAG, "createCameraDefinition: using local JSON file.");
                    newSettings = fallbackSettings;
                    // The bundled results take the connected camera's CameraInfo, so the hardware
                    // info still describes that camera.
                    newSettings.CameraInfo = settings.CameraInfo;
                    // Merges rather than replaces. Keys found in both maps take the bundled value,
                    // and keys only the camera sent remain. Command sets become the union per
                    // network type.
                    arrayMap.putAll(fallbackArrayMap);
                    for (Map.Entry<GpNetworkType, Set<String>> entry : fallbackCommands.entrySet()) {
                        Set<String> commands = mapBasicCommands.get(entry.getKey());
                        if (commands == null) {
                            mapBasicCommands.put(entry.getKey(), entry.getValue());
                        } else {
                            commands.addAll(entry.getValue());
                        }
                    }
                }
            }
        }

        // Every definition starts with these four capabilities. The rest are added below from the
        // command map and the services.
        EnumSet<CameraCapability> capabilities =  EnumSet.of(
                CameraCapability.CAMERA_ROLL,
                CameraCapability.HAS_LTP,
                CameraCapability.OTA_UPDATABLE,
                CameraCapability.PAIRABLE
        );

        // HI_LIGHT depends only on this key being in the command map.
        if (arrayMap.containsKey("GPCAMERA_TAG_MOMENT")) {
            capabilities.add(CameraCapability.HI_LIGHT);
        }

        // The local commands are added only when the camera listed at least one WIFI command, so
        // an empty set stays empty here.
        if (mapBasicCommands.get(GpNetworkType.WIFI).size() > 0) {
            mapBasicCommands.get(GpNetworkType.WIFI).add("LOCAL_WIFI");
            mapBasicCommands.get(GpNetworkType.WIFI).add("LOCAL_INIT_CAMERA");
        }

        // Configure ble command set
        if (mapBasicCommands.get(GpNetworkType.BLE).size() > 0) {
            // On a device without BLE support, every BLE command is removed, so the definition
            // lists none. Otherwise the status and init commands are added to the ones the camera
            // listed.
            if (!BluetoothEnabler.isBleSupported()) {
                // BLE not supported on this device
                mapBasicCommands.get(GpNetworkType.BLE).clear();
            } else {
                // BLE device IS supported on this device
                mapBasicCommands.get(GpNetworkType.BLE).add("GPCAMERA_GET_STATUS");
                mapBasicCommands.get(GpNetworkType.BLE).add("LOCAL_INIT_CAMERA");
            }
        }
        // Parse compatibility support commands from camera info section
        if (newSettings.Version < 4.0f) {
            // Settings versions below 4.0 take their commands and capabilities from
            // CameraServices. This runs after the WIFI step above, so a camera that listed no WIFI
            // commands gets these fixed commands but not LOCAL_WIFI.
            addCompatibilitySupportedCommandMap(newSettings.CameraServices, mapBasicCommands);
            addCompatibilityCapabilities(newSettings.CameraServices, capabilities);
        } else {
            // From version 4.0 on, CLIPPING is always granted. VARIABLE_LENGTH_LTP then comes from
            // the command map instead of the services.
            capabilities.add(CameraCapability.CLIPPING);
            if (arrayMap.containsKey("GPCAMERA_PREVIEW_V2")) {
                capabilities.add(CameraCapability.VARIABLE_LENGTH_LTP);
            }
        }

        // Hardware info is read from the chosen settings' CameraInfo. Default credentials count as
        // set only for the exact string "1". The mode mapper is built from the same settings that
        // are attached below.
        CameraDefinition def = new CameraDefinition(
                new CameraHardwareInfo.Builder()
                        .setFirmwareVersion(newSettings.CameraInfo.firmware_version)
                        .setModelNumber(newSettings.CameraInfo.model_number)
                        .setSsid(newSettings.CameraInfo.ap_ssid)
                        .setWifiMacAddress(newSettings.CameraInfo.ap_mac)
                        .setDefaultCredentials(TextUtils.equals(newSettings.CameraInfo.ap_has_default_credentials, "1"))
                        .setSerialNumber(newSettings.CameraInfo.serial_number)
                        .setBluetoothAddress(newSettings.CameraInfo.bluetooth_address)
                        .build(),
                arrayMap,
                mapBasicCommands,
                capabilities,
                new CameraDefinitionModeMapper(newSettings),
                100000L);
        // Attaches whichever settings were chosen, the camera's or the bundled copy.
        def.Settings = newSettings;
        return def;
    }

    /**
     * The live_stream_stop_v2 key alone is enough for VARIABLE_LENGTH_LTP. Clipping also needs a
     * non-null service entry that has a url or is marked supported.
     */
    private void addCompatibilityCapabilities(Map<String, GsonSettingModels.CameraService> cameraServicesMap, EnumSet<CameraCapability> capabilities){
        if (cameraServicesMap.containsKey("live_stream_stop_v2")) {
            capabilities.add(CameraCapability.VARIABLE_LENGTH_LTP);
        }

        if (cameraServicesMap.containsKey("supports_app_clipping")) {
            GsonSettingModels.CameraService service = cameraServicesMap.get("supports_app_clipping");
            if (service != null && (service.url != null || service.supported)) {
                capabilities.add(CameraCapability.CLIPPING);
            }
        }
    }

    private void addCompatibilitySupportedCommandMap(Map<String, GsonSettingModels.CameraService> cameraServicesMap, Map<GpNetworkType, Set<String>> commandsMap) {
        // Creates the WIFI set when it is missing, so the fixed commands below always have a home.
        Set<String> networkCommands = commandsMap.get(GpNetworkType.WIFI);
        if (networkCommands == null) {
            networkCommands = new HashSet<>();
            commandsMap.put(GpNetworkType.WIFI, networkCommands);
        }

        // Settings below version 4.0 get these eight commands whatever services the camera lists.
        networkCommands.add("GPCAMERA_GENERIC");
        networkCommands.add("LOCAL_INIT_CAMERA");
        networkCommands.add("GPCAMERA_CHANGE_SETTING");
        networkCommands.add("GPCAMERA_INFO");
        networkCommands.add("GPCAMERA_INFO_NAME_ID");
        networkCommands.add("GPCAMERA_SET_WIFI_CONFIG");
        networkCommands.add("GPCAMERA_WIFI_RESET_MODULE");
        networkCommands.add("GPCAMERA_PREVIEW_ENABLED");

        // Each command from here on depends only on its service key being present; the service
        // value isn't checked.
        if (cameraServicesMap.containsKey("live_stream_stop_v2")) {
            networkCommands.add("GPCAMERA_PREVIEW_V2");
        }

        if (cameraServicesMap.containsKey("live_stream_start")) {
            networkCommands.add("GPCAMERA_PREVIEW");
        }

        // Analytics commands.
        if (cameraServicesMap.containsKey("analytics_file_clear")) {
            networkCommands.add("GPCAMERA_ANALYTICS_FILE_CLEAR");
        }

        if (cameraServicesMap.containsKey("analytics_file_get")) {
            networkCommands.add("GPCAMERA_ANALYTICS_FILE_GET");
        }

        // Media List commands.
        if (cameraServicesMap.containsKey("media_list")) {
            networkCommands.add("GPCAMERA_MEDIA_LIST");
        }

        // Media Metadata commands.
        if (cameraServicesMap.containsKey("media_metadata")) {
            networkCommands.add("GPCAMERA_MEDIA_METADATA");
        }
    }
}
