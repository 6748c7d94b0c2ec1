/*
 * Drives a phone onto a camera's Wi-Fi access point and reports progress through
 * ConnectionListener. registerNetworkMonitor registers receivers for scan results and Wi-Fi state,
 * and arms a timeout on a main-thread Handler. It then either connects straight from the current
 * scan list or starts a forced scan every two seconds, with NetworkSearcher choosing the SSID.
 * When the supplicant completes on that SSID, onConnection stops the scans and the timeout, swaps
 * the receivers for a disconnect watcher and reports success. unregisterNetworkMonitor must get
 * the same context to remove every receiver and pending task.
 */
package com.torterex.wsdk.domain.camera.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPCommon;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiReconnectHelper {

    static final String TAG = WifiReconnectHelper.class.getSimpleName();
    
    /**
     * Delay before the timeout runnable reports onConnect(false) if no connection was made.
     */
    private final long mTimeoutMillis;
    /**
     * 120000 ms, that is two minutes.
     */
    private static final long DEFAULT_TIMEOUT = 120000L;
    private static final int DEFAULT_SCAN_INTERVAL_MS = 2000;

    private final CameraWifiManager mWifiManager;
    private final NetworkSearcher mNetworkTester;
    /**
     * Last SSID returned by the searcher; read by every receiver and the timeout, so it is null
     * there until a match is found.
     */
    private String mCameraSsid;

    /**
     * Bound to the main looper, so the scan loop and the timeout run on the main thread, and a
     * single removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ConnectionListener mConnectionListener;
    private Runnable scan;

    /**
     * When true, registerNetworkMonitor skips checking the current scan list and goes straight to
     * scanning.
     */
    private boolean mForceInitialScan = false;
    /**
     * Set once a scan broadcast led to a match or connect request, so later scan broadcasts are
     * ignored; reset on each scanning registration.
     */
    private AtomicBoolean mNetworkScanReceiverFound = new AtomicBoolean(false);
    
    /**
     * onConnect(false, ...) comes from both the timeout and a disconnect broadcast;
     * onConnect(true, ...) comes only from onConnection.
     */
    public interface ConnectionListener {
        void startConnecting(@Nullable String ssid);
        void onConnect(boolean isConnected, String ssid);
        void onAuthFailure(@Nullable String ssid);
    }

    public interface NetworkSearcher {
        /**
         * Returns the SSID to connect to from the scan list, or null or empty when nothing suits.
         */
        @Nullable String findNetwork(@Nullable List<ScanResult> networks);
    }

    public WifiReconnectHelper(Context context, NetworkSearcher networkTester,
                               ConnectionListener connectionListener, long timeoutMillis, boolean forceInitialScan) {
        mTimeoutMillis = timeoutMillis;
        mConnectionListener = connectionListener;
        mWifiManager = new CameraWifiManager(context);
        mNetworkTester = networkTester;
        mForceInitialScan = forceInitialScan;
        // The scan runnable is created once here, so stopScanning can remove exactly this instance
        // from the handler.
        scan = createScanTask(context);
    }

    public WifiReconnectHelper(Context context, String cameraSsid, final ConnectionListener connectionListener) {
        // Uses the two-minute default timeout and an exact SSID match.
        this(context, cameraSsid, connectionListener, DEFAULT_TIMEOUT);
    }

    public WifiReconnectHelper(Context context, String cameraSsid, final ConnectionListener connectionListener, long timeoutMillis) {
        this(context, createDefaultNetworkSearcher(cameraSsid), connectionListener, timeoutMillis);
    }

    public WifiReconnectHelper(Context context, NetworkSearcher networkTester, final ConnectionListener connectionListener, long timeoutMillis) {
        // Every convenience constructor ends here with forceInitialScan true; only the
        // five-argument constructor can turn it off.
        this(context, networkTester, connectionListener, timeoutMillis, true);
    }

    public void registerNetworkMonitor(@NonNull final Context context) {
        registerNetworkMonitor(context, false);
    }

    public void registerNetworkMonitor(@NonNull final Context context, boolean skipWifiScan) {

        Log.d(TAG, "register network monitor: " + getDebugId());

        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateListener, intentFilter);

        if(!skipWifiScan) {
            // Resets the flag so this new round can react to scan results again.
            mNetworkScanReceiverFound.set(false);

            context.registerReceiver(mNetworkScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Fires after mTimeoutMillis unless onConnection or unregisterNetworkMonitor clears
            // the handler first; mCameraSsid may still be null when it reports.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "timeout: " + getDebugId());
                    mConnectionListener.onConnect(false, mCameraSsid);
                }
            }, mTimeoutMillis);

            // Because of the short-circuit, forceInitialScan true never calls handleScanResults
            // here; with false, scanning starts only if the current list yields no match or the
            // connect request fails.
            if (mForceInitialScan || !handleScanResults(context, mWifiManager.getNetworksInRange())) {
                Log.d(TAG, "not in range, start scanning");
                startScanning();
            }
        }
        else
        {
            // no scan requested: only watch for the connection dropping
            context.registerReceiver(mDisconnectedListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Returns true when a matching SSID was found and either the device is already on it, which
     * finishes at once through onConnection, or connectToNetwork accepted the request. It returns
     * false when nothing matched or the request was refused. startConnecting is called whenever a
     * match is found, even if the request then fails.
     */
    private boolean handleScanResults(@NonNull Context context, @Nullable List<android.net.wifi.ScanResult> scanResults) {
        mCameraSsid = mNetworkTester.findNetwork(scanResults);

        if (!TextUtils.isEmpty(mCameraSsid)) {

            if (mConnectionListener != null) {
                mConnectionListener.startConnecting(mCameraSsid);
            }

            Log.d(TAG, "camera is in range, requesting connection: " + mCameraSsid + ": " + getDebugId());

            if (TextUtils.equals(mCameraSsid, mWifiManager.getCurrentSsid())) {
                Log.d(TAG, "already connected from scan receiver, skipping to on connect: " + getDebugId());
                onConnection(context);
            } else if (mWifiManager.connectToNetwork(mCameraSsid)) {
                Log.d(TAG, "requested connection successful: " + getDebugId());

            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private void startScanning() {
        // Posts the scan task to run at once; it then reposts itself every
        // DEFAULT_SCAN_INTERVAL_MS until removed.
        boolean result = mHandler.post(scan);
        Log.d(TAG, "start scanning: " + result);
    }

    private void stopScanning() {
        mHandler.removeCallbacks(scan);
    }

    private BroadcastReceiver mNetworkScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@Nullable Context context, @NonNull Intent intent) {
            Log.d(TAG, "onReceive:" + intent.getAction());

            boolean found = mNetworkScanReceiverFound.get();
            if(found)
            {
                Log.d(TAG, "onReceive: returning... found=" + found);
                return;
            }

            // Rereads the system's current scan list rather than data from the intent; after a
            // match, the state listener waits for the supplicant to finish.
            List<ScanResult> ssids = mWifiManager.getNetworksInRange();
            Log.d(TAG, "ssids in range:" + ssids);

            boolean networkFound = handleScanResults(context, ssids);
            if (networkFound) {
                mNetworkScanReceiverFound.set(true);
            }
        }
    };

    private BroadcastReceiver mWifiStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(@Nullable Context context, @NonNull Intent intent) {

            Log.v(TAG, "WifiStateListener: onReceive: " + intent.getAction());
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A NETWORK_STATE_CHANGED broadcast without EXTRA_WIFI_INFO is ignored.
                WifiInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                if (networkInfo == null) {
                    return;
                }

                if (networkInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    Log.d(TAG, "connected to: " + mWifiManager.getCurrentSsid() + ": " + getDebugId());

                    final String currentSsid = mWifiManager.getCurrentSsid();
                    // Comparing SSIDs keeps a completed connection to some other network from
                    // counting as success.
                    if (TextUtils.equals(mCameraSsid, currentSsid)) {
                        onConnection(context);
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Defaults to -1 when the extra is missing, so that case never matches
                // ERROR_AUTHENTICATING.
                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                    final String currentSsid = mCameraSsid;
                    // No auth failure is reported before a camera SSID has been chosen.
                    if (!TextUtils.isEmpty(currentSsid)) {
                        mConnectionListener.onAuthFailure(currentSsid);
                    }
                }
            }
        }
    };

    /**
     * Registered after a successful connection or in skipWifiScan mode; each DISCONNECTED state
     * reports onConnect(false, mCameraSsid).
     */
    private BroadcastReceiver mDisconnectedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(@Nullable Context context, @NonNull Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (info == null)
                return;

            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                if(mConnectionListener != null){
                    Log.d(TAG, "wifi reconnect listener: received disconnected broadcast");
                    mConnectionListener.onConnect(false, mCameraSsid);
                }
            }
        }
    };

    /**
     * Order matters: scans and the timeout are cancelled and the scan and state receivers removed
     * before reporting, so neither a timeout nor a second COMPLETED broadcast can report again.
     * The disconnect watcher takes their place.
     */
    private void onConnection(@NonNull Context context) {
        Log.d(TAG, "stop scanning: " + getDebugId());
        stopScanning();
        mHandler.removeCallbacksAndMessages(null);
        GPCommon.safeUnregisterReceiver(context, mNetworkScanReceiver);
        GPCommon.safeUnregisterReceiver(context, mWifiStateListener);

        context.registerReceiver(mDisconnectedListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        Log.d(TAG, "connected to camera, exiting ");
        if (mConnectionListener != null) {
            mConnectionListener.onConnect(true, mCameraSsid);
        }
    }

    private Runnable createScanTask(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "got results, but didn't find camera. requesting another scan...");
                // Each pass forces a new scan and relies on mNetworkScanReceiver to examine the
                // results when the system broadcasts them.
                mWifiManager.forceScan();

                // Reposting itself makes an endless two-second loop that ends only through
                // stopScanning or removeCallbacksAndMessages.
                mHandler.postDelayed(this, DEFAULT_SCAN_INTERVAL_MS);
            }
        };
    }

    @NonNull
    private static NetworkSearcher createDefaultNetworkSearcher(@NonNull final String cameraSssid) {
        return new NetworkSearcher() {
            private String mCameraSsid = cameraSssid;

            @Nullable
            @Override
            public String findNetwork(@Nullable List<ScanResult> networks) {
                Log.d(TAG, "Searching for ssid: " + mCameraSsid);


                for (ScanResult network : networks) {
                    Log.d(TAG, "Found: " + network.SSID);
                    if (TextUtils.equals(network.SSID, mCameraSsid)) {
                        Log.d(TAG, "Matches SSID!!!!");
                        return network.SSID;
                    }
                }

                return null;
            }
        };
    }

    /**
     * Removes all three receivers and every pending handler task, including the timeout and the
     * scan loop.
     */
    public void unregisterNetworkMonitor(@NonNull Context context) {
        Log.d(TAG, "unregister network monitor: " + getDebugId());
        GPCommon.safeUnregisterReceiver(context, mNetworkScanReceiver);
        GPCommon.safeUnregisterReceiver(context, mWifiStateListener);
        GPCommon.safeUnregisterReceiver(context, mDisconnectedListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Cuts the default toString down to the part from "@" on, the hex hash code, so log lines from
     * different instances can be told apart.
     */
    private String getDebugId() {
        final String string = toString();
        return string.substring(string.indexOf("@"));
    }
}
