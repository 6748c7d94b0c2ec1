/*
 * Wraps one platform ScanResult as an IBleScanResult. At construction it extracts the
 * camera-specific advertising data: the manufacturer-specific data stored under id 754 plus the
 * first service-data structure found by walking the raw scan record. These are handed to
 * BleCameraScanDataParser, and the parsed result both answers getGpScanData and decides whether
 * getConnectable marks the camera as being in pairing mode. Equality and hash code rely only on
 * the BluetoothDevice, so two scans of the same device compare equal.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

/**
 * Gives access to the {@link #getName()} and {@link #getConnectable()} to objects that are
 * returned from scanning.
 */
@TargetApi(21)
class BleScanResult implements IBleScanResult {

    private static final String TAG = BleScanResult.class.getSimpleName();
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final ScanResult mScanResult;
    private final BleCameraScanData mBleGpScanData;

    /**
     * Fields must be assigned before initGpScanData runs, because it reads mScanResult; the scan
     * data is parsed once here and never refreshed.
     */
    BleScanResult(Context context, ScanResult scanResult) {
        mContext = context;
        this.mDevice = scanResult.getDevice();
        this.mScanResult = scanResult;
        mBleGpScanData = initGpScanData();
    }

    @Override
    public String getName() {
        return mDevice == null ? "" : mDevice.getName();
    }

    @Override
    public String getAddress() {
        return mDevice == null ? "" : mDevice.getAddress();
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    @Override
    public int getSignalStrength() {
        // The value -9999 is returned when there is no scan result, since no real RSSI reading can
        // be that low.
        return mScanResult == null ? -9999 : mScanResult.getRssi();
    }

    @Override
    public byte[] getScanRecordBytes() {
        return mScanResult == null || mScanResult.getScanRecord() == null ? BleConstants.EMPTY_BYTES : mScanResult.getScanRecord().getBytes();
    }

    @Override
    public BleCameraScanData getGpScanData() {
        return mBleGpScanData;
    }

    /**
     * Builds a new factory on each call. Pairing mode comes from the parsed IsPairing flag and is
     * false when no scan data was parsed.
     */
    @Override
    public IConnectable getConnectable() {
        boolean checkIsPairing = mBleGpScanData != null && mBleGpScanData.IsPairing;
        return (new Wireless20DeviceFactory(mContext))
                .setDevice(mDevice).setCameraIsInPairingMode(checkIsPairing).setSetupWifiConfig(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        BleScanResult other = (BleScanResult) o;

        // Two results are equal when both devices are null or when the devices are equal; hashCode
        // uses the same rule.
        return !(mDevice != null ? !mDevice.equals(other.mDevice) : other.mDevice != null);
    }

    @Override
    public int hashCode() {
        return (mDevice != null ? mDevice.hashCode() : 0);
    }

    /**
     * Without a scan record both inputs stay null, and the parser receives nulls.
     */
    private BleCameraScanData initGpScanData() {
        byte[] manufacturerData = null;
        byte[] serviceData = null;
        if (mScanResult != null && mScanResult.getScanRecord() != null) {
            manufacturerData = mScanResult.getScanRecord().getManufacturerSpecificData(754);
            serviceData = getScanResponseServiceData(mScanResult.getScanRecord().getBytes());
        }
        return BleCameraScanDataParser.parse(manufacturerData, serviceData);
    }

    /**
     * Walks the advertising structures, each laid out as [length, type, data...], where length
     * counts the type byte plus the data. For example, in {2, 0x01, 0x06, 4, 0x16, A, B, C}, the
     * first entry moves the start to 0+2+1=3. There type 0x16 matches, 3+4=7 is less than 8, and
     * the 3 bytes A, B, C are copied from index 5.
     */
    private byte[] getScanResponseServiceData(byte[] scanRecord) {
        final int FIRST_DATA_PACKET_POSITION = 0;
        // GAP AD type for service data
        final int SERVICE_DATA_TYPE = 0x16;

        int byteStartIndex = FIRST_DATA_PACKET_POSITION;
        int byteDataLength = 0x00;
        byte[] serviceDataBytes;
        int dataType = 0x00;

        while (dataType != SERVICE_DATA_TYPE) {
            // Stops when a structure's length and type bytes would lie past the end, so a record
            // without service data ends with dataType not equal to 0x16.
            if (byteStartIndex + 1 < scanRecord.length) {
                byteDataLength = scanRecord[byteStartIndex] & 0xFF;
                dataType = scanRecord[byteStartIndex + 1];
                if (dataType != SERVICE_DATA_TYPE) {
                    byteStartIndex = byteStartIndex + byteDataLength + 1;
                }
            } else {
                break;
            }
        }

        // Bounds check: the last data byte sits at byteStartIndex+byteDataLength, so it must be
        // below the array length. A failed check or a zero length gives an empty array, never
        // null.
        if (dataType == SERVICE_DATA_TYPE && byteDataLength > 0 && byteStartIndex + byteDataLength < scanRecord.length) {
            serviceDataBytes = new byte[byteDataLength - 1];
            int byteStartPosOfData = byteStartIndex + 2;
            System.arraycopy(scanRecord, byteStartPosOfData, serviceDataBytes, FIRST_DATA_PACKET_POSITION, serviceDataBytes.length);
        } else {
            serviceDataBytes = new byte[0];
        }
        return serviceDataBytes;
    }
}
