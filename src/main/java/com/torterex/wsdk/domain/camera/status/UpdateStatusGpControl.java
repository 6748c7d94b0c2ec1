/*
 * Performs one HTTP status poll for a camera as a Callable: it GETs the status URL filled with the
 * camera's IP, feeds the JSON response through inherited helpers that update on-state, status and
 * settings, and notifies the camera's observers with the changed fields. setUpdater must be called
 * before call, since the HTTP client, the poll-interval setter and the network check all come from
 * that updater. A count of consecutive timeouts, reset by any response, turns the camera off after
 * three in a row when the updater reports a camera network. Status id "60" in a response sets the
 * updater's poll interval instead of being handled as a camera status.
 */
package com.torterex.wsdk.domain.camera.status;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpStatusUpdater;
import com.torterex.wsdk.internal.GpConfiguration;

import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class UpdateStatusGpControl extends HttpJsonStatusUpdateListener implements Callable<Void> {
    private static final String TAG = GpControlHttpStatusUpdater.TAG + "." + UpdateStatusGpControl.class.getSimpleName();

    /**
     * Number of back-to-back timeouts after which the camera is treated as powered off.
     */
    private static final int SEQUENTIAL_STATUS_TIMEOUT_LIMIT = 3;
    private final AtomicInteger mSequentialStatusTimeouts = new AtomicInteger(0);

    private final GoProCamera mCamera;
    private final String mStatusUrl;

    private GpControlHttpStatusUpdater mUpdater;
    private final ICameraModeMapper mCameraModeMapper;
    /**
     * Read once at construction; a positive value replaces the poll interval the camera reports
     * under status "60".
     */
    private final int mPollingIntervalOverrideMs;

    UpdateStatusGpControl(@NonNull GoProCamera camera, @NonNull ICameraModeMapper cameraModeMapper, @NonNull String statusUrl) {
        mCamera = camera;
        mStatusUrl = statusUrl;
        mCameraModeMapper = cameraModeMapper;
        mPollingIntervalOverrideMs = GpConfiguration.getInstance().getWifiStatusUpdaterPollingInterval();
    }

    public void setUpdater(GpControlHttpStatusUpdater updater) {
        mUpdater = updater;
    }

    @Override
    public Void call() throws Exception {
        StandardStatusCommand.StatusUpdateHelper statusUpdateHelper
                = new StandardStatusCommand.StatusUpdateHelper(mCamera, mCameraModeMapper,
                mModeGroup, mCameraTime, mSequentialStreamSupported);

        EnumSet<CameraFields> updatedArgs = EnumSet.noneOf(CameraFields.class);
        try {
            // mStatusUrl is a format string whose placeholder receives the camera IP; Locale.US
            // keeps the formatting independent of the device locale.
            String url = String.format(Locale.US, mStatusUrl, mCamera.getIpAddress());
            // 5000 ms request timeout; the counter is reset as soon as a response arrives, before
            // parsing, so an unparsable body still breaks a timeout streak.
            Pair<byte[], Integer> responsePayload = mUpdater.getIHttpClient().sendGETHttpResponse(url, 5000);
            mSequentialStatusTimeouts.set(0);
            // Always-true fields are added first, so every successful response reports them as
            // updated.
            statusUpdateHelper.setAlwaysTrueStatuses(updatedArgs);
            JSONObject serverResponse = new JSONObject(new String(responsePayload.first));
            updateCameraOnState(mCamera, updatedArgs, serverResponse);
            updateCameraStatus(statusUpdateHelper, updatedArgs, serverResponse);
            updateCameraSettings(mCamera, updatedArgs, serverResponse);

        } catch (SocketTimeoutException e) {
            handleTimeout(mCamera);
        } catch (Exception e) {
            Log.v(TAG, "gpControl status failed, " + e.getMessage());
        } finally {
            // Field observers are notified only when something changed, while status observers are
            // notified after every poll, including failed ones.
            if (updatedArgs.size() > 0) {
                mCamera.notifyObservers(updatedArgs);
            }
            mCamera.notifyStatusObservers();
        }
        return null;
    }

    @Override
    protected void parseCameraStatusUpdate(StandardStatusCommand.StatusUpdateHelper statusUpdateHelper, EnumSet<CameraFields> updatedArgs, @NonNull ArrayMap<String, Number> statusValues, @NonNull JSONObject response) {
        JsonStatusValueParser parser = new JsonStatusValueParser(response);

        while(parser.parse()) {
            if ("60".equals(parser.getStatusId()) && mUpdater != null) {
                // With an override set, it is applied for each "60" entry and the camera's own
                // value is ignored.
                if (mPollingIntervalOverrideMs > 0) {
                    mUpdater.setPollInterval(mPollingIntervalOverrideMs);
                } else {
                    int pollingInterval = parser.getInt(0);
                    mUpdater.setPollInterval(pollingInterval);
                }
            } else {
                // Every other status id goes to the shared status helper along with the
                // accumulated fields and values.
                statusUpdateHelper.processCameraStatusUpdate(updatedArgs, statusValues, parser.getStatusId(), parser);
            }
        }
    }

    private void handleTimeout(GoProCamera camera) {
        int sequentialTimeouts = mSequentialStatusTimeouts.incrementAndGet();
        // Example: the third consecutive timeout raises the count to 3, and with
        // isCurrentNetworkACamera true an on camera is set off and CameraPower observers are
        // notified; later timeouts still pass the check but find the camera already off and notify
        // nobody.
        if (sequentialTimeouts >= SEQUENTIAL_STATUS_TIMEOUT_LIMIT && mUpdater.isCurrentNetworkACamera()) {
            EnumSet<CameraFields> cameraUpdated = EnumSet.noneOf(CameraFields.class);
            if (camera.isCameraOn()) {
                camera.setCameraOn(false);
                cameraUpdated.add(CameraFields.CameraPower);
            }

            if (cameraUpdated.size() > 0) {
                camera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
            }
        }
    }
}
