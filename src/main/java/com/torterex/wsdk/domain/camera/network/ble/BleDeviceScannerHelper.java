/*
 * Performs a blocking scan. It starts a scanner with the given filter and waits on a latch, for at
 * most scanTimeoutMs, for the first non-empty result list. It returns the first device in that
 * list, or IBleScanResult.EMPTY on timeout or interrupt. The calling thread blocks for the whole
 * wait.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Scan helper.
 */
class BleDeviceScannerHelper {
    private static final String TAG = BleDeviceScannerHelper.class.getSimpleName();

    /**
     * Written on the scan callback thread and read after the latch wait. The latch countDown/await
     * pair makes the write visible to the waiting thread.
     */
    private IBleScanResult mFoundDevice = IBleScanResult.EMPTY;

    public BleDeviceScannerHelper() {
    }

    public IBleScanResult scanForDevice(
            Context context,
            IBleDeviceFilter deviceFilter,
            int scanTimeoutMs) {

        BleDeviceScannerFactory factory = new BleDeviceScannerFactory(deviceFilter);
        final IBleDeviceScanner bleScanner = factory.createScanner(context);

        final CountDownLatch lock = new CountDownLatch(1);
        bleScanner.startScan(new IBleDeviceScannerListener() {
            @Override
            public void onScanResult(List<IBleScanResult> records) {
                // Empty lists, or lists headed by null, are ignored, and the wait continues.
                if (records.size() <= 0 || records.get(0) == null) {
                    return;
                }
                // The scanner sorts lists strongest signal first, so this takes the strongest
                // device seen so far.
                mFoundDevice = records.get(0);
                bleScanner.stopScan();
                lock.countDown();
            }
        });

        boolean found = false;
        try {
            // Returns false when the timeout passes without countDown.
            found = lock.await(scanTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException ie) {
            Log.w(TAG, "scanForDevice: interrupted", ie);
            // Restores the interrupt flag. found stays false, so EMPTY is returned.
            Thread.currentThread().interrupt();
        }
        // Stops again so the scan ends on the timeout and interrupt paths too.
        bleScanner.stopScan();

        if (!found) {
            Log.e(TAG, "scanForDevice: device not found");
            return IBleScanResult.EMPTY;
        }

        return mFoundDevice;
    }
}
