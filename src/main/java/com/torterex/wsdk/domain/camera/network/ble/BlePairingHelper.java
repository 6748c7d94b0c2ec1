/*
 * Bonds one Bluetooth device and reports the outcome both to a listener and as the return value of
 * pair(). pair() registers a BluetoothEventReceiver for bond-state and ACL-disconnect broadcasts,
 * starts bonding, then blocks on a CountDownLatch. The receiver releases that latch through
 * processPairingResult once the bond reaches BONDED or NONE; otherwise the wait ends at the
 * timeout. On failure the receiver also stores the platform's reason in mErrorCode, which the
 * error getters and toErrorString turn into text afterwards. The static isPaired overloads check
 * bond state without needing an instance.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPCommon;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the pairing of a ble device.
 * It requires a BluetoothDevice to be passed and it will call the listener callbacks for the
 * {@link com.torterex.wsdk.domain.camera.network.ble.BlePairingHelper.IBlePairingStateChangeListener}
 * to inform the client of the pairing results.
 *
 * It also supports synchronously pairing with the {@link #pair()} method. It will block until
 * it is either paired, its not allowed to pair, or time out has expired.
 *
 * It also has several helpers for verifying pairing and decoding pairing errors.
 */
@TargetApi(19)
public class BlePairingHelper {

    /**
     * Callbacks run from processPairingResult on the thread that delivers the broadcast, not on
     * the thread blocked in pair().
     */
    interface IBlePairingStateChangeListener {
        public void onPaired(BluetoothDevice device);
        public void onPairingFailed(BluetoothDevice device, int errorCode);
    }

    /**
     * Starts from BleConnectionSettings.DEFAULT for force-pairing and timeout, and from
     * EMPTY_LISTENER for the listener, so build() works with only the constructor arguments set.
     */
    public static class Builder {
        private Context mContext;
        private BluetoothDevice mDevice;
        private IBlePairingStateChangeListener mListener = EMPTY_LISTENER;
        private boolean mForcePairing = BleConnectionSettings.DEFAULT.ForcePairing;
        private int mPairingTimeoutMs = BleConnectionSettings.DEFAULT.PairingTimeoutMs;

        public Builder(Context context, BluetoothDevice device) {
            this.mContext = context;
            mDevice = device;
        }
        public Builder setListener(IBlePairingStateChangeListener listener) {
            // Null is replaced by EMPTY_LISTENER, so processPairingResult can call the listener
            // without a null check.
            this.mListener = listener != null ? listener : EMPTY_LISTENER;
            return this;
        }
        public Builder setForcePairing(boolean forcePairing) {
            this.mForcePairing = forcePairing;
            return this;
        }
        public Builder setPairingTimeoutMs(int timeoutMs) {
            this.mPairingTimeoutMs = timeoutMs;
            return this;
        }
        public BlePairingHelper build() {
            return new BlePairingHelper(mContext, mDevice, mListener, mForcePairing, mPairingTimeoutMs);
        }
    }


    /**
     * Negative, so it cannot collide with the positive unbond reason codes that toErrorString
     * maps; it is set when createBond itself throws.
     */
    private static final int INTERNAL_PAIRING_ERROR = -100;

    private static final String TAG = BlePairingHelper.class.getSimpleName();
    private final int mPairingTimeoutMs;
    private final boolean mForcePairing;

    /**
     * Written by pair() when createBond throws and by the receiver on BOND_NONE; nothing here
     * resets it, so it keeps the last code set by any earlier pair() call.
     */
    private int mErrorCode;
    private final IBlePairingStateChangeListener mListener;
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private String mErrorDetails;
    private static final boolean DEBUG_LOG_PAIRING = true;
    /**
     * Shared no-op listener used whenever the caller supplies none.
     */
    static final IBlePairingStateChangeListener EMPTY_LISTENER = new IBlePairingStateChangeListener() {
        @Override
        public void onPaired(BluetoothDevice device) {
        }

        @Override
        public void onPairingFailed(BluetoothDevice device, int errorCode) {
        }
    };

    /**
     * Uses the default force-pairing flag and timeout; use Builder to change either.
     */
    public BlePairingHelper(Context context, BluetoothDevice device, IBlePairingStateChangeListener listener) {
        this(context, device, listener, BleConnectionSettings.DEFAULT.ForcePairing, BleConnectionSettings.DEFAULT.PairingTimeoutMs);
    }

    private BlePairingHelper(Context context, BluetoothDevice device, IBlePairingStateChangeListener listener,
                             boolean forcePairing, int pairingTimeoutMs) {
        this.mContext = context;
        mDevice = device;
        this.mListener =  listener != null ? listener : EMPTY_LISTENER;
        mForcePairing = forcePairing;
        mPairingTimeoutMs = pairingTimeoutMs;
    }

    /**
     * Null or empty addresses skip the lookup and yield false. Any throw from the lookup, such as
     * a malformed address or no default adapter, is logged and also yields false.
     */
    public static boolean isPaired(String address) {
        BluetoothDevice device = null;
        if (!TextUtils.isEmpty(address)) {
            try {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            } catch (Throwable e) {
                Log.w(TAG, "isPaired: error creating BluetoothDevice ", e);
            }
        }
        return isPaired(device);
    }

