/*
 * Reports client information to the camera only for a developer-program accessory (the isDpa
 * flag); otherwise both transports return success at once without contacting the camera. Over
 * Wi-Fi it issues a single gpControl command. Over BLE it encodes a protobuf request, sends it as
 * a WSDK command and decodes a generic response whose result code decides success.
 */
package com.torterex.wsdk.domain.camera.operation.internal.analytics;

import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandResult;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.dto.generic.EnumResultGeneric;
import com.torterex.wsdk.domain.camera.network.dto.generic.ResponseGeneric;
import com.torterex.wsdk.domain.camera.network.dto.wsdkCommands.WSDK_EnumCmdId;
import com.torterex.wsdk.domain.camera.network.dto.wsdkCommands.WSDK_RequestSetClientInfo;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.CommandUtils;

/**
 * Set the client information
 */
public class SetClientInfoCommand extends CameraCommandBase<Void> {
    private static final String TAG = "SetClientInfoCommand";

    private final long mTimestamp = System.currentTimeMillis();
    private final byte mEventId;
    private final byte[] mExtraData;
    private final boolean mIsDpa;
    private final String mManufacturer;

    public SetClientInfoCommand(byte eventId, @Nullable byte[] extraData, boolean isDpa, @Nullable String manufacturer) {
        mEventId = eventId;
        // A null extra-data array is replaced with the shared empty array, so the field is never
        // null.
        mExtraData = extraData == null ? GPByteUtils.EMPTY_BYTES : extraData;
        mIsDpa = isDpa;
        mManufacturer = manufacturer;
    }


    @Override
    public String getCommandKey() {
        return "GPCAMERA_ANALYTICS_SET_CLIENT_INFO";
    }

    /**
     * Set the Client Information
     */
    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender gpControlSender) {
        Log.d(TAG, "execute over WIFI");
        if (mIsDpa) {
            return new CameraCommandResult<>(gpControlSender.sendCommand("/command/set_client_info"));
        } else {
            // shortcut logic. For non dpa, etc, we just exit
            return new CameraCommandResult<>(true);
        }
    }

    /**
     * Set the Client Information using BLE
     */
    @Override
    public CameraCommandResult<Void> execute(BleCommandSender bleCommandSender) {
        Log.d(TAG, "execute over BLE");
        if (!mIsDpa) {
            // shortcut logic. If it is not dpa we just guarantee success here.
            return new CameraCommandResult<>(true);
        }

        // The request carries only the DPA flag, which is always true at this point because of the
        // early return above.
        WSDK_RequestSetClientInfo request = new WSDK_RequestSetClientInfo.Builder()
                .developer_prog_accessory(mIsDpa)
                .build();

        // The command id is passed twice from the same enum constant, the second time with 0x80
        // added.
        BleCommandResult setClientInfoResult = bleCommandSender.sendWsdkCommand(
                "SetClientInfo",
                WSDK_EnumCmdId.WSDK_CMD_ID_REQUEST_SET_CLIENT_INFO.getValue(),
                request.encode(),
                WSDK_EnumCmdId.WSDK_CMD_ID_REQUEST_SET_CLIENT_INFO.getValue() + 0x80);

        // Success requires a successful BLE transfer and a decodable ResponseGeneric whose result
        // is RESULT_SUCCESS; a transport or decode failure comes back as a failed result with a
        // message.
        CameraCommandResult<ResponseGeneric> result = CommandUtils.parseResult(setClientInfoResult, ResponseGeneric.ADAPTER, new CommandUtils.ExtraConditional<ResponseGeneric>() {
            @Override
            public boolean isSuccess(ResponseGeneric value) {
                return value.result == EnumResultGeneric.RESULT_SUCCESS;
            }
        });

        // Repackages the outcome as a Void result, keeping only the success flag and error message
        // and dropping the decoded response.
        return new CameraCommandResult<>(result.isSuccess(), null, result.getErrorMessage());
    }
}
