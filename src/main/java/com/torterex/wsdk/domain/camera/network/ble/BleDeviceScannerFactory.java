/*
 * Builds BLE discovery objects. create wraps a new BleDeviceScanner in an adapter for the
 * discoverer contract, or returns IDeviceDiscoverer.EMPTY when BluetoothEnabler reports BLE
 * unsupported for the running Android release. Results flow from the scanner through
 * DiscoveryListenerBridge to the IDiscoveryListener, with the GpCameraDiscoverer as their source.
 * The filter, settings, reset flag and restart interval held here go unchanged into every scanner
 * the factory creates.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscovererFactory;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BleDeviceScannerFactory implements IDeviceDiscovererFactory {
    private static final String TAG = BleDeviceScannerFactory.class.getSimpleName();
    /**
     * Passed as restartScanInterval. The scanner restarts only on positive intervals, so the scan
     * starts once and is never restarted.
     */
    public static final int RESTART_SCAN_INTERVAL_NONE = -1;
    
    private final IBleDeviceFilter mDeviceFilter;
    private boolean mResetScannerOnStart;
    private final ScanSettings mScanSettings;
    private final int mRestartScanInterval;

    /**
     * The default filter has no service UUIDs and accepts everything, so every named device is
     * reported.
     */
    public BleDeviceScannerFactory() {
        this(new IBleDeviceFilter() {
            @Override
            public List<UUID> getSupportedServiceUUIDs() {
                return Collections.emptyList();
            }

            @Override
            public boolean accept(IBleScanResult scanResult) {
                return true;
            }
        });
    }

    public BleDeviceScannerFactory(IBleDeviceFilter deviceFilter) {
        this(deviceFilter, false);
    }

    public BleDeviceScannerFactory(IBleDeviceFilter deviceFilter, boolean resetScannerOnStart) {
        // Null settings make the scanner build its own low-latency settings.
        this(null, deviceFilter, resetScannerOnStart, BleConfig.getScanRestartIntervalMs());
    }

    public BleDeviceScannerFactory(ScanSettings scanSettings, IBleDeviceFilter deviceFilter, boolean resetScannerOnStart, int restartScanInterval) {
        mDeviceFilter = deviceFilter;
        mResetScannerOnStart = resetScannerOnStart;
        mScanSettings = scanSettings;
        mRestartScanInterval = restartScanInterval;
    }

    @Override
    public IDeviceDiscoverer create(Context context, GpCameraDiscoverer cameraDiscoverer) {
        if (BluetoothEnabler.isBleSupported(Build.VERSION.RELEASE)) {
            // Each call builds a new scanner, with its own device list and thread.
            return new BleDeviceScannerBridge(cameraDiscoverer, createScanner(context));
        }
        return IDeviceDiscoverer.EMPTY;
    }

    /**
     * Repeats the support check, so callers may use this method directly. On unsupported releases
     * it returns IBleDeviceScanner.EMPTY.
     */
    public IBleDeviceScanner createScanner(Context context) {
        if (BluetoothEnabler.isBleSupported(Build.VERSION.RELEASE)) {
            return new BleDeviceScanner(context, mScanSettings, mDeviceFilter, BleConfig.getScanNotificationIntervalMs(), mResetScannerOnStart, mRestartScanInterval);
        } else {
            Log.w(TAG, "createScanner: BLE not supported on this device running Android " + Build.VERSION.RELEASE);
            return IBleDeviceScanner.EMPTY;
        }
    }

    private static class BleDeviceScannerBridge implements IDeviceDiscoverer<IBleScanResult> {
        private GpCameraDiscoverer mCameraDiscoverer;
        private IBleDeviceScanner mBleScanner;

        public BleDeviceScannerBridge(GpCameraDiscoverer cameraDiscoverer, IBleDeviceScanner bleScanner) {
            mCameraDiscoverer = cameraDiscoverer;
            mBleScanner = bleScanner;
        }

        @Override
        public void startDiscovery(IDiscoveryListener<IBleScanResult> bleDeviceListener) {
            // Each start wraps the listener in a new bridge, which replaces the scanner's current
            // listener.
            mBleScanner.startScan(new DiscoveryListenerBridge(mCameraDiscoverer, bleDeviceListener));
        }

        @Override
        public void stopDiscovery() {
            mBleScanner.stopScan();
        }
    }

    private static class DiscoveryListenerBridge implements IBleDeviceScannerListener {
        GpCameraDiscoverer mCameraDiscoverer;
        IDiscoveryListener<IBleScanResult> mDiscoveryListener;

        public DiscoveryListenerBridge(@NonNull GpCameraDiscoverer cameraDiscoverer, @NonNull IDiscoveryListener<IBleScanResult> discoveryListener) {
            mCameraDiscoverer = cameraDiscoverer;
            mDiscoveryListener = discoveryListener;
        }

        @Override
        public void onScanResult(List<IBleScanResult> records) {
            // Passes the scanner's sorted list through unchanged, with the camera discoverer as
            // its source.
            mDiscoveryListener.onDiscoveredRecordsChanged(mCameraDiscoverer, records);
        }
    }
}
