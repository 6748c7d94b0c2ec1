/*
 * Sends commands to a camera over BLE GATT and waits for the result. Each call frames bytes into a
 * BlePacket, wraps the packet in a write-then-await-response request, and runs it synchronously
 * through the wrapped Wireless20Device. process hands each ICameraCommand back to this sender
 * through execute(this), so the command chooses which send method to call. Most public send
 * methods fix the service, the write and response characteristics and the feature id. They then
 * pass into sendProtobufCommand, which frames feature and command ids and matches the response on
 * them, or into sendCommand, which sends plain data and uses the legacy packet counter. Send
 * methods report through BleCommandResult codes, while static helpers build setting-command bytes
 * and parse status ids.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.wsdk.domain.camera.network.dto.wsdkCommands.WSDK_EnumFeatureId;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.Locale;
import java.util.UUID;

public class BleCommandSender implements ICameraCommandSender {

    private static final String TAG = BleCommandSender.class.getSimpleName();
    private static final boolean DEBUG_LOG_COMMAND_SENDER = false;

    /**
     * Serves as the status id returned by toStatusId for unparseable keys. It is also passed as
     * the unused ids when a response is not matched on feature and command id.
     */
    private static final int INVALID_STATUS_ID = -1;
    private static final String SETTING_ID_PREFIX = "/setting/";
    /**
     * This field is never null after construction, because the constructor substitutes
     * Wireless20Device.EMPTY for a null argument.
     */
    private final Wireless20Device mWireless20Device;

    public Wireless20Device getDevice() {
        return mWireless20Device;
    }

    public BleCommandSender(@NonNull Wireless20Device wireless20Device) {
        if (wireless20Device == null) {
            mWireless20Device = Wireless20Device.EMPTY;
        } else {
            mWireless20Device = wireless20Device;
        }
    }


    @Override
    public void restartCommandSender() {
    }

    @Override
    public CameraCommandResult process(final ICameraCommand cameraCommand) {
        return cameraCommand.execute(this);
    }

    @Override
    public boolean isCommandSupported(String commandName) {
        // Support is a fixed membership check of the command name against CommandConfig's BLE
        // list, with no device state involved.
        return CommandConfig.getBleSupportedCommands().contains(commandName);
    }

    @Override
    public boolean isCommandAvailable(String commandName) {
        // Availability equals support here and ignores connection state. A supported command can
        // therefore report available while disconnected, and the checkConnected-guarded send paths
        // then return -200.
        return isCommandSupported(commandName);
    }

    @Override
    public void finish() {
    }

    /**
     * Send command to Camera Management Service.
     *
     * @param requestType             Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param commandId               0 - 255
     * @param commandData             Data for the command. May be null.
     * @param responseCommandId       0 - 255;
     */
    public BleCommandResult sendWirelessManagementCommand(final String requestType, final int commandId, @Nullable byte[] commandData, int responseCommandId) {
        // Follows the same path as sendNetworkManagementCommand, but passes feature id 3 instead
        // of 2. Both go through sendCameraManagementCommand, which fixes the service and
        // characteristics.
        return sendCameraManagementCommand(requestType, 3, commandId, commandData, responseCommandId);
    }


    public BleCommandResult sendNetworkManagementCommand(final String requestType, final int commandId, @Nullable byte[] commandData, int responseCommandId) {
        return sendCameraManagementCommand(requestType, 2, commandId, commandData, responseCommandId);
    }

    /**
     * Send command to GoPro Common Protobuf Service.
     *
     * @param requestType       Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param commandId         0 - 255
     * @param commandData       Data for the command. May be null.
     * @param responseCommandId 0 - 255;
     */
    public BleCommandResult sendWsdkCommand(String requestType, final int commandId, @Nullable byte[] commandData, final int responseCommandId) {
        // Writes to the Command characteristic and waits on CommandResponse, the same pair
        // sendControlCommand uses. Here the packet carries the command feature id and commandId,
        // and the response is matched on the feature id and responseCommandId.
        return sendProtobufCommand(requestType, BleConstants.BleServices.GoProCP.getUuid(),
                BleConstants.GoProCpChars.Command.getUuid(),
                BleConstants.GoProCpChars.CommandResponse.getUuid(),
                WSDK_EnumFeatureId.WSDK_FID_COMMAND_HIGH.getValue(),
                commandId,
                commandData, responseCommandId);
    }

    /**
     * Send command to GoPro Common Protobuf Service.
     *
     * @param requestType       Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param commandId         0 - 255
     * @param commandData       Data for the command. May be null.
     * @param responseCommandId 0 - 255;
     */
    public BleCommandResult sendWsdkSettingCommand(String requestType, final int commandId, @Nullable byte[] commandData, final int responseCommandId) {
        // Uses the SetSetting and SetSettingResponse characteristics with the setting feature id.
        // Unlike sendSetSetting, it frames feature and command ids and waits for a response
        // packet.
        return sendProtobufCommand(requestType, BleConstants.BleServices.GoProCP.getUuid(),
                BleConstants.GoProCpChars.SetSetting.getUuid(),
                BleConstants.GoProCpChars.SetSettingResponse.getUuid(),
                WSDK_EnumFeatureId.WSDK_FID_SETTING_HIGH.getValue(),
                commandId,
                commandData, responseCommandId);
    }

    /**
     * Send query command to GoPro Common Protobuf Service.
     *
     * @param requestType       Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param commandId         0 - 255
     * @param commandData       Data for the command. May be null.
     * @param responseCommandId 0 - 255;
     */
    public BleCommandResult sendWsdkQueryCommand(String requestType, final int commandId, @Nullable byte[] commandData, final int responseCommandId) {

        final int featureId = WSDK_EnumFeatureId.WSDK_FID_QUERY_HIGH.getValue();
        return sendProtobufCommand(requestType, BleConstants.BleServices.GoProCP.getUuid(),
                BleConstants.GoProCpChars.QueryRequest.getUuid(),
                BleConstants.GoProCpChars.QueryResponse.getUuid(),
                featureId, commandId,
                commandData, responseCommandId);
    }

    /**
     * Sends commandData as-is, with no feature or command id framed. Because the response is not
     * matched on ids, INVALID_STATUS_ID fills both id slots. A write failure keeps the GATT
     * layer's error code, and a success without a packet becomes -202.
     */
    public BleCommandResult sendWsdkQueryCommand(String requestType, @Nullable final byte[] commandData) {
        BlePacket packet = new BlePacket.Encoder(false).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES)
                .setData(commandData)
                .encode();
        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType(requestType)
                .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                        BleConstants.GoProCpChars.QueryRequest.getUuid(),
                        BleConstants.GoProCpChars.QueryResponse.getUuid())
                .setPacket(packet)
                .setResponseUsesFeatureAndCommandId(false,
                        INVALID_STATUS_ID,
                        INVALID_STATUS_ID)
                .build();
        // Blocks the calling thread until the device reports an outcome for this request.
        BleGattResult bleGattResult = mWireless20Device.executeRequestAndWait(request);
        if (!bleGattResult.isSuccess()) {

            BleCommandResult bleCommandResult = new BleCommandResult.Builder()
                    .setError(bleGattResult.getErrorCode(),
                            "BLE command " + requestType + " failed: " + bleGattResult.getErrorMessage())
                    .build();
            Log.e(TAG, "sendWsdkLegacyQueryCommand: " + bleCommandResult.ErrorMessage);
            return bleCommandResult;
        } else {
            BlePacket returnPacket = (BlePacket) bleGattResult.getResultData();
            if (returnPacket == null) {

                BleCommandResult bleCommandResult = new BleCommandResult.Builder()
                        .setError(-202,
                                "BLE command " + requestType + " returned no results.")
                        .build();
                Log.e(TAG, "sendWsdkLegacyQueryCommand: " + bleCommandResult.ErrorMessage);
                return bleCommandResult;
            }

            return new BleCommandResult.Builder()
                    .setSuccess(returnPacket)
                    .build();
        }
    }

    /**
     * Send command to GoPro Common Command Service.
     *
     * @param requestType   Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param commandData   Data for the command. May be null.
     */
    public BleCommandResult sendControlCommand(String requestType, @Nullable final byte[] commandData) {
        return sendCommand(
                requestType,
                BleConstants.BleServices.GoProCP.getUuid(),
                BleConstants.GoProCpChars.Command.getUuid(),
                BleConstants.GoProCpChars.CommandResponse.getUuid(),
                commandData);
    }

    /**
     * Send command to Camera Management Service.
     *
     * @param requestType             Type used for recording metrics. See {@link BleGattRequest#getRequestType()}
     * @param featureId               See {@link WSDK_EnumFeatureId}.
     * @param commandId               0 - 255
     * @param commandData             Data for the command. May be null.
     * @param responseCommandId       0 - 255;
     */
    BleCommandResult sendCameraManagementCommand(final String requestType, final int featureId, final int commandId, @Nullable byte[] commandData, final int responseCommandId) {
        // Uses the same path as the protobuf methods but targets the camera-management service's
        // Command and CommandResponse characteristics. The caller supplies the feature id.
        return sendProtobufCommand(requestType,
                BleConstants.BleServices.GoProCM.getUuid(),
                BleConstants.GoProCmChars.Command.getUuid(),
                BleConstants.GoProCmChars.CommandResponse.getUuid(),
                featureId,
                commandId,
                commandData,
                responseCommandId);
    }

    private BleCommandResult sendProtobufCommand(String requestType, UUID serviceUuid, UUID commandCharUuid, UUID responseCharUuid,
                                         final int featureId, final int commandId, @Nullable byte[] commandData, final int responseCommandId) {
        // When the device is not connected, returns the -200 result from checkConnected before
        // anything is encoded or written.
        BleCommandResult bleCommandErrorResult = checkConnected(requestType);
        if (bleCommandErrorResult != null) return bleCommandErrorResult;

        // Writing to data characteristic
        BlePacket packet = new BlePacket.Encoder(true).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES)
                .setFeatureId(featureId)
                .setCommandId(commandId)
                .setData(commandData)
                .encode();

        // Responses for any of the protobuf commands use command id but their feature id varies
        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType(requestType)
                .setUUIDs(serviceUuid,
                        commandCharUuid,
                        responseCharUuid)
                .setPacket(packet)
                .setResponseUsesFeatureAndCommandId(true, featureId, responseCommandId)
                .build();

        // Blocks until the device reports an outcome. The expected response ids are featureId and
        // responseCommandId, and responseCommandId may differ from the commandId that was sent.
        BleGattResult bleGattResult = mWireless20Device.executeRequestAndWait(request);
        // On failure, propagates the GATT layer's own error code, with requestType included in the
        // message.
        if (!bleGattResult.isSuccess()) {
            BleCommandResult bleCommandResult = new BleCommandResult.Builder()
                    .setError(bleGattResult.getErrorCode(),
                            "BLE command " + requestType + " failed: " + bleGattResult.getErrorMessage())
                    .build();

            Log.e(TAG, "sendProtobufCommand: " + bleCommandResult.ErrorMessage);
            return bleCommandResult;
        }

        // A successful request can still carry no packet, and that case is reported as -202
        // instead of success.
        BlePacket returnPacket = (BlePacket) bleGattResult.getResultData();
        if (returnPacket == null) {

            BleCommandResult bleCommandResult = new BleCommandResult.Builder()
                    .setError(-202,
                            "BLE command " + requestType + " returned no results.")
                    .build();

            Log.e(TAG, "sendProtobufCommand: " + bleCommandResult.ErrorMessage);
            return bleCommandResult;
        }

        return new BleCommandResult.Builder()
                .setSuccess(returnPacket)
                .build();
    }

    /**
     * Prefixes the request type with "Command." and matches the response with the legacy packet
     * counter instead of feature and command ids, which are passed as 0.
     */
    BleCommandResult sendCommand(String requestType, UUID serviceUuid,
                                 UUID commandCharUuid,
                                 UUID responseCharUuid,
                                 @Nullable byte[] commandData) {
        BleCommandResult bleCommandErrorResult = checkConnected(requestType);
        if (bleCommandErrorResult != null) return bleCommandErrorResult;

        // Writing to data characteristic
        BlePacket packet = new BlePacket.Encoder(false).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES)
                .setData(commandData)
                .encode();

        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType("Command." + requestType)
                .setUUIDs(serviceUuid,
                        commandCharUuid,
                        responseCharUuid)
                .setPacket(packet)
                .setResponseUsesFeatureAndCommandId(false, 0, 0)
                .setResponseUsesLegacyPacketCounter(true)
                .build();
        BleGattResult bleGattResult = mWireless20Device.executeRequestAndWait(request);
        // Unlike sendProtobufCommand, any GATT failure here maps to -202 whatever the GATT error
        // code was; only its message is kept.
        if (!bleGattResult.isSuccess()) {
            BleCommandResult bleCommandResult = new BleCommandResult.Builder()
                    .setError(-202,
                            "BLE response empty for command: " + requestType + ": " + bleGattResult.getErrorMessage())
                    .build();
            Log.e(TAG, "sendCommand: " + bleCommandResult.ErrorMessage);
            return bleCommandResult;
        }
        BlePacket resultPacket = (BlePacket) bleGattResult.getResultData();
        // Both the BlePacket.NULL sentinel and a plain null map to -203. This branch returns
        // without logging.
        if (resultPacket == BlePacket.NULL || resultPacket == null) {

            BleCommandResult bleCommandResult = new BleCommandResult.Builder().setError(-203,
                    "invalid response from command " + requestType).build();
            return bleCommandResult;
        }

        return new BleCommandResult.Builder()
                .setSuccess(resultPacket)
                .build();
    }

    public byte[] createGetStatusQuery(byte msgId) {
        // Builds a fixed two-byte array, the constant 19 followed by the caller's msgId. For
        // example, msgId 5 gives {19, 5}.
        return new byte[] {19, msgId};
    }

    private BleCommandResult checkConnected(String requestType) {
        // Returns null to mean connected. Callers test for null and return any non-null result
        // straight to their own caller.
        if (mWireless20Device == null || !mWireless20Device.isConnected()) {

            final BleCommandResult bleCommandErrorResult = new BleCommandResult.Builder()
                    .setError(-200,
                            "BLE not connected to send command: " + requestType)
                    .build();

            Log.e(TAG, "checkConnected: " + bleCommandErrorResult.ErrorMessage);
            return bleCommandErrorResult;
        }
        return null;
    }

    /**
     * Performs a plain characteristic write with BleConfig's timeout and does not read a response.
     * It returns false both when the device is disconnected and when the write fails.
     */
    public boolean sendSetSetting(byte[] commandBytes) {
        BleCommandResult bleCommandErrorResult = checkConnected("SetSetting");
        if (bleCommandErrorResult != null) return false;

        BleGattWriteCharacteristicRequest request = new BleGattWriteCharacteristicRequest.Builder()
                .setRequestType("SetSetting")
                .setTimeout(BleConfig.getRequestTimeoutMs())
                .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                        BleConstants.GoProCpChars.SetSetting.getUuid())
                .setData(commandBytes)
                .build();
        return mWireless20Device.executeRequestAndWait(request).isSuccess();
    }

    /**
     * Converts strings similar to "/setting/43" to the command bytes and prepends the option.
     */
    public static byte[] getSettingCommandValue(String setting, int option) {
        // Lowercasing with Locale.US lets "/Setting/43" match the prefix. setting must be
        // non-null, because toLowerCase on null throws NullPointerException.
        setting = setting.toLowerCase(Locale.US);
        // Integer.MIN_VALUE stays in place when the prefix is absent or the suffix is not numeric,
        // and it is passed on to the int overload's range check. For example, "/setting/43" yields
        // 43, while "/setting/x" or "mode/1" keep MIN_VALUE.
        int settingId = Integer.MIN_VALUE;
        if (setting.startsWith(SETTING_ID_PREFIX)) {
            try {
                settingId = Integer.parseInt(setting.substring(SETTING_ID_PREFIX.length()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "getSettingCommandValue: invalid settingId: " + setting, e);
            }
        }

        return getSettingCommandValue(settingId, option);
    }

    /**
     * Builds the command bytes for the given setting id and option.
     */
    public static byte[] getSettingCommandValue(int settingId, int option) {

        // An id that fails the one-unsigned-byte check produces null rather than an empty array,
        // so callers must null-check the result before sending.
        if (!GPByteUtils.canFitInOneUnsignedByte(settingId)) {
            Log.e(TAG, "getSettingsCommandValue: invalid settingId: " + settingId);
            return null;
        }

        // Short form: length byte 3, then the setting id, an option size of 1 and the option. For
        // example, settingId 43 and option 2 give {3, 43, 1, 2}.
        if (GPByteUtils.canFitInOneUnsignedByte(option)) {
            byte commandLength = 3;
            byte optionSize = 1;
            byte[] commandValue = new byte[] {
                    commandLength, (byte)settingId, optionSize, (byte)option};
            return commandValue;
        }

        // Option needs more than 1 byte
        byte[] optionBytes = GPByteUtils.intToBytes(option, null);
        if (optionBytes == null) return null;

        byte[] commandValue = new byte[3 + optionBytes.length];
        // Length byte counts the bytes that follow it
        commandValue[0] = (byte)(commandValue.length - 1);
        commandValue[1] = (byte)settingId;
        commandValue[2] = (byte)optionBytes.length;
        System.arraycopy(optionBytes, 0, commandValue, 3, optionBytes.length);

        return commandValue;
    }


    /**
     * Parses the status id from the settingKey and returns whether it equals statusId.
     */
    public static boolean isStatusId(String settingKey, int statusId) {
        // Unparseable keys become INVALID_STATUS_ID, so isStatusId("abc", -1) returns true.
        return statusId == toStatusId(settingKey);
    }

    static int toStatusId(String settingKey) {
        int statusId = INVALID_STATUS_ID;
        // Integer.parseInt(null) throws NumberFormatException, so a null key is logged and also
        // yields -1.
        try {
            statusId = Integer.parseInt(settingKey);
        } catch (NumberFormatException e) {
            Log.w(TAG, "toSettingId(): invalid settingKey: " + settingKey, e);
        }
        return statusId;
    }
}
