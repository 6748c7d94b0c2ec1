/*
 * Turns camera commands packed into Intents into calls on a camera looked up by GUID, handling one
 * request at a time on the IntentService worker thread. Static factory methods build each request
 * with an op code, the camera GUID and op-specific extras, and withResult can attach a
 * ResultReceiver. onHandleIntent finds the camera in CameraCollection, dispatches on the op code
 * to the camera, its control gateway or its setup gateway, and then reports the outcome as a local
 * ACTION_RESULT broadcast and, if a receiver is attached, through that receiver. Early exits for
 * an unknown camera or bad parameters report RESULT_FAIL or RESULT_INVALID_PARAMS through the same
 * two channels before returning.
 */
package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.setting.ChangeSettingCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

/**
 * Allows a standard Android way to send C2 messages to a camera.
 */
public class C2Service extends IntentService {

    public static final String TAG = C2Service.class.getSimpleName();

    /**
     * Action of the local broadcast that reports a request's result code, a copy of the request
     * extras and, on failure, possibly a message; only LocalBroadcastManager listeners in the same
     * process receive it.
     */
    public static final String ACTION_RESULT = "com.torterex.wsdk.action.c2.RESULT";

    public static final String EXTRA_OP_CODE = "op_code";
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_CAMERA_GUID = "camera_guid";
    public static final String EXTRA_OPERATION_NAME_STRING = "command_string";
    public static final String EXTRA_OPERATION_VALUE_INT = "command_value_int";
    public static final String EXTRA_OPERATION_VALUE_BOOL = "command_value_bool";

    public static final String EXTRA_CAMERA_MODE = "mode_enum";
    public static final String EXTRA_CAMERA_MODE_GROUP = "mode_group_enum";

    public static final String RESPONSE_EXTRA_RESULT_CODE = "response_result";
    public static final String RESPONSE_EXTRA_REQUEST_BUNDLE = "response_request_intent";
    public static final String RESPONSE_EXTRA_FAIL_MESSAGE = "response_result_message";

    /**
     * These codes serve both as the broadcast's RESPONSE_EXTRA_RESULT_CODE value and as the result
     * code handed to the ResultReceiver.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_INVALID_PARAMS = 2;
    public static final int RESULT_FAIL = 3;

    /**
     * Op codes are stored under EXTRA_OP_CODE and matched in onHandleIntent; an unknown op code,
     * or a missing one read as -1, matches no case, so result stays FAIL and RESULT_FAIL is
     * reported.
     */
    public static final int OP_CODE_SEND_COMMAND_WITH_INT = 1;
    public static final int OP_CODE_TOGGLE_SHUTTER = 2;
    public static final int OP_CODE_TOGGLE_MODE = 3;
    public static final int OP_CODE_SET_MODE = 4;
    public static final int OP_CODE_SET_MODE_GROUP = 5;
    public static final int OP_CODE_SET_POWER = 6;
    private static final int OP_CODE_LOCATE = 7;

    /**
     * The option's operation name and int value are copied into extras, and onHandleIntent
     * rebuilds a SettingOption from them, so an empty name or a negative value is answered with
     * RESULT_INVALID_PARAMS.
     */
    public static Intent newSetSettingOptionCommand(Context context, String guid, SettingOption option) {
        Intent intent = newIntent(context, OP_CODE_SEND_COMMAND_WITH_INT, guid);
        intent.putExtra(EXTRA_OPERATION_NAME_STRING, option.getOperation());
        intent.putExtra(EXTRA_OPERATION_VALUE_INT, option.getValue());
        return intent;
    }

    public static Intent newToggleShutterCommand(Context context, String guid) {
        return newIntent(context, OP_CODE_TOGGLE_SHUTTER, guid);
    }

    public static Intent newSetModeCommand(Context context, String guid, CameraModes mode) {
        Intent intent =  newIntent(context, OP_CODE_SET_MODE, guid);
        intent.putExtra(EXTRA_CAMERA_MODE, mode);
        return intent;
    }

    public static Intent newSetModeGroupCommand(Context context, String guid, CameraModes.ModeGroup modeGroup) {
        Intent intent = newIntent(context, OP_CODE_SET_MODE_GROUP, guid);
        intent.putExtra(EXTRA_CAMERA_MODE_GROUP, modeGroup);
        return intent;
    }

    /**
     * useSleep is stored under EXTRA_OPERATION_VALUE_BOOL and later passed to sendPower as its
     * inSleep argument.
     */
    public static Intent newSetPowerCommand(Context context, String guid, boolean useSleep) {
        Intent intent = newIntent(context, OP_CODE_SET_POWER, guid);
        intent.putExtra(EXTRA_OPERATION_VALUE_BOOL, useSleep);
        return intent;
    }

