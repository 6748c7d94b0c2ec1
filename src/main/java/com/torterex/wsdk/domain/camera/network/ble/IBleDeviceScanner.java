package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Scans for BLE devices and reports them to a listener.
 */
public interface IBleDeviceScanner {

    /**
     * Used where BLE is not supported: it never reports a device.
     */
    IBleDeviceScanner EMPTY = new IBleDeviceScanner() {
        @Override
        public void startScan(IBleDeviceScannerListener listener) {
        }

        @Override
        public void stopScan() {
        }

        @Override
        public void reset() {
        }
    };

    void startScan(IBleDeviceScannerListener listener);

    void stopScan();

    /** Forgets the devices found so far. */
    void reset();
}
