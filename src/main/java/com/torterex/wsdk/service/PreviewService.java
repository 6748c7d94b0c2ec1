/*
 * Starts or stops live preview on a camera looked up by GUID, handling each request Intent in turn
 * on the IntentService worker thread. The op code decides whether the camera's control gateway
 * gets setPreviewEnabled with true or false, and an attached ResultReceiver then gets RESULT_START
 * or RESULT_STOP with no data. A null intent, an unknown GUID or an unmatched op code ends the
 * request with no callback at all.
 */
package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * <p>
 * Camera preview service; a receiver may listen for results
 * through the provided ResultReceiver{@link android.os.ResultReceiver} callback mechanism.<p/>
 *
 * Usage: Starts and stops the camera preview.
 */
public class PreviewService extends IntentService {

    public static final String TAG = PreviewService.class.getSimpleName();

    public static final String EXTRA_OP_CODE = "extra_op_code";
    public static final String EXTRA_CAMERA_GUID_STRING = "extra_guid";
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_RESPONSE_LTP_START_RESULT = "ltp_start_result";

    public static final int OP_PREVIEW_START = 1;
    public static final int OP_PREVIEW_STOP = 2;
    /**
     * Sent after setPreviewEnabled returns; they carry no outcome data, only which operation was
     * handled.
     */
    public static final int RESULT_START = 5;
    public static final int RESULT_STOP = 6;

    public PreviewService() {
        super("GoPro Preview Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final int opCode = intent.getIntExtra(EXTRA_OP_CODE, -1);
        // A missing receiver extra yields null, which the send calls below check for.
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        final String cameraGuid = intent.getStringExtra(EXTRA_CAMERA_GUID_STRING);
        final GoProCamera camera = CameraCollection.getInstance().get(cameraGuid);
        // A missing or unknown GUID returns silently, so a caller waiting on the receiver is never
        // called back.
        if (camera == null) {
            return;
        }

        switch (opCode) {
            case OP_PREVIEW_START:
                camera.getControlGateway().setPreviewEnabled(camera, true);
                if (receiver != null) {
                    receiver.send(RESULT_START, null);
                }
                break;
            case OP_PREVIEW_STOP:
                camera.getControlGateway().setPreviewEnabled(camera, false);
                if (receiver != null) {
                    receiver.send(RESULT_STOP, null);
                }
                break;
        }
    }
    
} // class
