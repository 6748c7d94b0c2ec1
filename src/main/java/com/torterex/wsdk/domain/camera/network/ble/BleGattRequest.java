package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One GATT operation run by Wireless20Device's request queue. process() starts it on mGatt; the
 * GATT callbacks that follow arrive through the listener methods until a subclass calls
 * finishWithSuccess or finishWithError. A request not finished within its timeout ends with
 * TIMEOUT. Only the first finish counts.
 */
public abstract class BleGattRequest<T> extends BleDeviceCharacteristicListenerBase {

    protected final String mRequestType;
    protected final int mTimeoutMs;
    protected final String mDebugTag;
    protected BluetoothGatt mGatt;

    private final CountDownLatch mFinished = new CountDownLatch(1);
    private BleGattResult mResult;

    protected BleGattRequest(String requestType, int timeoutMs) {
        mRequestType = requestType;
        mTimeoutMs = timeoutMs;
        mDebugTag = requestType + ": ";
    }

    /**
     * The type the request is logged and timed under, e.g. "Command.Shutter".
     */
    public String getRequestType() {
        return mRequestType;
    }

    protected abstract void process();

    /**
     * Runs the request on gatt and blocks until it finishes, times out or the thread is
     * interrupted.
     */
    BleGattResult execute(BluetoothGatt gatt) {
        mGatt = gatt;
        try {
            process();
            if (!mFinished.await(mTimeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(mRequestType, mDebugTag + "timed out after " + mTimeoutMs + " ms");
                finishWithError(BleErrorEnum.TIMEOUT, "request timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            finishWithError(BleErrorEnum.INTERRUPTED, "request interrupted");
        }
        return getResult();
    }

    protected void finishWithSuccess(T data) {
        finish(BleGattResult.success(data));
    }

    protected void finishWithError(int errorCode, String errorMessage) {
        finish(BleGattResult.error(errorCode, errorMessage));
    }

    private synchronized void finish(BleGattResult result) {
        if (mResult == null) {
            mResult = result;
            mFinished.countDown();
        }
    }

    private synchronized BleGattResult getResult() {
        return mResult;
    }
}
