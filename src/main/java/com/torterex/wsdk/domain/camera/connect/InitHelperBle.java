/*
 * Reads the firmware revision through a GATT request, looks up the settings bytes cached under
 * that exact string, decodes them as a Settings protobuf and passes them to CameraDefinitionHelper
 * with a minimal camera info. Each step that can fail is logged and collapses to
 * CameraDefinition.EMPTY rather than throwing, so callers test for EMPTY instead of catching.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleGattReadAndWaitRequest;
import com.torterex.wsdk.domain.camera.network.ble.BleGattResult;
import com.torterex.wsdk.domain.camera.network.dto.settings.Settings;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Builds a camera's definition over BLE: the camera tells its firmware version (the standard
 * Device Information service), and the settings come from those cached for that version when the
 * camera was last connected over Wi-Fi.
 */
class InitHelperBle {
    private static final String TAG = "InitHelperBle";

    /** Bluetooth SIG Device Information service and its Firmware Revision String. */
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final ILabelLookup mLabelLookup;
    private final CameraDefinitionHelper mHelper = new CameraDefinitionHelper();

    InitHelperBle(Context context, ILabelLookup labelLookup) {
        mContext = context;
        mLabelLookup = labelLookup;
    }

    /**
     * @return the definition, or {@link CameraDefinition#EMPTY} when it cannot be built
     */
    CameraDefinition fetchCameraDefinition(BleCommandSender sender) {
        BleGattReadAndWaitRequest request = new BleGattReadAndWaitRequest("ReadFirmwareVersion");
        request.setUUID(DEVICE_INFORMATION_SERVICE, FIRMWARE_REVISION);
        BleGattResult result = sender.getDevice().executeRequestAndWait(request);
        // A failed read and a result whose data is not a byte array are both treated as having no
        // version.
        if (!result.isSuccess() || !(result.getResultData() instanceof byte[])) {
            Log.w(TAG, "fetchCameraDefinition: no firmware version, " + result.getErrorMessage());
            return CameraDefinition.EMPTY;
        }
        // Trimmed so blanks or padding in the characteristic value do not change the cache key;
        // any other difference in the string means a cache miss.
        String firmwareVersion = new String((byte[]) result.getResultData(), Charset.forName("UTF-8")).trim();
        // Null means there is no cache entry for this exact version string.
        byte[] cached = mHelper.getCachedSettingsProto(mContext, firmwareVersion);
        if (cached == null) {
            Log.w(TAG, "fetchCameraDefinition: no settings cached for " + firmwareVersion);
            return CameraDefinition.EMPTY;
        }
        try {
            // Only the version and the Bluetooth address are filled in; every other camera info
            // field keeps its default.
            GsonSettingModels.CameraInfo cameraInfo = new GsonSettingModels.CameraInfo();
            cameraInfo.firmware_version = firmwareVersion;
            cameraInfo.bluetooth_address = sender.getDevice().getBluetoothAddress();
            // Decoding throws IOException on malformed bytes, which is caught below together with
            // a retry request, so a corrupt cache entry also gives EMPTY.
            return mHelper.createCameraDefinition(mContext, Settings.ADAPTER.decode(cached), mLabelLookup, cameraInfo);
        } catch (IOException | CameraDefinitionHelper.NeedsRetryException e) {
            Log.w(TAG, "fetchCameraDefinition: cached settings unusable, " + e);
            return CameraDefinition.EMPTY;
        }
    }
}