    public static boolean isPaired(BluetoothDevice device) {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean isPaired() {
        return isPaired(mDevice);
    }

    /**
     * Blocks the calling thread for up to mPairingTimeoutMs. Because the receiver is registered
     * without a Handler, its broadcasts arrive on the main thread, so calling pair() there holds
     * them back until the timeout. Returns true only if the device is bonded when the wait ends.
     */
    public boolean pair() {
        int bondState = mDevice.getBondState();
        // A bond already in progress is not joined: the method returns false at once without
        // waiting for it.
        if (bondState == BluetoothDevice.BOND_BONDING) {
            Log.d(TAG, "pair: device pairing already in progress " + mDevice.getAddress());
            return false;
        } else if (bondState == BluetoothDevice.BOND_BONDED) {
            // With force pairing off, an existing bond counts as success. With it on, execution
            // falls through and createBond is called again on the bonded device.
            if (!mForcePairing) {
                Log.d(TAG, "pair: device already paired " + mDevice.getAddress());
                return true;
            }
        }

        // Count of one: the first BONDED or NONE event releases the waiting thread, and any later
        // events have no further effect on it.
        CountDownLatch bondMutex = new CountDownLatch(1);

        BroadcastReceiver receiver = new BluetoothEventReceiver(bondMutex);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Registered before createBond so that a bond-state change raised right after the request
        // is not missed.
        mContext.registerReceiver(receiver, filter);

        try {
            mDevice.createBond();
        } catch (Throwable e) {
            // A failed request is recorded but not returned early; the method still waits and then
            // reads the real bond state.
            mErrorCode = INTERNAL_PAIRING_ERROR;
            mErrorDetails = e.getMessage();
            Log.e(TAG, "pair: createBond error", e);
        }

        try {
            // The boolean result of await is ignored, since the final bond state decides the
            // return value whether the latch was released or timed out.
            bondMutex.await(mPairingTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }

        // Unregistered on every path after the wait, so events after the timeout no longer reach
        // this helper.
        GPCommon.safeUnregisterReceiver(mContext, receiver);

        // Reads the live state rather than the receiver's outcome, so a bond that finishes just
        // after the timeout is still reported as success.
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }


    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Zero means no error has been recorded and gives an empty string instead of
     * "PAIRING_ERROR_0".
     */
    public String getErrorCodeString() {
        if (mErrorCode != 0) {
            return toErrorString(mErrorCode);
        }
        return "";
    }

    public String getErrorDetails() {
        return mErrorDetails != null ? mErrorDetails : "";
    }

    /**
     * Maps a code to a readable name; codes without a case become "PAIRING_ERROR_" plus the
     * number, e.g. 12 gives "PAIRING_ERROR_12".
     */
    public static String toErrorString(int errorCode) {
        // unbond reason codes reported by the platform
        switch (errorCode) {
            case 3:
                return "AUTH_CANCELED";
            case 1:
                return "AUTH_FAILED";
            case 2:
                return "AUTH_REJECTED";
            case 6:
                return "AUTH_TIMEOUT";
            case 5:
                return "DISCOVERY_IN_PROGRESS";
            case 8:
                return "REMOTE_AUTH_CANCELED";
            case 4:
                return "REMOTE_DEVICE_DOWN";
            case 9:
                return "REMOVED";
            case 7:
                return "REPEATED_ATTEMPTS";
            case INTERNAL_PAIRING_ERROR:
                return "INTERNAL_PAIRING_ERROR";
            default:
                return "PAIRING_ERROR_" + errorCode;
        }
    }

    /**
     * The callback is wrapped so that an exception from listener code cannot skip countDown;
     * otherwise pair() would sit out the full timeout.
     */
    private void processPairingResult(boolean paired, int errorCode, CountDownLatch bondMutex) {
        try {
            if (paired) {
                mListener.onPaired(mDevice);
            } else {
                mListener.onPairingFailed(mDevice, errorCode);
            }
        } catch (Throwable e) {
            Log.w(TAG, "processPairingResult: error calling callback", e);
        }
        //unblock waiting thread
        bondMutex.countDown();
    }

    /**
     * Listens to system-wide broadcasts for all devices, filters them to mDevice, and turns final
     * bond states into a call to processPairingResult.
     */
    private class BluetoothEventReceiver extends BroadcastReceiver {
        private CountDownLatch mBondMutex;

        public BluetoothEventReceiver(CountDownLatch bondMutex) {
            mBondMutex = bondMutex;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond and ACL broadcasts are sent for every device, so events for other devices must
            // not release the latch.
            if (device == null || !device.equals(mDevice)) {
                //only handle events for target device
                return;
            }

            // A disconnect is only logged; it does not release the latch, so pair() then waits for
            // a bond-state event or the timeout.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "onReceive: received ACL_DISCONNECTED EVENT for device + " + mDevice.getAddress());
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Integer.MIN_VALUE marks a missing extra; it matches neither final state and so
                // falls into the intermediate branch.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                if (DEBUG_LOG_PAIRING) {
                    Log.d(TAG, "onReceive: bond state for device " + mDevice.getAddress() + ": " + bondState);
                }
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    processPairingResult(true, 0, mBondMutex);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    // The unbond reason is read by its string key and defaults to 0 when absent,
                    // in which case getErrorCodeString returns an empty string.
                    mErrorCode = intent.getIntExtra("android.bluetooth.device.extra.REASON", 0);
                    processPairingResult(false, mErrorCode, mBondMutex);
                } else {
                    // BONDING and any unknown state leave the latch untouched, so the waiting
                    // thread keeps blocking.
                    Log.d(TAG, "onReceive: ignoring intermediate bond state " + bondState + " for device " + mDevice);
                }
            }
        }
    }
}
