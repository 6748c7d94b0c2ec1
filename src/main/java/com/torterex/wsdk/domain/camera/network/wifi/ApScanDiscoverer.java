/*
 * Discovers camera Wi-Fi access points by repeatedly forcing a Wi-Fi scan and filtering each
 * scan-results broadcast. startDiscovery turns Wi-Fi on, ends any earlier session, registers a
 * receiver for scan results and starts a main-thread loop that requests a scan every two seconds.
 * Each broadcast rebuilds the list of in-range networks whose BSSID CameraWifiManager treats as a
 * camera, and hands that list to the listener. stopDiscovery ends the loop and unregisters the
 * receiver.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically scans for camera access points and reports them to a discovery listener.
 */
public class ApScanDiscoverer implements IDeviceDiscoverer<ApScanResult> {
    public static final String TAG = "ApScanDiscoverer";

    private final Context mContext;
    private final CameraWifiManager mWifiManager;
    private ApReceiver mReceiver;
    /**
     * Bound to the main looper, so the scan loop always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GpCameraDiscoverer mCameraDiscoverer;

    Runnable scan = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "requesting wifi scan...");
            mWifiManager.forceScan();
            // Reposting itself makes this a two-second loop that only ends when stopDiscovery
            // removes the callback.
            mHandler.postDelayed(this, 2000);
        }
    };

    public ApScanDiscoverer(Context c, GpCameraDiscoverer cameraDiscoverer) {
        mContext = c.getApplicationContext();
        mWifiManager = new CameraWifiManager(c);
        mCameraDiscoverer = cameraDiscoverer;
    }

    @Override
    public void startDiscovery(IDiscoveryListener<ApScanResult> listener) {
        mWifiManager.setWifiEnabled(true);
        // Runs while mReceiver still points at any earlier receiver, so that receiver is
        // unregistered and its scan loop stopped before the field is replaced.
        stopDiscovery();
        mReceiver = new ApReceiver(listener);
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mHandler.post(scan);
    }

    @Override
    public void stopDiscovery() {
        mHandler.removeCallbacks(scan);
        if (mReceiver != null)
            GPCommon.safeUnregisterReceiver(mContext, mReceiver);
    }

    private class ApReceiver extends BroadcastReceiver {
        private final IDiscoveryListener<ApScanResult> mListener;

        public ApReceiver(IDiscoveryListener<ApScanResult> l) {
            mListener = l;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilt on every broadcast, so the listener gets the full current set rather than
            // changes, and an empty list when no camera is in range.
            List<ApScanResult> apRecords = new ArrayList<>();
            for(ScanResult result : mWifiManager.getNetworksInRange()) {
                if(CameraWifiManager.isCameraNetwork(result.BSSID))
                    apRecords.add(toScanRecord(result));
            }
            // Reports the shared camera discoverer as the source, not this object.
            mListener.onDiscoveredRecordsChanged(mCameraDiscoverer, apRecords);
        }

        private ApScanResult toScanRecord(ScanResult r) {
            return new ApScanResult.Builder(mContext)
                    .setMacAddress(r.BSSID)
                    .setSsid(r.SSID)
                    .setRssi(r.level)
                    .build();
        }
    }
}
