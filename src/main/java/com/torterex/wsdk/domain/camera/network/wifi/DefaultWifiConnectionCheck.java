/*
 * Tells a caller, through a callback on a background thread, whether the camera answers at its
 * Wi-Fi address. The check asks the camera for its bacpac info on port 80 through a shared
 * single-connection client and counts any non-null answer as connected. tryGetBackPackInfo makes
 * up to a fixed number of attempts, pausing after empty answers and reporting each timeout to a
 * handler.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Checks connectivity to the camera via Wi-Fi on a background thread.
 */
public class DefaultWifiConnectionCheck implements IWifiConnectionCheck {
    private static final String TAG = "DefaultWifiConnectionCheck";

    private final String mIpAddress;
    private final Context mContext;

    /**
     * Upper bound on attempts in tryGetBackPackInfo.
     */
    private static final int BACPAC_CV_MAX_RETRY = 8;
    /**
     * Milliseconds slept after a null answer before the next attempt.
     */
    private static final int BACPAC_CV_RETRY_BACKOFF = 1000;

    public DefaultWifiConnectionCheck(Context context, String ipAddress) {
        mContext = context;
        mIpAddress = ipAddress;
    }

    @Override
    public void checkWifiConnection(final IWifiConnectionCheck.IWifiConnectionCheckCallback callback) {
        // Both the check and the callback run on the executor's thread, not the caller's.
        FutureTask<Void> checkFuture = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                boolean isConnected = checkWifiConnection();
                // check is complete, time to invoke the result callback
                callback.onConnectionCheckResult(isConnected);
                return null;
            }
        });
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(checkFuture);
        // shutdown lets the already submitted task finish and then lets the thread end; each check
        // builds its own executor.
        executorService.shutdown();
    }

    private boolean checkWifiConnection() {
        BackPack bacpack;
        Log.d(TAG, "checkWifiConnection: " + mIpAddress + ", " + 80);
        LegacyCameraCommandSender sender = new LegacyCameraCommandSender(mContext,
                mIpAddress,
                80,
                SingleConnectionHttpClient.Instance);
        try {
            // try to get bacpac info, it will tell us if we have connection
            bacpack = tryGetBackPackInfo(sender, ITimeoutHandler.EMPTY);
        } catch (Throwable t) {
            bacpack = null;
            Log.w(TAG, "checkWifiConnection: error", t);
        }
        // if bacpack info is not null then we have Wi-Fi connectivity
        return bacpack != null;
    }

    @Nullable
    BackPack tryGetBackPackInfo(LegacyCameraCommandSender sender, ITimeoutHandler timeoutHandler)
            throws ApScanResult.CameraUnresponsiveException {
        BackPack backPack = null;
        boolean retry = true;
        int retryCount = 0;
        // retryCount is incremented at every test, so the body runs at most 8 times: after the 8th
        // pass retryCount is 8 and the test fails.
        while (retry && retryCount++ < BACPAC_CV_MAX_RETRY) {
            try {
                backPack = sender.getBackPackInfo();
                if (backPack != null) {
                    retry = false;
                    Log.d(TAG, "model number bacpac/cv: " + backPack.getModel());
                } else {
                    com.torterex.common.Log.d(TAG, "bacpac/cv null");
                    // Only empty answers pause; a timeout goes straight to the next attempt.
                    Thread.sleep(BACPAC_CV_RETRY_BACKOFF);
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Log.d(TAG, "bacpac/cv timeout, retry power wol");
                timeoutHandler.onTimeout();
                retry = retryCount < BACPAC_CV_MAX_RETRY;

                // out of retries without determining the camera model
                if (retryCount >= BACPAC_CV_MAX_RETRY) {
                    throw new ApScanResult.CameraUnresponsiveException("Camera unresponsive, couldn't determine "
                            + "camera model: repeated timeouts trying to get bacpac/cv");
                }
            } catch (InterruptedException e) {
                // interrupted: retry
            }
        }

        // Null when every attempt answered null.
        return backPack;
    }

    /**
     * Handler that gets notified of timeouts trying to get bacpac info.
     */
    interface ITimeoutHandler {
        void onTimeout();

        /**
         * Used by checkWifiConnection, which takes no action on timeouts.
         */
        public static ITimeoutHandler EMPTY = new ITimeoutHandler() {
            @Override
            public void onTimeout() {
                // no op
            }
        };
    }
}
