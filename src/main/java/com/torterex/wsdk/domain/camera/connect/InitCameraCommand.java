/*
 * Init command that fetches a camera definition over whichever sender runs it: a GP control HTTP
 * sender, a legacy sender or a BLE sender, each with its own helper built in the constructor. A
 * successful fetch is wrapped in a successful result; a failed one returns a shared failure result
 * that holds CameraDefinition.EMPTY. HTTP and BLE definitions then get overrides: for two specific
 * model strings with firmware major version 3 or higher, one command is added to the Wi-Fi
 * supported set when it is missing.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.InitHelperLegacy;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.util.Set;

public class InitCameraCommand extends CameraCommandBase<CameraDefinition> {
    public static final String TAG = InitCameraCommand.class.getSimpleName();
    /**
     * One shared failure instance, returned by every execute overload on failure.
     */
    private static final CameraCommandResult<CameraDefinition> FAIL =
            new CameraCommandResult<>(false, CameraDefinition.EMPTY);

    private final InitHelperGpControl mInitHelperGpControl;
    private final InitHelperLegacy mInitHelperLegacy;
    private final InitHelperBle mInitHelperBle;
    private final Context mContext;

    public InitCameraCommand(Context context, ILabelLookup cameraSettingLabelLookup) {
        mContext = context;
        mInitHelperGpControl = new InitHelperGpControl(mContext, cameraSettingLabelLookup);
        mInitHelperLegacy = new InitHelperLegacy(mContext);
        mInitHelperBle = new InitHelperBle(mContext, cameraSettingLabelLookup);
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(GpControlHttpCommandSender commandSender) {
        Log.d(TAG, "fetching camera definition...");
        CameraDefinition cameraDefinition = mInitHelperGpControl.fetchCameraDefinition(commandSender);
        Log.d(TAG, "fetch camera definition success: " + (cameraDefinition != null));

        // The HTTP and legacy helpers signal failure with null; the BLE helper signals it with the
        // EMPTY instance.
        if (cameraDefinition == null) {
            return FAIL;
        } else {
            updateCameraDefinitionWithOverrides(cameraDefinition);
            return new CameraCommandResult<>(true, cameraDefinition);
        }
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(LegacyCameraCommandSender commandSender) {
        CameraDefinition cameraDefinition = mInitHelperLegacy.fetchCameraDefinition(commandSender);
        Log.d(TAG, "fetch camera definition: " + (cameraDefinition != null));

        // Legacy definitions are returned without any overrides.
        return cameraDefinition == null ? FAIL : new CameraCommandResult<>(true, cameraDefinition);
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(BleCommandSender commandSender) {
        CameraDefinition cameraDefinition = mInitHelperBle.fetchCameraDefinition(commandSender);
        // A reference comparison, so only the EMPTY instance itself counts as a failure.
        if (CameraDefinition.EMPTY == cameraDefinition) {
            return FAIL;
        } else {
            updateCameraDefinitionWithOverrides(cameraDefinition);
            return new CameraCommandResult<>(true, cameraDefinition);
        }
    }

    private void updateCameraDefinitionWithOverrides(CameraDefinition cameraDefinition) {
        Pair<String, GpVersion> cameraModelStringAndVersion = getCameraModelStringAndVersion(cameraDefinition);
        String cameraString = cameraModelStringAndVersion.first;
        GpVersion cameraVersion = cameraModelStringAndVersion.second;
        Log.d(TAG, "updateCameraDefinitionWithOverrides camera is " + cameraString + "/" + cameraVersion);

        // An exact string match; the version's major number is checked separately in
        // updateHawaiiCameraDefinition.
        if (TextUtils.equals(cameraString, "HD4.02") ||
                TextUtils.equals(cameraString, "HD4.01")) {
            updateHawaiiCameraDefinition(cameraString, cameraVersion, cameraDefinition);
        }

    }

    /**
     * A firmware version that cannot be parsed yields an empty model string and version 0.0.0.
     * That matches neither model string, so no override applies.
     */
    private Pair<String, GpVersion> getCameraModelStringAndVersion(CameraDefinition cameraDefinition) {
        CameraDefinition.VersionParseResult versionParseResult =
                CameraDefinition.parseCameraVersion(cameraDefinition.getCameraFirmwareVersion());

        return versionParseResult != null ?
                new Pair<>(versionParseResult.modelString, versionParseResult.gpVersion) :
                new Pair<>("", new GpVersion(0, 0, 0));
    }

    private void updateHawaiiCameraDefinition(String cameraString, GpVersion cameraVersion, CameraDefinition cameraDefinition) {
        final int majorVersion = cameraVersion.getMajorVersion();
        // Example: major version 3 or higher adds the command when it is missing; major version 2
        // only logs and leaves the definition unchanged.
        if (majorVersion >= 3) {
            Set<String> supportedCommands = cameraDefinition.getSupportedCommands(GpNetworkType.WIFI);
            // The add goes straight into the set the definition returns. The contains check only
            // decides which message is logged, since a Set ignores a duplicate add.
            if (!supportedCommands.contains("GPCAMERA_HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT")) {
                Log.d(TAG, "updateHawaiiCameraDefinition: adding HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT command support for Hawaii P4");
                supportedCommands.add("GPCAMERA_HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT");
            } else {
                Log.d(TAG, "updateHawaiiCameraDefinition: HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT already supported");
            }
        } else {
            Log.d(TAG, "updateHawaiiCameraDefinition: Not updating camera  definition for Hawaii " + cameraVersion);
        }
    }

    @Override
    public String getCommandKey() {
        // A fixed key reported for this command.
        return "LOCAL_INIT_CAMERA";
    }

}
