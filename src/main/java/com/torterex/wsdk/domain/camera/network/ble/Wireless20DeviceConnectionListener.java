/*
 * Turns a Wireless20Device's connection callbacks into in-process broadcasts and drives
 * reconnection for that device. setDevice must run first, then start, which registers this object
 * with the device and creates the single-thread scheduler that reconnect needs; stop undoes both.
 * Connect and disconnect events go out under one action whose extras unpackBroadcast turns into
 * GpNetworkInfo, while a disconnect that is being retried goes out under a separate scanning
 * action. reconnect schedules a ReconnectTask at a fixed rate, and the shared mScheduledFuture,
 * guarded by its own lock, keeps at most one such task scheduled.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Wireless20DeviceConnectionListener implements IDisconnectionMonitor, IWireless20DeviceConnectionListener {

    private static final String TAG = Wireless20DeviceConnectionListener.class.getSimpleName();
    private static final String ACTION = Wireless20DeviceConnectionListener.class.getName() + "_CONNECTION_STATE_CHANGE";
    private static final String EXTRA_CONNECTED_BOOLEAN = "is_connected";
    private static final String EXTRA_BT_ADDRESS = "ble_address";
    private static final String EXTRA_REASON = "reason";
    private static final boolean DEBUG_LOG_CONNECTION = true;
    private final Context mContext;
    private final LocalBroadcastManager mBroadcaster;
    /**
     * Holds the scheduled reconnect task, or null when none is scheduled; each read-then-write on
     * it happens while synchronized on the reference itself.
     */
    private final AtomicReference<ScheduledFuture> mScheduledFuture;
    private Wireless20Device mDevice;
    private ScheduledExecutorService mExecutorService;
    private BleConnectionSettings mConnectionSettings;

    public Wireless20DeviceConnectionListener(Context context) {
        // Keeps the application context, which both the local broadcaster and the Bluetooth
        // restarts in ReconnectTask use.
        mContext = context.getApplicationContext();
        mBroadcaster = LocalBroadcastManager.getInstance(mContext);
        mScheduledFuture = new AtomicReference<>();
    }

    static Intent createBroadcast(boolean isConnected, String bluetoothAddress, int reason) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_CONNECTED_BOOLEAN, isConnected);
        intent.putExtra(EXTRA_BT_ADDRESS, bluetoothAddress);
        intent.putExtra(EXTRA_REASON, reason);

        return intent;
    }

    public void setDevice(Wireless20Device device) {
        mDevice = device;
        // The settings are read once here; reconnect and ReconnectTask use this copy for the retry
        // period, retry limit, restart limit and enable timeout.
        mConnectionSettings = device.getConnectionSettings();
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        mDevice.addConnectionListener(this);
        // reconnect schedules on this executor, so start has to run before reconnect.
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        mDevice.removeConnectionListener(this);
        // shutdownNow interrupts a running ReconnectTask; clearing the future afterwards lets a
        // reconnect after the next start schedule again.
        if (mExecutorService != null) mExecutorService.shutdownNow();
        synchronized (mScheduledFuture) {
            mScheduledFuture.set(null);
        }
    }

    @Override
    public void reconnect() {
        Log.d(TAG, "reconnect");

        synchronized (mScheduledFuture) {
            if (mScheduledFuture.get() != null) {
                logConnectW("reconnect", "reconnect task already schedule....", null);
                return;
            }
            // An initial delay of 0 runs the first attempt at once, then one attempt every
            // ConnectRetryWaitMs until the task cancels itself; the check above and this set run
            // under the same lock, so two callers cannot both schedule.
            ScheduledFuture scheduledFuture = mExecutorService.scheduleAtFixedRate(
                    new ReconnectTask(), 0, mConnectionSettings.ConnectRetryWaitMs, TimeUnit.MILLISECONDS);
            mScheduledFuture.set(scheduledFuture);
        }
    }

    @Override
    @SuppressWarnings("all")
    public void disconnect() {
        logConnectD("disconnect", "");
        if (mDevice != null) {
            mDevice.disconnect();
        }
    }

    @Override
    public IntentFilter createIntentFilterForResult() {
        return new IntentFilter(ACTION);
    }

    @Override
    public GpNetworkInfo unpackBroadcast(Intent intent) {
        // Missing extras fall back to not connected, reason 0 and a null address.
        return new GpNetworkInfo(GpNetworkType.BLE,
                intent.getBooleanExtra(EXTRA_CONNECTED_BOOLEAN, false),
                intent.getIntExtra(EXTRA_REASON, 0),
                intent.getStringExtra(EXTRA_BT_ADDRESS));
    }

    @Override
    public void onDeviceConnected(Wireless20Device device) {
        logConnectD("onDeviceConnected", "");
        mBroadcaster.sendBroadcast(createBroadcast(true, device.getBluetoothAddress(), 0));
    }

    @Override
    public void onDeviceDisconnected(Wireless20Device device, int disconnectReason) {
        logConnectD("onDeviceDisconnected", "disconnectReason=" + disconnectReason);
        mBroadcaster.sendBroadcast(createBroadcast(false, device.getBluetoothAddress(), disconnectReason));
    }

    @Override
    public void onDeviceDisconnectedRetrying(Wireless20Device device, int disconnectReason) {
        String bleAddress = device.getBluetoothAddress();
        logConnectD("onDeviceDisconnectedRetrying", "disconnectReason=" + disconnectReason);
        // This broadcast uses a different action and the extra key ble_mac, so receivers built
        // from createIntentFilterForResult do not see it.
        Intent intent = new Intent("gopro.intent.action.SCANNING_BLE_NETWORK");
        intent.putExtra("ble_mac", bleAddress);
        mBroadcaster.sendBroadcast(intent);
    }

    private void logConnectW(String function, String msg, Throwable err) {
        if (DEBUG_LOG_CONNECTION) {
            if (mDevice != null) {
                mDevice.logConnectW(function, msg, err);
            }
        }
    }

    private void logConnectD(String function, String msg) {
        if (DEBUG_LOG_CONNECTION) {
            if (mDevice != null) {
                mDevice.logConnectD(function, msg);
            }
        }
    }

    private class ReconnectTask implements Runnable {
        private int mRetries = 0;
        private int mRetryRestarts = 0;

        /**
         * getAndSet(null) frees the slot so a later reconnect can schedule again; cancel(false)
         * stops future runs without interrupting the current one.
         */
        private void cancelTask() {
            synchronized (mScheduledFuture) {
                ScheduledFuture future = mScheduledFuture.getAndSet(null);
                future.cancel(false);
            }
        }

        public ReconnectTask() {
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "reconnect.run");
                BleConnectionStatus status = mDevice.reconnect(true);
                if (status.isSuccess()) {
                    logConnectD("reconnect", "reconnect succeeded");
                    cancelTask();
                    return;
                }

                // mRetries counts failed attempts. With ReconnectRetries at 3, runs one to three
                // fail and raise it to 3, and the fourth failure cancels, so at most four
                // reconnect calls are made.
                if (mRetries >= mConnectionSettings.ReconnectRetries) {
                    logConnectD("reconnect", "reconnect failed. Retry restarts exceeded...Returning...");
                    cancelTask();
                    return;
                }

                mRetries++;
                // Bluetooth is restarted only for a fatal stack error code, only while restarts
                // stay below ReconnectBluetoothRestarts, and only when no camera is connected over
                // BLE. The timeout is doubled because restartBluetooth splits it between disable
                // and enable, so each step gets BleEnableTimeoutMs.
                if (BleErrorEnum.isFatalStackError(status.getSystemErrorCode()) &&
                        mRetryRestarts < mConnectionSettings.ReconnectBluetoothRestarts &&
                        !mDevice.hasBleConnectedCamera()) {

                    Log.w(TAG, "reconnect(): restarting bluetooth");
                    BluetoothEnabler.create(mContext, null)
                            .restartBluetooth(mConnectionSettings.BleEnableTimeoutMs * 2);
                    mRetryRestarts++;
                }
            } catch (Throwable err) {
                // Errors are caught and logged so that the executor keeps running the task; an
                // exception escaping run would stop all later runs.
                logConnectW("reconnect", "Error occurred while reconnecting", err);
            }
        }
    }
}
