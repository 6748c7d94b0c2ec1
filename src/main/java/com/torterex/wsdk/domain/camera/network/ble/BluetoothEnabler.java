package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.GpVersion;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A utility class which handles the enabling/disabling of Bluetooth and allows for synchronous blocking waits of these operations
 * and all necessary error handling.
 * <p>
 * For best results, use the {@link #create(Context, BluetoothStateListener)}
 * method to get an instance of the {@link BluetoothEnabler}.
 */
public class BluetoothEnabler {

    /**
     * Status codes for callers; the wait methods here return booleans instead.
     */
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_ERROR = -1;
    /**
     * Placeholder with no context, adapter or listener. Its enableAndWait and disableAndWait
     * return false at once.
     */
    public static final BluetoothEnabler EMPTY = new BluetoothEnabler(null, null, null);
    private static final String TAG = BluetoothEnabler.class.getSimpleName();
    /**
     * Compared against Build.VERSION.RELEASE, the release string, not the API level. Releases at
     * or above 5.1.0 count as supporting BLE.
     */
    private static final GpVersion BLE_MIN_ANDROID_SDK_VERSION = GpVersion.newInstance("5.1.0");
    /**
     * A transition in the opposite direction to issue once the adapter settles. NONE is zero,
     * which is also the field's default.
     */
    private static final int PENDING_REQUEST_TYPE_OFF = -1;
    private static final int PENDING_REQUEST_TYPE_NONE = 0;
    private static final int PENDING_REQUEST_TYPE_ON = 1;
    private static final boolean DEBUG_LOG = false;

    private BluetoothStateReceiver mReceiver;
    private BluetoothStateListener mListener;
    private Context mContext;
    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Set by the wait methods while the adapter is moving the wrong way. Read and cleared by the
     * receiver on the handler thread.
     */
    private int mPendingRequestType;

    /**
     * Listener exceptions are swallowed because, in the STATE_ON branch, the latch is released
     * after this call. A throwing listener would otherwise leave the waiter blocked until timeout.
     */
    private void notifyBluetoothStateChangeListener(boolean isEnabled) {
        if (mListener != null) {
            try {
                mListener.onBluetoothStateChanged(isEnabled);
            } catch (Throwable err) {
                // consume
            }
        }
    }

    public static boolean isBleSupported() {
        return isBleSupported(Build.VERSION.RELEASE);
    }

    /**
     * Takes the release string as a parameter so the comparison can run with any version string.
     */
    static boolean isBleSupported(String currentOsSdkString) {
        return GpVersion.newInstance(currentOsSdkString).compareTo(BLE_MIN_ANDROID_SDK_VERSION) >= 0;
    }

    /**
     * Returns null, not EMPTY, when the device has no Bluetooth adapter.
     */
    public static BluetoothEnabler create(Context context, BluetoothStateListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Bluetooth not available on this device!");
            return null;
        }
        return new BluetoothEnabler(context, adapter, listener);
    }

    private BluetoothEnabler(Context context, BluetoothAdapter adapter, BluetoothStateListener listener) {
        mContext = context;
        mAdapter = adapter;
        mListener = listener;
    }

    /**
     * Passively enable Bluetooth if necessary and wait until this is complete or
     * times out.
     *
     * @param timeoutMs The timeout period in milliseconds before the enable operation failed.
     * @return true if Bluetooth is enabled, false otherwise.
     * @remarks Execution will be blocked until one of the following:
     * 1. The adapter is enabled.
     * 2. The operation times out.
     * @remarks This waiting operation is synchronous and should not be run on the UI thread!
     */
    public synchronized boolean enableAndWait(int timeoutMs) {
        // Catches the EMPTY instance.
        if (mContext == null || mAdapter == null) {
            return false;
        }

        int initialState = mAdapter.getState();
        if (initialState == BluetoothAdapter.STATE_ON) {
            return true;
        }

        // The receiver is registered before enable() is called, so a STATE_ON broadcast cannot be
        // missed between the request and the wait.
        final CountDownLatch enableLatch = new CountDownLatch(1);
        registerBroadcastReceiver(enableLatch);
        // Handle the current state and attempt to solve..
        switch (initialState) {
            // A false return from enable() means the request was refused. The receiver is removed
            // and no wait happens.
            case BluetoothAdapter.STATE_OFF: {
                if (!mAdapter.enable()) {
                    Log.d(TAG, "enableAndWait: error enabling...");
                    unregisterBroadcastReceiver();
                    return false;
                }
                break;
            }
            // Enabling is deferred while the adapter turns off; the receiver calls enable() when
            // STATE_OFF arrives. STATE_TURNING_ON needs nothing, because its STATE_ON broadcast
            // releases the latch.
            case BluetoothAdapter.STATE_TURNING_OFF: {
                mPendingRequestType = PENDING_REQUEST_TYPE_ON;
                break;
            }
        }

        // A timeout or an interrupt falls through to a fresh state read. The result reflects the
        // adapter, not whether the latch fired.
        try {
            enableLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            Log.e(TAG, "enableAndWait: error", ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return mAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * This will restart bluetooth by disabling and then enabling. Each of the
     * two steps is given half of the timeout period.
     *
     * @param timeoutMs The timeout period in milliseconds before the operation
     *                  failed.
     * @return true if Bluetooth restart sequence is passed, false otherwise.
     */
    public synchronized boolean restartBluetooth(int timeoutMs) {
        // Integer division splits the timeout; for example, 5001 ms gives 2500 ms per step.
        // Calling the other synchronized methods works because Java monitors are reentrant. Enable
        // is skipped if disable does not reach STATE_OFF.
        if (!disableAndWait(timeoutMs / 2)) {
            return false;
        }

        return enableAndWait(timeoutMs / 2);
    }

    /**
     * Disable Bluetooth if necessary and wait until this is complete or
     * times out.
     *
     * @param timeoutMs The timeout period in milliseconds before the disable operation failed.
     * @return true if Bluetooth is disabled, false otherwise.
     * @remarks Execution will be blocked until one of the following:
     * 1. The adapter is disabled.
     * 2. The operation times out.
     * @remarks This is a synchronous method and must not be run on the UI thread!
     */
    public synchronized boolean disableAndWait(int timeoutMs) {
        if (mContext == null || mAdapter == null) {
            return false;
        }

        int initialState = mAdapter.getState();
        if (initialState == BluetoothAdapter.STATE_OFF) {
            return true;
        }

        final CountDownLatch enableLatch = new CountDownLatch(1);
        registerBroadcastReceiver(enableLatch);
        // Handle the current state and attempt to solve..
        switch (initialState) {
            case BluetoothAdapter.STATE_ON: {
                if (!mAdapter.disable()) {
                    unregisterBroadcastReceiver();
                    return false;
                }
                break;
            }

            // Disabling is deferred while the adapter turns on. On STATE_ON the receiver calls
            // disable() instead of releasing the latch, so the wait lasts until STATE_OFF.
            case BluetoothAdapter.STATE_TURNING_ON: {
                mPendingRequestType = PENDING_REQUEST_TYPE_OFF;
                break;
            }
        }

        try {
            Log.d(TAG, "disableAndWait:  waiting...");
            enableLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            Log.e(TAG, "disableAndWait: error", ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return mAdapter.getState() == BluetoothAdapter.STATE_OFF;
    }

    /**
     * Only one receiver exists at a time. A second call replaces the existing receiver with one
     * built with the new latch.
     */
    private void registerBroadcastReceiver(CountDownLatch countDownLatch) {
        if (mReceiver != null) {
            Log.w(TAG, "registerBroadcastReceiver: already registered");
            unregisterBroadcastReceiver();
        }

        mReceiver = new BluetoothStateReceiver(countDownLatch);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Broadcasts are delivered on this dedicated thread, so onReceive can release the latch
        // while the calling thread is blocked in await.
        mHandlerThread = new HandlerThread("BluetoothEnablerHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mContext.registerReceiver(mReceiver, filter, null, mHandler);
    }

    private void unregisterBroadcastReceiver() {
        if (mReceiver == null) {
            Log.w(TAG, "unregisterBroadcastReceiver: not registered");
            return;
        }

        // The receiver is unregistered first, then the looper that delivered its broadcasts is
        // quit.
        GPCommon.safeUnregisterReceiver(mContext, mReceiver);
        mReceiver = null;
        mHandlerThread.quit();
        mHandlerThread = null;
        mHandler = null;
    }

    /**
     * Removes the receiver left by the wait methods. They remove it themselves only when enable()
     * or disable() is refused.
     */
    public void finish() {
        unregisterBroadcastReceiver();
    }

    public interface BluetoothStateListener {
        void onBluetoothStateChanged(boolean enabled);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        private final CountDownLatch mCountDownLatch;

        public BluetoothStateReceiver(CountDownLatch countDownLatch) {
            mCountDownLatch = countDownLatch;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // The ERROR default means a missing extra matches neither case and is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (DEBUG_LOG && mPendingRequestType != PENDING_REQUEST_TYPE_NONE) {
                Log.d(TAG, String.format("Bluetooth State Change: action=%s, state=%d", intent.getAction(), state));
            }

            // Snapshot taken because the STATE_ON branch clears the field before acting on it.
            int requestType = mPendingRequestType;

            switch (state) {
                case BluetoothAdapter.STATE_ON: {
                    mPendingRequestType = PENDING_REQUEST_TYPE_NONE;

                    // If a call to disable was pending, then issue disable
                    if (requestType == PENDING_REQUEST_TYPE_OFF) {
                        mAdapter.disable();
                        return;
                    }

                    notifyBluetoothStateChangeListener(true);

                    if (mCountDownLatch != null) {
                        mCountDownLatch.countDown();
                    }
                    break;
                }

                // A STATE_OFF with a pending enable issues it instead of releasing the latch.
                case BluetoothAdapter.STATE_OFF: {
                    notifyBluetoothStateChangeListener(false);

                    //if first made a request to enable BT, handle this here...
                    if (requestType == PENDING_REQUEST_TYPE_ON) {
                        mPendingRequestType = PENDING_REQUEST_TYPE_NONE;
                        mAdapter.enable();
                        return;
                    }

                    if (mCountDownLatch != null) {
                        mCountDownLatch.countDown();
                    }

                    break;
                }
            }
        }
    }
}
