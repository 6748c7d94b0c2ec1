/*
 * Static helpers that turn a BLE command outcome into a CameraCommandResult. Each helper first
 * checks the transport-level success flag and, on failure, returns a failed result carrying the
 * BLE error message. Otherwise it reads the payload in one of three ways: it decodes it as a
 * protobuf with a supplied adapter, compares it byte for byte with an expected reply, or decodes a
 * generic response and checks its result code.
 */
package com.torterex.wsdk.domain.camera.operation;

import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandResult;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BlePacket;
import com.torterex.wsdk.domain.camera.network.dto.generic.EnumResultGeneric;
import com.torterex.wsdk.domain.camera.network.dto.generic.ResponseGeneric;
import com.squareup.wire.ProtoAdapter;

import java.io.IOException;

public class CommandUtils {

    private static final String TAG = "CommandUtils";

    /**
     * Optional extra test applied to a decoded response; when given, its return value becomes the
     * success flag of the result instead of plain true.
     */
    public interface ExtraConditional<T> {
        boolean isSuccess(T value);
    }

    public static <U> CameraCommandResult<U> parseResult(BleCommandResult result, ProtoAdapter<U> protoAdapter, @Nullable ExtraConditional<U> extraConditional) {
        if(!result.IsSuccess) {
            Log.e(TAG, "parseResult: BLE command failed: ErrorCode=" + result.ErrorCode + ", ErrorMessage=" + result.ErrorMessage);
            return new CameraCommandResult<>(result.ErrorMessage);
        }
        try {
            // Decoding starts only after the transport reported success; a malformed payload
            // throws IOException, which becomes a failed result below.
            U type = protoAdapter.decode(result.Data.getData());
            return extraConditional != null ?
                new CameraCommandResult<>(extraConditional.isSuccess(type), type) :
                    new CameraCommandResult<>(true, type);
        } catch (IOException e) {
            // Logs a dump of the raw payload bytes so an undecodable reply can be inspected.
            Log.e(TAG, "parseResult: Unable to parse command result: " + e.getLocalizedMessage() + ", result=" + GPByteUtils.dumpBytes(result.Data.getData()));
            return new CameraCommandResult<>("error parsing camera response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends a raw control command and treats it as successful only when the reply equals
     * expectedResponse; any other reply yields a failed result.
     */
    public static CameraCommandResult<Void> sendCameraControlCommand(BleCommandSender bleCommandSender, String commandKey, byte[] commandBytes, byte[] expectedResponse, String commandName) {
        // An empty command is rejected before anything is sent.
        if (GPByteUtils.isEmpty(commandBytes)) {
            String error = "Invalid command: " + commandName;
            Log.w(TAG, "sendCameraControlCommand:" + error);
            return new CameraCommandResult<>(error);
        }
        BleCommandResult bleResult = bleCommandSender.sendControlCommand(commandKey, commandBytes);
        if (!bleResult.IsSuccess) {
            Log.w(TAG, "sendCameraControlCommand:" + bleResult.ErrorMessage);
            return new CameraCommandResult<>(bleResult.ErrorMessage);
        }

        byte[] data = bleResult.Data.getData();
        if (GPByteUtils.bytesEqual(expectedResponse, data)) {
            Log.d(TAG, "Command successful: " + commandName);
            return new CameraCommandResult<>(true);
        }
        // our response is unexpected
        final String error;
        // A reply shorter than two bytes has no status byte to report.
        if (data == null || data.length < 2) {
            error = "Error executing command" + commandName + ": no response received.";
        } else {
            // The second reply byte is reported as the error code; for example, a reply of {0x02,
            // 0x03} against an expected {0x02, 0x00} gives "error code 3". Java bytes are signed,
            // so 0xFF would print as -1.
            error = "Error executing command " + commandName + ": error code " + data[1];
        }
        Log.w(TAG, "sendControlCommand: " + error);
        Log.w(TAG, GPByteUtils.dumpBytes(data));
        return new CameraCommandResult<>(error);


    }

    /**
     * Returns "BLEError: code: message" for a failed BLE result and an empty string when the
     * result succeeded.
     */
    public static String toCameraCommandResultErrorMessage(BleCommandResult bleResult) {
        if (!bleResult.IsSuccess) {
            return "BLEError: " + bleResult.ErrorCode + ": " + bleResult.ErrorMessage;
        }
        return "";
    }

    public static CameraCommandResult<Void> parseBleResultForResponseGeneric(BleCommandResult bleResult, String methodName) {
        Log.d(TAG, "parseBleResultForResponseGeneric:" + bleResult.IsSuccess + ", " + bleResult.ErrorCode);
        if (!bleResult.IsSuccess) {
            Log.w(TAG, "parseBleResultForResponseGeneric: error " + bleResult.ErrorMessage);
            return new CameraCommandResult<>(bleResult.ErrorMessage);
        }
        // A missing payload container becomes a null byte array here rather than a
        // NullPointerException.
        byte[] data = bleResult.Data == null ?
                null : bleResult.Data.getData();
        ResponseGeneric response = null;
        try {
            response = ResponseGeneric.ADAPTER.decode(data);
        } catch (IOException e) {
            Log.e(TAG, "error processing protobuf response", e);
        }
        // A decoding exception leaves response null, and that case ends here with a failed result
        // naming the method.
        if (response == null) {
            Log.e(TAG, "Failed to receive protobuf response");
            return new CameraCommandResult<>("Unable to parse response for " + methodName);
        }
        Log.d(TAG, "parseBleResultForResponseGeneric: response generic result=" + response.toString() + ", " + response.result);
        // Any result code other than RESULT_SUCCESS fails, and the message carries both the
        // numeric value and the enum name.
        if (response.result != EnumResultGeneric.RESULT_SUCCESS) {
            return new CameraCommandResult<>("Command failed: error code " + response.result.getValue() + ": " + response.result.toString());
        }

        return new CameraCommandResult<>(true);
    }

}
