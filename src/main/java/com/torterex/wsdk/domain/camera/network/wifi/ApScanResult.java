/*
 * Stands for one camera access point and turns it into a Wi-Fi connection. connect() may first
 * join the network by polling the current SSID. It then probes the gpControl status URL and, if
 * that fails, asks the legacy BacPac for the model. The chosen sender and a
 * WifiStatusUpdaterFactory come back in a ConnectionResult keyed by GpNetworkType.WIFI.
 * cancelConnection() sets a volatile flag that the join loop and the step after probing read, so a
 * cancel from another thread ends the attempt as ERROR_CANCELLED. Instances come only from the
 * Builder, because the constructor is private.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.WifiDisconnectionListener;
import com.torterex.wsdk.domain.camera.connect.model.ConnectionResult;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.status.IStatusUpdaterFactory;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.EnumMap;
import java.util.Map;

/**
 * A camera's access point, from a Wi-Fi scan or the current network. Connecting joins that
 * network (unless already on it), then finds which protocol the camera speaks: gpControl on port
 * 8080, else the legacy BacPac protocol on port 80.
 */
public class ApScanResult implements IConnectable {
    private static final String TAG = "ApScanResult";

    /**
     * These statuses reach the listener in order: CONNECTING first, then CONNECTED on success or
     * DISCONNECTED from fail().
     */
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_DISCONNECTED = 3;
    /** Failure statuses of {@link ConnectionResult}. */
    private static final int ERROR_JOIN_NETWORK = -1;
    private static final int ERROR_CAMERA_UNRESPONSIVE = -2;
    private static final int ERROR_CANCELLED = -3;

    private static final String GPCONTROL_PROBE_URL = "http://%s:8080/gp/gpControl/status";
    private static final int LEGACY_PORT = 80;
    private static final int PROBE_TIMEOUT_MS = 5000;
    /**
     * With 20000 ms and 500 ms polls, joinNetwork checks the SSID at most 40 times before it gives
     * up.
     */
    private static final int JOIN_TIMEOUT_MS = 20000;
    private static final int JOIN_POLL_MS = 500;

    private final Context mContext;
    private final String mIpAddress;
    private final String mMacAddress;
    private final String mSsid;
    private final int mRssi;
    private final IDisconnectionMonitor mDisconnectionMonitor;
    private final ICameraNetworkMonitor mCameraNetworkDetector;
    private final boolean mConnectOnCurrentNetwork;
    /**
     * The probe and whichever sender is built share this one client.
     */
    private final IHttpClient mHttpClient = SingleConnectionHttpClient.Instance;
    /**
     * cancelConnection writes this from any thread while connect reads it; volatile makes the
     * write visible to the connecting thread.
     */
    private volatile boolean mCancelled;

