/*
 * Polls a legacy camera's status page once per call and turns the outcome into camera field
 * updates. A 2xx reply sets the always-true statuses through
 * StandardStatusCommand.StatusUpdateHelper; timeouts grow a streak that can mark the camera off.
 * call() needs setUpdater first, since the updater supplies both the HTTP client and the IP
 * address. Status observers are notified after every call, field observers only when a field was
 * added.
 */
package com.torterex.wsdk.domain.camera.status;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyHttpStatusUpdater;

import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each call polls a legacy camera's status page (camera/se) once. An answer means the camera is
 * on and ready; three timeouts in a row on a camera network turn it off.
 */
class UpdateStatusLegacy implements Callable<Void> {
    private static final String TAG = "UpdateStatusLegacy";

    private static final String STATUS_URL = "http://%s/camera/se";
    private static final int SEQUENTIAL_STATUS_TIMEOUT_LIMIT = 3;

    private final GoProCamera mCamera;
    private final AtomicInteger mSequentialStatusTimeouts = new AtomicInteger(0);
    private final AtomicInteger mModeGroup = new AtomicInteger(-1);
    private final AtomicReference<String> mCameraTime = new AtomicReference<>("");
    private final AtomicInteger mSequentialStreamSupported = new AtomicInteger(0);
    private LegacyHttpStatusUpdater mUpdater;

    UpdateStatusLegacy(@NonNull GoProCamera camera) {
        mCamera = camera;
    }

    public void setUpdater(LegacyHttpStatusUpdater updater) {
        mUpdater = updater;
    }

    @Override
    public Void call() throws Exception {
        EnumSet<CameraFields> updatedArgs = EnumSet.noneOf(CameraFields.class);
        try {
            Pair<byte[], Integer> reply = mUpdater.getIHttpClient().sendGETHttpResponse(
                    String.format(STATUS_URL, mUpdater.getIpAddress()), 5000);
            // Any reply, even a non-2xx one, shows the camera answered, so the streak resets
            // before the status code is checked.
            mSequentialStatusTimeouts.set(0);
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, 404 / 100 = 4 does
            // not.
            if (reply.second / 100 == 2) {
                new StandardStatusCommand.StatusUpdateHelper(mCamera, ICameraModeMapper.EMPTY,
                        mModeGroup, mCameraTime, mSequentialStreamSupported).setAlwaysTrueStatuses(updatedArgs);
            }
        } catch (SocketTimeoutException e) {
            // Example: with the camera on and a camera network current, timeouts one and two only
            // count; the third (3 >= 3) sets power off. Later timeouts keep counting, but
            // isCameraOn is then false, so CameraPower is not added again.
            if (mSequentialStatusTimeouts.incrementAndGet() >= SEQUENTIAL_STATUS_TIMEOUT_LIMIT
                    && mUpdater.isCurrentNetworkACamera() && mCamera.isCameraOn()) {
                mCamera.setCameraOn(false);
                updatedArgs.add(CameraFields.CameraPower);
            }
        } catch (Exception e) {
            Log.v(TAG, "legacy status failed, " + e.getMessage());
        } finally {
            if (updatedArgs.size() > 0) {
                mCamera.notifyObservers(updatedArgs);
            }
            mCamera.notifyStatusObservers();
        }
        return null;
    }
}
