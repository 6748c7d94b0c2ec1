/*
 * Tells the camera that pairing has finished, sending a success flag and the phone's device name
 * over BLE or HTTP. The BLE path cuts the name to at most 13 characters and builds an encoded
 * pairing-finish request. It sends the request as a wireless-management command that expects a
 * matching response id, then parses the reply with the generic response parser. The HTTP path
 * URL-encodes the full name into a query string. Both paths use the success flag fixed at
 * construction, and the BLE path tags its send and its parsing with getCommandKey.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import android.support.annotation.NonNull;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandResult;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.dto.wirelessManagement.EnumPairingFinishState;
import com.torterex.wsdk.domain.camera.network.dto.wirelessManagement.EnumWirelessManagementCommand;
import com.torterex.wsdk.domain.camera.network.dto.wirelessManagement.RequestPairingFinish;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.CommandUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PairingCompleteCommand extends CameraCommandBase<Void>
{
    private static final String TAG = PairingCompleteCommand.class.getSimpleName();
    private static final String GPCONTROL = "/command/wireless/pair/complete";
    private static final int BLE_COMMAND_ID =
            EnumWirelessManagementCommand.PAIRING_FINISH.getValue();
    private static final int BLE_COMMAND_RSP_ID =
            EnumWirelessManagementCommand.PAIRING_FINISH_RSP.getValue();

    private final boolean mSuccess;
    private final String mDeviceName;

    /**
     * Only the BLE path truncates. A 20-character name goes over BLE as its first 13 characters,
     * while HTTP sends all 20.
     */
    private static final int BLE_MAXIMUM_DEVICE_NAME_LENGTH = 13;

    public PairingCompleteCommand(boolean success, @NonNull String deviceName)
    {
        mSuccess = success;
        mDeviceName = deviceName;
    }

    @Override
    public CameraCommandResult<Void> execute(BleCommandSender bleCommandSender)
    {
        String deviceName = mDeviceName;
        // A null name is accepted on this path despite @NonNull and is sent as an empty string.
        if (deviceName == null)
        {
            deviceName = "";
        }
        else
        {
            if (deviceName.length() > BLE_MAXIMUM_DEVICE_NAME_LENGTH)
            {
                deviceName = deviceName.substring(0, BLE_MAXIMUM_DEVICE_NAME_LENGTH);
                Log.w(TAG, "PairingCompleteCommand: truncating name to '" + deviceName + "'");
            }
        }

        RequestPairingFinish payload = new RequestPairingFinish.Builder()
                .result(mSuccess ? EnumPairingFinishState.SUCCESS : EnumPairingFinishState.FAILED)
                .phoneName(deviceName)
                .build();
        byte[] data = payload.encode();

        BleCommandResult result = bleCommandSender.sendWirelessManagementCommand(getCommandKey(), BLE_COMMAND_ID, data,
                BLE_COMMAND_RSP_ID);
        // On a transport failure this returns early with the sender's error message. The response
        // is not parsed and the reply bytes are not logged.
        if (!result.IsSuccess)
        {
            return new CameraCommandResult<>(false, null,
                    CommandUtils.toCameraCommandResultErrorMessage(result));
        }

        // The send succeeded at the transport level, but the camera's reply can still report
        // failure. The returned result comes from parsing that reply.
        CameraCommandResult<Void> cameraResult = CommandUtils.parseBleResultForResponseGeneric(result,
                getCommandKey());

        Log.d(TAG, "success = " + cameraResult.isSuccess() + ", errorMessage=" + cameraResult.getErrorMessage());
        Log.d(TAG, "Response: " + GPByteUtils.dumpBytes(result.Data.getData()));

        return cameraResult;
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender gpControlHttpCommandSender)
    {
        String encodedDeviceName = mDeviceName;
        try
        {
            // UTF-8 is a charset every Java runtime must support, so the catch branch is in
            // practice not taken. If it were, the raw name would be sent unencoded.
            encodedDeviceName = URLEncoder.encode(mDeviceName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "ERROR: unable to url encode deviceName with UTF-8", e);
        }

        // For example, success true with the name "My Phone" produces the query
        // "?success=1&deviceName=My+Phone", because URLEncoder turns spaces into '+'.
        int success = (mSuccess ? 1 : 0);
        return new CameraCommandResult<>(gpControlHttpCommandSender.sendCommand(
                GPCONTROL + "?success=" + success + "&deviceName=" + encodedDeviceName));
    }

    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_WIRELESS_PAIRING_COMPLETE";
    }
}