    private ApScanResult(Builder builder) {
        mContext = builder.mContext;
        mIpAddress = builder.mIpAddress;
        mMacAddress = builder.mMacAddress;
        mSsid = builder.mSsid;
        mRssi = builder.mRssi;
        mDisconnectionMonitor = builder.mDisconnectionMonitor;
        mCameraNetworkDetector = builder.mCameraNetworkDetector;
        mConnectOnCurrentNetwork = builder.mConnectOnCurrentNetwork;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getSsid() {
        return mSsid;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * @return the signal as 0..4 bars
     */
    public int getSignalLevel() {
        return WifiManager.calculateSignalLevel(mRssi, 5);
    }

    @Override
    public GpNetworkType getNetworkType() {
        return GpNetworkType.WIFI;
    }

    @Override
    public ConnectionResult connect(IConnectionListener listener) throws InterruptedException {
        // The flag is cleared at the start, so a cancelConnection() that comes before connect()
        // begins has no effect.
        mCancelled = false;
        listener.onConnectionStatusChanged(STATUS_CONNECTING);
        // When connecting on the current network, the join is skipped and the probe runs on
        // whatever network the phone is on. A failed join is reported as cancelled if the flag was
        // set in the meantime.
        if (!mConnectOnCurrentNetwork && !joinNetwork()) {
            return fail(listener, mCancelled ? ERROR_CANCELLED : ERROR_JOIN_NETWORK, "could not join " + mSsid);
        }
        ICameraCommandSender sender;
        try {
            sender = createCommandSender();
        } catch (CameraUnresponsiveException e) {
            return fail(listener, ERROR_CAMERA_UNRESPONSIVE, e.getMessage());
        }
        // null means neither the gpControl probe nor the BacPac query gave an answer the code
        // accepts.
        if (sender == null) {
            return fail(listener, ERROR_CAMERA_UNRESPONSIVE, "no camera answers at " + mIpAddress);
        }
        // The cancel flag is checked again here because the gpControl probe alone may wait up to
        // PROBE_TIMEOUT_MS.
        if (mCancelled) {
            return fail(listener, ERROR_CANCELLED, "connection cancelled");
        }
        listener.onConnectionStatusChanged(STATUS_CONNECTED);

        // A monitor supplied by the caller wins. Otherwise a new one watches this SSID, checking
        // the link with a DefaultWifiConnectionCheck against the same IP.
        IDisconnectionMonitor monitor = mDisconnectionMonitor != null ? mDisconnectionMonitor
                : new WifiDisconnectionListener(mContext, mSsid, new DefaultWifiConnectionCheck(mContext, mIpAddress));
        // Only the WIFI entry is filled in both maps.
        Map<GpNetworkType, ICameraCommandSender> senders = new EnumMap<>(GpNetworkType.class);
        senders.put(GpNetworkType.WIFI, sender);
        Map<GpNetworkType, IStatusUpdaterFactory> updaters = new EnumMap<>(GpNetworkType.class);
        updaters.put(GpNetworkType.WIFI, new WifiStatusUpdaterFactory(mContext, mSsid, mIpAddress, monitor,
                mCameraNetworkDetector, true));
        return new ConnectionResult(senders, updaters);
    }

    @Override
    public void cancelConnection() {
        mCancelled = true;
    }

    /**
     * Each failing return in connect goes through here, so the listener sees DISCONNECTED after
     * CONNECTING and the result carries a negative error status.
     */
    private ConnectionResult fail(IConnectionListener listener, int status, String message) {
        Log.w(TAG, "connect: " + message);
        listener.onConnectionStatusChanged(STATUS_DISCONNECTED);
        return new ConnectionResult(status, message);
    }

    /**
     * Asks the phone to join this access point and waits until it is the current network.
     */
    private boolean joinNetwork() throws InterruptedException {
        // If connectToNetwork returns false, the join fails at once; otherwise the loop below
        // waits until the current SSID matches.
        CameraWifiManager wifi = new CameraWifiManager(mContext);
        if (!wifi.connectToNetwork(mSsid)) {
            return false;
        }
        // The loop returns false early on cancel. An InterruptedException from sleep propagates to
        // connect's caller without any status change. TextUtils.equals counts two nulls as equal.
        for (int waited = 0; waited < JOIN_TIMEOUT_MS && !mCancelled; waited += JOIN_POLL_MS) {
            if (TextUtils.equals(wifi.getCurrentSsid(), mSsid)) {
                return true;
            }
            Thread.sleep(JOIN_POLL_MS);
        }
        return false;
    }

    /**
     * @return the sender for the protocol the camera answers, or null when it answers neither
     */
    private ICameraCommandSender createCommandSender() throws CameraUnresponsiveException {
        try {
            // A 2xx reply picks the gpControl sender; for example, 200 / 100 == 2, while 404 / 100
            // == 4 falls through. Any other code, or any exception, including one from a null
            // reply, goes on to the legacy check.
            Pair<byte[], Integer> reply = mHttpClient.sendGETHttpResponse(
                    String.format(GPCONTROL_PROBE_URL, mIpAddress), PROBE_TIMEOUT_MS);
            if (reply.second / 100 == 2) {
                return new GpControlHttpCommandSender(mContext, mIpAddress, mMacAddress, mHttpClient);
            }
        } catch (Exception e) {
            Log.d(TAG, "no gpControl at " + mIpAddress + ": " + e.getMessage());
        }
        // The legacy sender is built first so that the BacPac query runs through it. The model it
        // reports is then stored on the sender, which uses it in its log messages.
        LegacyCameraCommandSender legacySender = new LegacyCameraCommandSender(mContext, mIpAddress, LEGACY_PORT, mHttpClient);
        BackPack backPack = new DefaultWifiConnectionCheck(mContext, mIpAddress)
                .tryGetBackPackInfo(legacySender, DefaultWifiConnectionCheck.ITimeoutHandler.EMPTY);
        if (backPack == null) {
            return null;
        }
        legacySender.setModelNumber(backPack.getModel());
        return legacySender;
    }

    @Override
    public String toString() {
        return "ApScanResult{ssid=" + mSsid + ", bssid=" + mMacAddress + ", ip=" + mIpAddress + "}";
    }

    /**
     * Thrown when a camera keeps timing out before it says what it is.
     */
    public static class CameraUnresponsiveException extends Exception {
        public CameraUnresponsiveException(String message) {
            super(message);
        }
    }

    public static class Builder {
        private final Context mContext;
        /**
         * This default is used unless setIpAddress is called. mSsid and mMacAddress have no
         * default and may stay null.
         */
        private String mIpAddress = GpWifiNetworkConfiguration.DEFAULT_IP_ADDRESS;
        private String mMacAddress;
        private String mSsid;
        private int mRssi;
        private IDisconnectionMonitor mDisconnectionMonitor;
        private ICameraNetworkMonitor mCameraNetworkDetector;
        private boolean mConnectOnCurrentNetwork;

        public Builder(Context context) {
            // Only the application context is kept, so an Activity passed in is not held by the
            // built object.
            mContext = context.getApplicationContext();
        }

        public Builder setIpAddress(String ipAddress) {
            mIpAddress = ipAddress;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            mMacAddress = macAddress;
            return this;
        }

        public Builder setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public Builder setRssi(int rssi) {
            mRssi = rssi;
            return this;
        }

        public Builder setDisconnectionMonitor(IDisconnectionMonitor disconnectionMonitor) {
            mDisconnectionMonitor = disconnectionMonitor;
            return this;
        }

        public Builder setCameraNetworkDetector(ICameraNetworkMonitor cameraNetworkDetector) {
            mCameraNetworkDetector = cameraNetworkDetector;
            return this;
        }

        public Builder setConnectOnCurrentNetwork(boolean connectOnCurrentNetwork) {
            mConnectOnCurrentNetwork = connectOnCurrentNetwork;
            return this;
        }

        public ApScanResult build() {
            // A missing detector is replaced by a CameraNetworkMonitorImpl, so
            // mCameraNetworkDetector is never null in a built ApScanResult.
            if (mCameraNetworkDetector == null) {
                mCameraNetworkDetector = new CameraNetworkMonitorImpl(mContext);
            }
            return new ApScanResult(this);
        }
    }
}