    /**
     * Shares EXTRA_OPERATION_VALUE_BOOL with the power command; the two requests are told apart
     * only by their op code.
     */
    public static Intent newSetLocateOn(Context context, String guid, boolean isLocateOn) {
        Intent intent = newIntent(context, OP_CODE_LOCATE, guid);
        intent.putExtra(EXTRA_OPERATION_VALUE_BOOL, isLocateOn);
        return intent;
    }

    /**
     * Every factory goes through here, so each request is addressed explicitly to this service and
     * carries the GUID and op code.
     */
    private static Intent newIntent(Context context, int operation, String guid) {
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, guid);
        intent.putExtra(EXTRA_OP_CODE, operation);
        return intent;
    }

    /**
     * Attaches a ResultReceiver to a command intent. Once the command has been processed, the
     * receiver is sent the result code together with the request extras.
     *
     * @param request the command intent
     * @param callback the receiver to notify
     * @return the same intent
     */
    public static Intent withResult(Intent request, ResultReceiver callback) {
        // Changes and returns the given intent, so it can wrap the result of any factory method
        // before the intent is started.
        request.putExtra(EXTRA_RESULT_RECEIVER, callback);
        return request;
    }


    public C2Service() {
        super("C2 Service");
        // With redelivery on, a request whose handling is cut short by the process being killed is
        // delivered again after restart, so the same command may reach the camera twice.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Carrying the full request extras lets broadcast listeners match a response to the
        // request that caused it.
        Intent response = new Intent(ACTION_RESULT);
        response.putExtra(RESPONSE_EXTRA_REQUEST_BUNDLE, intent.getExtras());

        String cameraGuid = intent.getStringExtra(EXTRA_CAMERA_GUID);
        GoProCamera camera = CameraCollection.getInstance().get(cameraGuid);
        // The facade is built before the null check, but it is only used in the int-command case,
        // which is reached only with a non-null camera.
        CameraFacade cameraFacade = new CameraFacade(this, camera);

        if (camera == null) {
            // A missing GUID is treated as a caller error and throws instead of being reported; a
            // GUID absent from the collection is reported as RESULT_FAIL with a message.
            if (cameraGuid == null) {
                throw new IllegalArgumentException("You need to pass a camera guid to the C2 service");
            }
            response.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_FAIL);
            response.putExtra(RESPONSE_EXTRA_FAIL_MESSAGE, "CameraCollection does not contain a camera with guid: " + cameraGuid);
            // On this early return, and on the RESULT_INVALID_PARAMS returns below, the
            // ResultReceiver is sent the same code as the broadcast.
            broadcastManager.sendBroadcast(response);
            notifyResultReceiver(intent, RESULT_FAIL);
            return;
        }

        GpControlGateway controlGateway = camera.getControlGateway();

        // Starting at FAIL means an unmatched op code, or a setting change skipped because
        // controls are unavailable, ends as RESULT_FAIL.
        CameraCommandResult result = CameraCommandResult.FAIL;

        switch (intent.getIntExtra(EXTRA_OP_CODE, -1)) {
            case OP_CODE_SEND_COMMAND_WITH_INT:

                String command = intent.getStringExtra(EXTRA_OPERATION_NAME_STRING);
                // An empty or missing operation name is reported as RESULT_INVALID_PARAMS without
                // a failure message.
                if (TextUtils.isEmpty(command)) {
                    response.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_INVALID_PARAMS);
                    broadcastManager.sendBroadcast(response);
                    notifyResultReceiver(intent, RESULT_INVALID_PARAMS);
                    return;
                }

                // A missing value extra defaults to -1, so an absent value and a negative one are
                // both rejected the same way.
                int value = intent.getIntExtra(EXTRA_OPERATION_VALUE_INT, -1);
                if (value < 0) {
                    response.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_INVALID_PARAMS);
                    broadcastManager.sendBroadcast(response);
                    notifyResultReceiver(intent, RESULT_INVALID_PARAMS);
                    return;
                }

                if (cameraFacade.isControlsAvailable()) {
                    result = camera.process(new ChangeSettingCommand(new SettingOption(command, value, command)));
                } else {
                    // result stays FAIL here, and this explicit message survives because the
                    // message is filled in from the result further down only when none is set yet.
                    response.putExtra(RESPONSE_EXTRA_FAIL_MESSAGE, "Camera unable to change " +
                            "settings right now. Check CameraFacade#isControlsAvailable before " +
                            "sending command.");
                }

                break;

            case OP_CODE_TOGGLE_SHUTTER:
                // The shutter target is the inverse of the camera's current shutter state, e.g.
                // isShutterOn true sends setShutter(false).
                boolean isShutterToSend = !camera.isShutterOn();
                Log.d(TAG, "Sent shutter: " + (isShutterToSend ? "on" : "off"));
                result = controlGateway.setShutter(isShutterToSend);
                break;

            case OP_CODE_TOGGLE_MODE:
                Log.d(TAG, "Sent mode");
                // The target mode is derived from the camera's current mode through getNextMode.
                result = controlGateway.changeCameraMode(getNextMode(camera.getMode()));
                break;

            case OP_CODE_SET_MODE:
                CameraModes mode = (CameraModes) intent.getSerializableExtra(EXTRA_CAMERA_MODE);
                result = controlGateway.changeCameraMode(mode);
                break;

            case OP_CODE_SET_MODE_GROUP:
                CameraModes.ModeGroup modeGroup = (CameraModes.ModeGroup) intent.getSerializableExtra(EXTRA_CAMERA_MODE_GROUP);
                result = controlGateway.changeCameraModeGroup(modeGroup);
                break;

            case OP_CODE_SET_POWER:
                // Without this check, getBooleanExtra below would quietly fall back to true, which
                // is then passed to sendPower.
                if (!intent.getExtras().containsKey(EXTRA_OPERATION_VALUE_BOOL)) {
                    throw new IllegalArgumentException("Set Power command requires a boolean value extra: " +
                            "EXTRA_OPERATION_VALUE_BOOL");
                }

                boolean inSleep = intent.getBooleanExtra(EXTRA_OPERATION_VALUE_BOOL, true);
                result = controlGateway.sendPower(inSleep);
                Log.d(TAG, "set power - " + inSleep + ", result - " + result.isSuccess());
                break;

            case OP_CODE_LOCATE:
                // A missing locate flag defaults to false.
                boolean isLocateOn = intent.getBooleanExtra(EXTRA_OPERATION_VALUE_BOOL, false);
                result = camera.getSetupGateway().setLocate(isLocateOn);
                break;
        }

        // broadcast the result to local listeners
        int success = result.isSuccess() ? RESULT_OK : RESULT_FAIL;
        // Keeps a message set earlier, such as the controls-unavailable one, and otherwise uses
        // the result's own error message.
        if (!result.isSuccess() && !response.hasExtra(RESPONSE_EXTRA_FAIL_MESSAGE)) {
            response.putExtra(RESPONSE_EXTRA_FAIL_MESSAGE, result.getErrorMessage());
        }
        response.putExtra(RESPONSE_EXTRA_RESULT_CODE, success);


        Log.d(TAG, "command result: " + result.isSuccess());
        broadcastManager.sendBroadcast(response);

        // also notify the ResultReceiver if present
        if (intent.hasExtra(EXTRA_RESULT_RECEIVER)) {
            final Parcelable receiverParcelable = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            // This throw happens after the broadcast has already gone out, so broadcast listeners
            // still see the result.
            if (!(receiverParcelable instanceof ResultReceiver)) {
                throw new IllegalArgumentException("Expecting type " + ResultReceiver.class.getSimpleName() + " for extra: " +
                        "EXTRA_RESULT_RECEIVER");
            }
            ResultReceiver resultReceiver = (ResultReceiver)receiverParcelable;
            // Here the receiver gets the same code as the broadcast, RESULT_OK or RESULT_FAIL,
            // along with the original request extras.
            resultReceiver.send(success, intent.getExtras());
        }
    }

    /**
     * Unlike the final notification in onHandleIntent, a missing or wrongly typed receiver is
     * silently ignored here.
     */
    private static void notifyResultReceiver(Intent intent, int resultCode) {
        Parcelable receiverParcelable = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiverParcelable instanceof ResultReceiver) {
            ((ResultReceiver) receiverParcelable).send(resultCode, intent.getExtras());
        }
    }

    /**
     * Cycles Video to Photo to Burst to TimeLapse; TimeLapse, and any mode not listed, maps back
     * to Video.
     */
    private CameraModes getNextMode(CameraModes mode) {
        switch (mode) {
            case Video: return CameraModes.Photo;
            case Photo: return CameraModes.Burst;
            case Burst: return CameraModes.TimeLapse;
            default: return CameraModes.Video;
        }
    }
}
