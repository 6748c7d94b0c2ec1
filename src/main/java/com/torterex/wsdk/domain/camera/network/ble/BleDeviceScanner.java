/*
 * Runs a BLE scan on its own handler thread, stops and restarts it at a fixed interval, and keeps
 * a list of accepted named devices with no duplicates. startScan creates the thread and posts
 * mRestartScanRequest, which runs one stop/start cycle and posts itself again until stopScan sets
 * mStopRequested. Scan callbacks arrive on platform threads. They wrap each result, run it through
 * mDeviceFilter, and merge it into mLeDevices through add. When add reports a new or changed
 * entry, or the notification interval has passed, sendScanResults hands the listener a copy sorted
 * by signal strength. Two locks are used: the scanner instance guards start, stop and restart
 * state, and mLeDevices guards the device list.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Internal implementation of BLE scanner.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleDeviceScanner implements IBleDeviceScanner {
    private static final String TAG = BleDeviceScanner.class.getSimpleName();

    private final Context mContext;
    private final BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner mLeScanner;
    private final BleDeviceScanCallback mLeScannerCb;
    private List<IBleScanResult> mLeDevices;
    private final ScanSettings mScanSettings;
    private final IBleDeviceFilter mDeviceFilter;
    /**
     * Set by stopScan and cleared by startScan. The restart runnable reads it under the instance
     * lock, so a run that was already queued before stopScan does nothing.
     */
    private boolean mStopRequested;
    private IBleDeviceScannerListener mListener;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Zero or negative means the scan is started once per startScan and never restarted. The
     * factory's -1 constant falls into this case.
     */
    private int mScanRestartIntervalMs;
    /**
     * When true, startScan clears the device list so results from an earlier session are not
     * reported again.
     */
    private final boolean mResetOnStart;

    /**
     * Runnable which restarts the scan and reschedules itself while scanning is active.
     */
    private final Runnable mRestartScanRequest = new Runnable() {
        @Override
        public void run() {
            // Uses the same monitor as startScan and stopScan, so the stop-flag check and the
            // stop/start pair cannot interleave with them.
            synchronized (BleDeviceScanner.this) {
                if (!mStopRequested) {
                    // The platform scan is stopped before it is started, so the same callback
                    // object can be registered again on every cycle.
                    safeStopScan();
                    safeStartScan();
                    if (mScanRestartIntervalMs > 0) {
                        // For example, with 30000 the platform scan is torn down and restarted
                        // every 30 s on the handler thread.
                        mHandler.postDelayed(this, mScanRestartIntervalMs);
                    }
                }
            }
        }
    };

    /**
     * Scan notification callback.
     */
    private static class BleDeviceScanCallback extends ScanCallback {
        private static final String TAG = "BleDeviceScanner$BleDeviceScanCallback";

        /**
         * Zero after reset, so the first canSendNotification call after a start returns true: dt
         * equals the current time, which exceeds any realistic interval.
         */
        private long mLastNotificationTimeMs;
        private int mNotificationIntervalMs;
        private BleDeviceScanner mBleScanner;

        public BleDeviceScanCallback(BleDeviceScanner bleScanner, int notificationIntervalMs) {
            mBleScanner = bleScanner;
            mNotificationIntervalMs = notificationIntervalMs;
        }

        public void reset() {
            mLastNotificationTimeMs = 0;
        }

        /**
         * Returns true, and records the time, only when more than mNotificationIntervalMs has
         * passed since the last true. With an interval of 1000 and a last send at 5000, a call at
         * 5800 returns false and a call at 6001 returns true and stores 6001.
         */
        private boolean canSendNotification() {
            long now = System.currentTimeMillis();
            long dt = now - mLastNotificationTimeMs;
            if (dt > mNotificationIntervalMs) {
                mLastNotificationTimeMs = now;
                return true;
            }
            return false;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Becomes true once any result in the batch is new or changes a stored entry. The
            // batch then notifies immediately.
            boolean sendNow = false;
            for (ScanResult result : results) {
                // Devices that advertise no name are dropped before the filter is consulted.
                if (TextUtils.isEmpty(result.getDevice().getName())) {
                    Log.w(TAG, "Ignoring device without a name: " + result.getDevice().getAddress());
                    continue;
                }
                final BleScanResult scanResult = new BleScanResult(mBleScanner.mContext, result);
                if (mBleScanner.mDeviceFilter.accept(scanResult)) {
                    boolean added = mBleScanner.add(scanResult);
                    if (added && !sendNow) {
                        sendNow = true;
                    }
                }
            }
            // Short-circuit: when sendNow is true, canSendNotification is not called, so a forced
            // send does not advance the throttle timer.
            if (sendNow || canSendNotification()) {
                mBleScanner.sendScanResults();
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Errors from wrapping, filtering or merging a result are logged here rather than
            // thrown back into the platform callback.
            try {
                if (TextUtils.isEmpty(result.getDevice().getName())) {
                    Log.w(TAG, "Ignoring device without a name: " + result.getDevice().getAddress());
                    return;
                }
                BleScanResult scanResult = new BleScanResult(mBleScanner.mContext, result);
                if (mBleScanner.mDeviceFilter.accept(scanResult)) {
                    boolean added = mBleScanner.add(scanResult);
                    if (added || canSendNotification()) {
                        mBleScanner.sendScanResults();
                    }
                }
            } catch (final Throwable t) {
                Log.e(TAG, "onScanResult error", t);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed: errorCode=" + errorCode);
        }
    }
    /**
     * Low-latency mode is always set. Aggressive match mode is set only on API 23 and later,
     * because setMatchMode exists only from that level.
     */
    private ScanSettings createDefaultScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder.build();
    }

    /**
     * Uses the scanner's default settings (null) and the restart interval from BleConfig.
     */
    BleDeviceScanner(Context context, IBleDeviceFilter deviceFilter, int notificationIntervalMs, boolean resetOnStart) {
        this(context, null, deviceFilter, notificationIntervalMs, resetOnStart, BleConfig.getScanRestartIntervalMs());
    }

    /**
     * Throws UnsupportedOperationException when there is no Bluetooth system service, and
     * IllegalStateException when the manager has no adapter.
     */
    BleDeviceScanner(Context context, ScanSettings scanSettings, IBleDeviceFilter deviceFilter, int notificationIntervalMs, boolean resetOnStart, int scanRestartIntervalMs) {
        mContext = context;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported on this device");
        }
        mBtAdapter = btManager.getAdapter();
        if (mBtAdapter == null) {
            throw new IllegalStateException("Bluetooth not supported on this device");
        }
        // Fetched here and again by startScan while null. Until it is set, safeStartScan and
        // safeStopScan do nothing.
        mLeScanner = mBtAdapter.getBluetoothLeScanner();
        mLeScannerCb = new BleDeviceScanCallback(this, notificationIntervalMs);
        mLeDevices = new LinkedList<>();
        mScanSettings = (scanSettings != null) ? scanSettings : createDefaultScanSettings();
        mDeviceFilter = deviceFilter;
        mResetOnStart = resetOnStart;
        mStopRequested = false;
        mScanRestartIntervalMs = scanRestartIntervalMs;
    }

    @Override
    public synchronized void startScan(IBleDeviceScannerListener listener) {
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            Log.w(TAG, "startScan: Error. Bluetooth is not available or not turned on.");
            return;
        }
        if (mLeScanner == null) {
            mLeScanner = mBtAdapter.getBluetoothLeScanner();
        }
        mListener = listener;
        if (mResetOnStart) {
            reset();
        }
        // Zeroing the throttle timer makes the first accepted result after a start notify the
        // listener immediately.
        mLeScannerCb.reset();
        mStopRequested = false;

        if (mHandlerThread != null) {
            mHandler.removeCallbacks(mRestartScanRequest);
            mHandlerThread.quit();
        }
        mHandlerThread = new HandlerThread("BleDeviceScannerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mHandler.post(mRestartScanRequest);
    }

    @Override
    public synchronized void stopScan() {
        mStopRequested = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartScanRequest);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        safeStopScan();
    }

    @Override
    public void reset() {
        synchronized (mLeDevices) {
            mLeDevices.clear();
        }
    }

    private void safeStartScan() {
        if (mLeScanner != null) {
            try {
                // A null or empty UUID list produces no filters, so the platform does not filter
                // by service and every named device reaches accept.
                List<ScanFilter> scanFilters = createUuidScanFilters(mDeviceFilter.getSupportedServiceUUIDs());
                mLeScanner.startScan(scanFilters, mScanSettings, mLeScannerCb);
            } catch (IllegalStateException e) {
                Log.e(TAG, "startScan: error occurred while starting scan", e);
            }
        }
    }

    private void safeStopScan() {
        if (mLeScanner != null) {
            try {
                mLeScanner.stopScan(mLeScannerCb);
            } catch (IllegalStateException e) {
                Log.e(TAG, "stopScan: error occurred while stop scan", e);
            }
        }
    }

    /**
     * Returns whether the listener should be told. An entry matches first by BLE address,
     * otherwise by partial Wi-Fi MAC plus serial. A match is replaced at the same index, so the
     * order of first sighting is kept. Example: with device A stored at index 0, a new result with
     * A's address and unchanged flags replaces it and returns false. A result with a different
     * address but the same MAC and serial replaces it and returns true. A result matching nothing
     * is appended and returns true.
     */
    private boolean add(BleScanResult bleScanResult) {
        synchronized (mLeDevices) {
            boolean rc = false;
            int size = mLeDevices.size();
            for (int idx = 0; idx < size; ++idx) {
                IBleScanResult device = mLeDevices.get(idx);
                if (addressMatches(device, bleScanResult)) {
                    // found a record which we already have
                    mLeDevices.remove(idx);
                    mLeDevices.add(idx, bleScanResult);
                    // The address is the same, but the camera identity it reports now differs.
                    if (hasValidWifiMacAndSerial(bleScanResult) && !wifiMacAndSerialMatches(device, bleScanResult)) {
                        return true;
                    }
                    if (scanDataHasChanged(device, bleScanResult)) {
                        return true;
                    }
                    return rc;
                } else if (hasValidWifiMacAndSerial(bleScanResult) && wifiMacAndSerialMatches(device, bleScanResult)) {
                    // found a record which we already have
                    mLeDevices.remove(idx);
                    mLeDevices.add(idx, bleScanResult);
                    return true;
                }
            }
            mLeDevices.add(bleScanResult);
            rc = true;
            return rc;
        }
    }

    /**
     * Compares five status flags of the stored and the new scan data. When either side has no scan
     * data, it logs a warning and reports no change.
     */
    private boolean scanDataHasChanged(IBleScanResult oldRecord, IBleScanResult newRecord) {
        BleCameraScanData oldScanData = (oldRecord == null) ? null : oldRecord.getGpScanData();
        BleCameraScanData newScanData = (oldRecord == null) ? null : newRecord.getGpScanData();
        if (oldScanData != null && newScanData != null) {
            boolean rc = false;
            rc |= (oldScanData.IsWifiOn != newScanData.IsWifiOn);
            rc |= (oldScanData.IsPairing != newScanData.IsPairing);
            rc |= (oldScanData.IsHostPowerOn != newScanData.IsHostPowerOn);
            rc |= (oldScanData.IsCentralRole != newScanData.IsCentralRole);
            rc |= (oldScanData.IsWireless20Camera != newScanData.IsWireless20Camera);
            if (rc) {
                Log.d(TAG, "scanDataHasChanged: true");
            }
            return rc;
        }
        Log.w(TAG, "scanDataHasChanged: invalid scan data. oldScanData=" + oldScanData
                + ", newScanData=" + newScanData);
        return false;
    }

    /**
     * Makes one filter per UUID. The shared builder has its service UUID overwritten before each
     * build, so each filter carries exactly one UUID, and a device matching any of them is
     * reported.
     */
    private List<ScanFilter> createUuidScanFilters(List<UUID> uuids) {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        if (uuids != null) {
            Iterator<UUID> iterator = uuids.iterator();
            while (iterator.hasNext()) {
                ScanFilter filter = builder.setServiceUuid(new ParcelUuid(iterator.next())).build();
                filters.add(filter);
            }
        }

        return filters;
    }

    private boolean addressMatches(IBleScanResult currentRecord, IBleScanResult newRecord) {
        // TextUtils.equals treats two null addresses as equal.
        return TextUtils.equals(currentRecord.getAddress(), newRecord.getAddress());
    }

    /**
     * Requires scan data with both the partial Wi-Fi MAC and the partial serial non-empty.
     */
    private boolean hasValidWifiMacAndSerial(IBleScanResult newRecord) {
        return (newRecord.getGpScanData() != null) &&
                !TextUtils.isEmpty(newRecord.getGpScanData().CameraPartialWifiMacAddress) &&
                !TextUtils.isEmpty(newRecord.getGpScanData().CameraPartialSerialNumber);
    }

    private boolean wifiMacAndSerialMatches(IBleScanResult currentRecord, IBleScanResult newRecord) {
        // A current record without scan data never matches. The new record must carry it.
        return currentRecord.getGpScanData() != null &&
                TextUtils.equals(currentRecord.getGpScanData().CameraPartialWifiMacAddress,
                newRecord.getGpScanData().CameraPartialWifiMacAddress) &&
                TextUtils.equals(currentRecord.getGpScanData().CameraPartialSerialNumber,
                        newRecord.getGpScanData().CameraPartialSerialNumber);
    }

    /**
     * Copies the list under its lock, then sorts and notifies outside it, so the listener never
     * runs while holding the list lock. Listener exceptions are logged. The listener runs on the
     * platform callback thread.
     */
    private void sendScanResults() {
        ArrayList<IBleScanResult> copy;
        synchronized (mLeDevices) {
            copy = new ArrayList<>(mLeDevices);
        }
        Collections.sort(copy, new Comparator<IBleScanResult>() {
            @Override
            public int compare(IBleScanResult lhs, IBleScanResult rhs) {
                int lhsRssi = lhs.getSignalStrength();
                int rhsRssi = rhs.getSignalStrength();
                // Strongest first. For RSSI -70 (lhs) and -40 (rhs), the result is -40 - (-70) =
                // 30, which is greater than zero, so -70 sorts after -40.
                return rhsRssi - lhsRssi;
            }
        });
        try {
            mListener.onScanResult(copy);
        } catch (final Throwable t) {
            Log.w(TAG, "sendScanResults: error", t);
        }
    }
}
