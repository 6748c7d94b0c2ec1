/*
 * Models one connected camera's capabilities, command maps, mode mapper, hardware info and
 * buffering threshold as captured when the definition is built. The constructor fixes every field
 * except the public Settings, and derives once whether the Wi-Fi radio supports push status
 * notifications. Accessors mostly hand back the stored objects directly. A static EMPTY instance
 * is used as a placeholder with no commands, capabilities or modes. A static helper splits a
 * dotted version string into a model string and a GpVersion.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraModel;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;
import com.torterex.wsdk.domain.camera.setting.parser.SettingParser;
import com.torterex.wsdk.internal.GpConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Class to model the definition of a camera which represents the capabilities and modes of the camera at a given point in time.
 */
public class CameraDefinition
{
    /**
     * Read once when the class loads. When true, supportsWifiAsyncStatusUpdates reports support
     * for the HERO_5_STREAKY model no matter what the camera advertises.
     */
    private static final boolean FORCE_ASYNC_HTTP_STATUS_UPDATER = GpConfiguration.getInstance().alwaysUseHttpAsyncStatusUpdater();
    public static CameraDefinition EMPTY;
    /**
     * EMPTY is built with empty maps, no capabilities and a threshold of 100000. Its Settings are
     * filled in afterwards with empty results because the constructor has no settings parameter.
     */
    static
    {
        SettingParser.SettingParseResults results = new SettingParser.SettingParseResults();
        results.SettingsFlatList = Collections.emptyList();
        results.SettingSections = Collections.emptyList();
        results.Filters = new ArrayList<>();
        results.Commands = new ArrayMap<>();
        results.Modes = EnumSet.noneOf(CameraModes.class);
        EMPTY = new CameraDefinition(new CameraHardwareInfo.Builder().build(), new ArrayMap<String, String>(), new ArrayMap<GpNetworkType, Set<String>>(), EnumSet.noneOf(CameraCapability.class), ICameraModeMapper.EMPTY, 100000L);
        EMPTY.Settings = results;
    }

    /**
     * A new random UUID per instance, so two definitions built for the same camera still get
     * different GUIDs.
     */
    private final String mCameraGuid;
    private final EnumSet<CameraCapability> mCapabilities;
    private final Map<String, String> mLegacySettingMap;
    private final Map<String, String> mCommandMap;
    private final Map<GpNetworkType,Set<String>> mSupportedCommandMap;

    private final CameraHardwareInfo mCameraInfo;
    private final long mBufferingThreshold;
    private final ICameraModeMapper mCameraModeMapper;

