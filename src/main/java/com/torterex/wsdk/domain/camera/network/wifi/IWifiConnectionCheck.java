package com.torterex.wsdk.domain.camera.network.wifi;

/**
 * Checks, off the caller's thread, whether the camera answers over Wi-Fi.
 */
public interface IWifiConnectionCheck {

    void checkWifiConnection(IWifiConnectionCheckCallback callback);

    /**
     * Receives the outcome of one check.
     */
    interface IWifiConnectionCheckCallback {
        void onConnectionCheckResult(boolean isConnected);
    }
}
