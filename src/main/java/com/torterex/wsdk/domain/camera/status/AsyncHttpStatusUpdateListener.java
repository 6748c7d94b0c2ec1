/*
 * Turns each JSON status body delivered by the async HTTP updater into camera updates. onReceive
 * builds a status-update helper over the mode group, camera time and stream-support holders from
 * the base listener, so those values persist between messages. It then applies power state,
 * statuses and settings in that order, collecting every changed field in one set.
 * parseCameraStatusUpdate supplies the base class's status step by walking the JSON status object
 * key by key.
 */
package com.torterex.wsdk.domain.camera.status;

import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.network.wifi.AsyncHttpStatusUpdater;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Class responsible for updating GoProCamera based upon incoming gp_control status updates
 * received via AsyncHttp request/response notification
 */
class AsyncHttpStatusUpdateListener extends HttpJsonStatusUpdateListener
        implements AsyncHttpStatusUpdater.EventsListener {
    private static final String TAG = AsyncHttpStatusUpdateListener.class.getSimpleName();

    private final ICameraModeMapper mCameraModeMapper;
    private final GoProCamera mCamera;

    AsyncHttpStatusUpdateListener(GoProCamera camera, ICameraModeMapper modeMapper) {
        mCamera = camera;
        mCameraModeMapper = modeMapper;
    }

    @Override
    public void onReceive(String data) {
        Log.d(TAG, data);

        // A fresh helper is made for each message, but it reads and writes the shared atomic
        // holders, so mode-group and time values seen in one message carry into the next.
        final StandardStatusCommand.StatusUpdateHelper helper =
                new StandardStatusCommand.StatusUpdateHelper(mCamera,
                        mCameraModeMapper,
                        mModeGroup,
                        mCameraTime,
                        mSequentialStreamSupported);

        EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);

        // Any failure, including malformed JSON, skips the remaining steps; fields marked as
        // changed before the failure are still reported by the finally block.
        try {
            helper.setAlwaysTrueStatuses(changedFields);
            JSONObject status = new JSONObject(data);
            updateCameraOnState(mCamera, changedFields, status);
            updateCameraStatus(helper, changedFields, status);
            updateCameraSettings(mCamera, changedFields, status);
        } catch(Exception e) {
            Log.e(TAG, "async gpControl status failed, " + e.getMessage());
        } finally {
            if (changedFields.size() > 0) {
                mCamera.notifyObservers(changedFields);
            }
            // Status observers are notified after every message, even when nothing changed or
            // parsing failed.
            mCamera.notifyStatusObservers();
        }
    }

    @Override
    protected void parseCameraStatusUpdate(StandardStatusCommand.StatusUpdateHelper helper,
                                           EnumSet<CameraFields> changedFields,
                                           ArrayMap<String, Number> tempMap,
                                           JSONObject status) {
        final JsonStatusValueParser parser = new JsonStatusValueParser(status);
        // parse moves to the next status key and returns false once all keys are used; for an
        // object with keys "1" and "2" the helper runs twice.
        while (parser.parse()) {
            helper.processCameraStatusUpdate(changedFields, tempMap, parser.getStatusId(), parser);
        }
    }
}
