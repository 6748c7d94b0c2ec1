/*
 * Watches the system Wi-Fi network-state broadcast while started, and when the device drops off
 * Wi-Fi it makes one attempt to reconnect to the configured SSID. A disconnect event stops the
 * watcher and arms WifiReconnectHelper. The helper's connect result runs the injected connection
 * check, whose callback either restarts the watcher or gives up. The final outcome goes out as a
 * local broadcast with a connected flag and the SSID; listeners register for it with
 * createIntentFilterForResult and decode it with unpackBroadcast.
 */
package com.torterex.wsdk.domain.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.WifiReconnectHelper;
import com.torterex.wsdk.domain.camera.network.wifi.IWifiConnectionCheck;

import java.util.List;

/**
 * Wifi disconnection listener
 */
public class WifiDisconnectionListener implements IDisconnectionMonitor, IWifiConnectionCheck.IWifiConnectionCheckCallback {
    private static final String EXTRA_CONNECTED_BOOLEAN = "is_connected";
    private static final String EXTRA_WIFI_SSID = "wifi_ssid";

    public static final String TAG = WifiDisconnectionListener.class.getSimpleName();
    private static final String ACTION = WifiDisconnectionListener.class.getName() + "_DISCONNECTED";

    private final Context mContext;
    private final WifiReconnectHelper mWifiReconnectHelper;
    private final LocalBroadcastManager mBroadcaster;
    private final CameraWifiManager mWifi;
    private final String mSsid;
    private final IWifiConnectionCheck mWifiConnectionCheck;

    /**
     * True between start and stop; stop uses it so the system receiver is unregistered only after
     * start has registered it.
     */
    private boolean mStarted = false;

    public WifiDisconnectionListener(Context context, String ssid, @NonNull IWifiConnectionCheck wifiConnectionCheck) {

        mContext = context.getApplicationContext();
        // mContext must already be assigned here because getWifiHelper passes it to the helper.
        mWifiReconnectHelper = getWifiHelper();
        mWifi = new CameraWifiManager(mContext);
        mSsid = ssid;

        mBroadcaster = LocalBroadcastManager.getInstance(mContext);

        mWifiConnectionCheck = wifiConnectionCheck;
    }

    @Override
    public void start() {
        Log.d(TAG, "disconnect listener: start");
        mStarted = true;
        // The receiver is registered on the real Context rather than the LocalBroadcastManager
        // because NETWORK_STATE_CHANGED_ACTION is a system broadcast.
        mContext.registerReceiver(mWifiStateListener,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void stop() {
        Log.d(TAG, "disconnect listener: stop");
        if (mStarted) {
            GPCommon.safeUnregisterReceiver(mContext, mWifiStateListener);
        }
        // The reconnect monitor is unregistered on every stop, whether or not start was called.
        mWifiReconnectHelper.unregisterNetworkMonitor(mContext);
        mStarted = false;
    }

    @Override
    public void reconnect() {
        Log.d(TAG, "disconnect listener: reconnect (followed by call to #stop, then registers)");
        // Stopping first detaches the state receiver, so further disconnect events during the
        // attempt do not start another reconnect. Only onCameraConnected registers the receiver
        // again.
        stop();
        mWifiReconnectHelper.registerNetworkMonitor(mContext);
    }

    @Override
    public void disconnect() {
        mWifi.disconnect();
    }

    @Override
    public IntentFilter createIntentFilterForResult() {
        return new IntentFilter(ACTION);
    }

    /**
     * unwrap broadcast intent
     * @param broadcast the broadcast received from {@link IntentFilter} created by {@link #createIntentFilterForResult()}
     *                  registered with {@link LocalBroadcastManager}
     * @return GoPro network status
     */
    @Override
    public GpNetworkInfo unpackBroadcast(Intent broadcast) {
        // Missing extras decode as not connected with a null SSID.
        return new GpNetworkInfo(GpNetworkType.WIFI,
                broadcast.getBooleanExtra(EXTRA_CONNECTED_BOOLEAN, false),
                broadcast.getStringExtra(EXTRA_WIFI_SSID));
    }

    private WifiReconnectHelper getWifiHelper() {
        return new WifiReconnectHelper(
                mContext,
                new WifiReconnectHelper.NetworkSearcher() {
                    @Override
                    public String findNetwork(List<ScanResult> networks) {
                        Log.d(TAG, "Missile Lock: attempting reconnect to network: " + mSsid);
                        // Only the configured SSID can be chosen. It must be non-empty, reported
                        // as existing by mWifi.doesNetworkExist, and present in the scan results;
                        // otherwise null is returned.
                        if (!TextUtils.isEmpty(mSsid) && mWifi.doesNetworkExist(mSsid)) {
                            for (ScanResult sr : networks) {
                                if (sr.SSID.equals(mSsid)) {
                                    Log.d(TAG, "Missile Lock - in range: " + sr.SSID);
                                    return sr.SSID;
                                }
                            }
                        }
                        return null;
                    }
                },
                new WifiReconnectHelper.ConnectionListener() {
                    @Override
                    public void startConnecting(String ssid) {
                        // don't care
                    }

                    @Override
                    public void onConnect(boolean success, String ssid) {
                        // The monitor is dropped on every result, so each disconnect gets a single
                        // reconnect attempt. A successful connect is still verified by the
                        // connection check, which reports back through onConnectionCheckResult. A
                        // failed connect is final.
                        mWifiReconnectHelper.unregisterNetworkMonitor(mContext);
                        if (success) {
                            mWifiConnectionCheck.checkWifiConnection(WifiDisconnectionListener.this);
                        } else {
                            onCameraDisconnected();
                        }
                    }

                    @Override
                    public void onAuthFailure(String ssid) {
                        Log.d(TAG, "got auth failure for: " + ssid);
                    }
                },
                20 * DateUtils.SECOND_IN_MILLIS,
                true);
    }

    private BroadcastReceiver mWifiStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                return;
            }

            // Only the DISCONNECTED state triggers a reaction; other state changes are ignored.
            // The scanning broadcast carries the SSID so local listeners know which network is
            // being searched for.
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
            {
                Log.d(TAG, "disconnect listener: received disconnect event, try to reconnect once");
                Intent scanning = new Intent("gopro.intent.action.SCANNING_WIFI_NETWORK");
                scanning.putExtra(EXTRA_WIFI_SSID, mSsid);
                mBroadcaster.sendBroadcast(scanning);

                reconnect();
            }
        }
    };

    private void onCameraDisconnected() {
        Log.d(TAG, "Disconnected for realz, no reconnect");
        // Sends the result broadcast with the connected flag set to false. Nothing registers the
        // receiver again here, so monitoring ends until start is called again.
        mBroadcaster.sendBroadcast(createBroadcast(false, mSsid));
    }

    private void onCameraConnected(String ssid) {
        Log.d(TAG, "Missile Lock reconnect to " + ssid + " successful, reregistering disconnect receiver");
        mBroadcaster.sendBroadcast(createBroadcast(true, mSsid));
        // Registering the state receiver again resumes monitoring, so a later drop starts a new
        // reconnect cycle.
        start();
    }

    private Intent createBroadcast(boolean isConnected, String ssid) {
        final Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_CONNECTED_BOOLEAN, isConnected);
        intent.putExtra(EXTRA_WIFI_SSID, ssid);
        return intent;
    }

    @Override
    public void onConnectionCheckResult(boolean isConnected) {
        if (isConnected) {
            onCameraConnected(mSsid);
        } else {
            onCameraDisconnected();
        }
    }
}
