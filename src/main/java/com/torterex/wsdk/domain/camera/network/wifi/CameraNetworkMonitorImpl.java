package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;

import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

/**
 * Tells from the BSSID of the current Wi-Fi network whether the phone is on a camera's own
 * access point.
 */
public class CameraNetworkMonitorImpl implements ICameraNetworkMonitor {

    private final CameraWifiManager mWifiManager;

    public CameraNetworkMonitorImpl(Context context) {
        mWifiManager = new CameraWifiManager(context);
    }

    @Override
    public boolean isCurrentNetworkACamera() {
        return mWifiManager.isConnectedToCamera();
    }

    /**
     * The Wi-Fi level says something about the camera only on the camera's own network.
     */
    @Override
    public boolean shouldMonitorWifiStrength() {
        return isCurrentNetworkACamera();
    }
}
