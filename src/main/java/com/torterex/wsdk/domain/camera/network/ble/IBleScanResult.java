/*
 * Describes one BLE scan hit: the platform device, its parsed camera data and raw advertisement
 * values, and a connectable for it, along with constants for invalid values and an EMPTY
 * placeholder.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

public interface IBleScanResult {
    String INVALID_DEVICE_NAME = "";
    String INVALID_DEVICE_ADDRESS = "";
    int INVALID_RSSI = -9999;

    /**
     * EMPTY does not use the INVALID_ constants: its name and address are null, its signal
     * strength is 0, and each call returns a new zero-length scan record array.
     */
    IBleScanResult EMPTY = new IBleScanResult() {
        @Override
        public BluetoothDevice getBluetoothDevice() {
            return null;
        }

        @Override
        public IConnectable getConnectable() {
            return null;
        }

        @Override
        public BleCameraScanData getGpScanData() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getAddress() {
            return null;
        }

        @Override
        public int getSignalStrength() {
            return 0;
        }

        @Override
        public byte[] getScanRecordBytes() {
            return new byte[0];
        }
    };

    BluetoothDevice getBluetoothDevice();

    IConnectable getConnectable();

    BleCameraScanData getGpScanData();

    String getName();

    String getAddress();

    int getSignalStrength();

    byte[] getScanRecordBytes();
}
