/*
 * Chooses and builds the status updater for a camera reached over Wi-Fi, using the connection
 * details fixed at construction. Every call hands the same context, network id, monitors,
 * connected flag and the shared SingleConnectionHttpClient.Instance to whichever updater it
 * builds. Updaters made for different definitions therefore differ only in type.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;

import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.IStatusUpdaterFactory;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

/**
 * Picks the Wi-Fi status updater a camera's definition calls for: legacy polling for cameras
 * defined by the legacy setting files, pushed (async) status where the camera offers it, else
 * gpControl polling.
 */
public class WifiStatusUpdaterFactory implements IStatusUpdaterFactory {

    private final Context mContext;
    private final String mSsid;
    private final String mIpAddress;
    private final IDisconnectionMonitor mDisconnectionMonitor;
    private final ICameraNetworkMonitor mCameraNetworkDetector;
    private final boolean mConnected;

    public WifiStatusUpdaterFactory(Context context, String ssid, String ipAddress,
                                    IDisconnectionMonitor disconnectionMonitor,
                                    ICameraNetworkMonitor cameraNetworkDetector, boolean connected) {
        mContext = context;
        mSsid = ssid;
        mIpAddress = ipAddress;
        mDisconnectionMonitor = disconnectionMonitor;
        mCameraNetworkDetector = cameraNetworkDetector;
        mConnected = connected;
    }

    @Override
    public IStatusUpdater createStatusUpdater(CameraDefinition cameraDefinition) {
        // A null SSID becomes the empty string, so no updater is handed a null network id.
        String networkId = mSsid == null ? "" : mSsid;
        // The checks run in this order, so a definition with a legacy setting map gets the legacy
        // updater even if it also reports async support; reordering the branches changes which
        // updater such cameras get.
        if (cameraDefinition.getLegacySettingMap() != null) {
            return new LegacyHttpStatusUpdater(mContext, networkId, mIpAddress, mDisconnectionMonitor,
                    mCameraNetworkDetector, SingleConnectionHttpClient.Instance, mConnected);
        } else if (cameraDefinition.supportsWifiAsyncStatusUpdates()) {
            return new AsyncHttpStatusUpdater(mContext, networkId, mIpAddress, mDisconnectionMonitor,
                    mCameraNetworkDetector, SingleConnectionHttpClient.Instance, mConnected);
        }
        // This is the fallback for definitions that match neither check, and unlike the other two
        // updaters it is not given the IP address.
        return new GpControlHttpStatusUpdater(mContext, networkId, mDisconnectionMonitor,
                mCameraNetworkDetector, SingleConnectionHttpClient.Instance, mConnected);
    }
}