    /**
     * Public and mutable, and never set by the constructor. It stays null until a caller assigns
     * it; only EMPTY gets a value here.
     */
    public SettingParser.SettingParseResults Settings;
    private final boolean mSupportsWifiAsyncStatusUpdates;

    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo, @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType,Set<String>> supportedCommandMap, EnumSet<CameraCapability> capabilities,
                            ICameraModeMapper modeMapper, long bufferingThreshold)
    {
        // Delegates with a null legacy setting map, so getLegacySettingMap returns null for
        // definitions built this way.
        this(cameraInfo, commandMap, supportedCommandMap, capabilities, modeMapper, bufferingThreshold, null);
    }

    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo, @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType,Set<String>> supportedCommandMap, EnumSet<CameraCapability> capabilities,
                            ICameraModeMapper modeMapper, long bufferingThreshold, Map<String, String> legacySettingMap)
    {
        // The GUID is generated before the null check, so a rejected cameraInfo still consumes a
        // UUID before the exception is thrown.
        this.mCameraGuid = UUID.randomUUID().toString();

        if (cameraInfo == null)
        {
            throw new IllegalArgumentException("CameraInfo is a required field, can't be null");
        }

        this.mLegacySettingMap = legacySettingMap;

        this.mCommandMap = commandMap;
        this.mSupportedCommandMap = supportedCommandMap;
        this.mCapabilities = capabilities;

        this.mCameraInfo = cameraInfo;

        this.mBufferingThreshold = bufferingThreshold;
        this.mCameraModeMapper = modeMapper;

        // supportedCommandMap is dereferenced here without a check, so callers must pass a
        // non-null map even though only cameraInfo is validated explicitly.
        final Set<String> wifiCommmands = supportedCommandMap.get(GpNetworkType.WIFI);
        //If camera doesn't support wifi commands, then it will return null
        Log.d("CameraDefinition", "WIFI SUPPORTED COMMANDS: " + wifiCommmands);

        // Both conditions must hold: the SDK's own Wi-Fi command set and the camera's Wi-Fi set
        // must each contain the push-notification command. If the camera lists it but the SDK set
        // does not, the result is false. It is computed once and never updated.
        mSupportsWifiAsyncStatusUpdates = wifiCommmands != null &&
                CommandConfig.getWifiSupportedCommands().contains("GPCAMERA_WIFI_PUSH_NOTIFICATION_ENABLED".toString()) &&
                wifiCommmands.contains("GPCAMERA_WIFI_PUSH_NOTIFICATION_ENABLED".toString());
    }

    public String getCameraGuid(){
        return mCameraGuid;
    }

    /**
     * @return the firmware version
     */
    public String getCameraFirmwareVersion()
    {
        // Never returns null; a missing firmware version becomes an empty string.
        return (mCameraInfo != null && mCameraInfo.getFirmwareVersion() != null) ? mCameraInfo.getFirmwareVersion() : "";
    }


    /**
     * returns the buffer threshold used to determine how much buffer should be downloaded before the video streaming continues
     * @return the threshold value.  Empty bytes is 100000
     */
    public long getBufferingThreshold()
    {
        return mBufferingThreshold;
    }

    public CameraHardwareInfo getCameraInfo()
    {
        return mCameraInfo;
    }

    public EnumSet<CameraCapability> getCapabilities()
    {
        return mCapabilities;
    }

    public Map<String, String> getCommandMap()
    {
        return mCommandMap;
    }

    public ICameraModeMapper getCameraModeMapper()
    {
        return mCameraModeMapper;
    }

    public EnumSet<GpNetworkType> getSupportedRadios()
    {
        EnumSet<GpNetworkType> result = EnumSet.noneOf(GpNetworkType.class);
        for (GpNetworkType t : GpNetworkType.values())
        {
            // A radio counts as supported only when it has at least one command. A type with no
            // entry or an empty set is left out, which relies on getSupportedCommands returning an
            // empty set rather than null.
            if (getSupportedCommands(t).size() > 0) {
                result.add(t);
            }
        }
        return result;
    }

    public Set<String> getSupportedCommands(GpNetworkType type)
    {
        // Falls back to an immutable empty set when the map or the entry for this type is missing,
        // so callers can iterate without null checks but must not add to the result.
        if (mSupportedCommandMap != null)
        {
            Set<String> commands = mSupportedCommandMap.get(type);
            if (commands != null)
            {
                return commands;
            }
        }
        return Collections.emptySet();
    }

    public Map<String, String> getLegacySettingMap()
    {
        return mLegacySettingMap;
    }

    public boolean supportsWifiAsyncStatusUpdates() {
        // The forced path applies only when the configuration flag is set and the model number
        // matches; otherwise the value derived in the constructor is used.
        if (FORCE_ASYNC_HTTP_STATUS_UPDATER && (getCameraInfo().getModelNumber() == CameraModel.HERO_5_STREAKY)) {
            return true;
        } else {
            return mSupportsWifiAsyncStatusUpdates;
        }
    }


    public static class VersionParseResult
    {
        public String modelString;
        public GpVersion gpVersion;
    }

    /**
     * Returns null for null, empty or short input. For example, "A.B.1.2.3" gives modelString
     * "A.B" and version (1, 2, 3), while "A.B.1.2" gives build 0.
     */
    public static VersionParseResult parseCameraVersion(String version)
    {
        if(TextUtils.isEmpty(version))
        {
            return null;
        }

        // The argument is a regular expression, so "[.]" splits on a literal dot.
        String[] nodes = TextUtils.split(version, "[.]");

        // Fewer than four parts gives null, so "A.B.1" is rejected.
        if(nodes == null || nodes.length == 0 || nodes.length <= 3)
        {
            return null;
        }
        else
        {
            VersionParseResult r = new VersionParseResult();
            r.modelString = nodes[0] + "." + nodes[1];

            // A non-numeric server, protocol or build part makes Integer.parseInt throw
            // NumberFormatException, which propagates to the caller instead of producing null.
            int server = Integer.parseInt(nodes[2]);
            int protocol = Integer.parseInt(nodes[3]);

            int build = 0;

            // Only the fifth part is read as the build; any parts after it are ignored.
            if(nodes.length >= 5)
            {
                build = Integer.parseInt(nodes[4]);
            }

            r.gpVersion = new GpVersion(server, protocol, build);
            return r;
        }
    }
}
