/*
 * Reads a single GATT characteristic as a BleGattRequest yielding bytes. setUUID must be called
 * before the request is processed, since process and onCharacteristicRead both use the stored
 * UUIDs. process issues the read. Completion arrives through onCharacteristicRead, which finishes
 * with the value or with an error code offset by the GATT status.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/** An asynchronous GATT read request on a single characteristic. */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleGattReadAndWaitRequest extends BleGattRequest<byte[]> {
    private static final boolean DEBUG_LOG_REQUEST_V = false;

    protected UUID mReadServiceUUID;
    protected UUID mReadCharacteristicUUID;

    public BleGattReadAndWaitRequest(String requestType) {
        this(requestType, BleConfig.getRequestTimeoutMs());
    }

    public BleGattReadAndWaitRequest(String requestType, int timeoutMs) {
        super(requestType, timeoutMs);
    }

    /**
     * Must run before processing. onCharacteristicRead calls equals on mReadCharacteristicUUID, so
     * a null value there throws.
     */
    public void setUUID(UUID readServiceUUID, UUID readCharacteristicUUID) {
        mReadServiceUUID = readServiceUUID;
        mReadCharacteristicUUID = readCharacteristicUUID;
    }

    @Override
    protected void process() {
        // A missing service or characteristic finishes with INVALID_PARAMETERS, and no read is
        // issued.
        BluetoothGattCharacteristic readCharacteristic = BleGattUtils.getServiceCharacteristic(mGatt, mReadServiceUUID, mReadCharacteristicUUID);
        if (BleGattUtils.isNull(readCharacteristic)) {
            String error = "characteristic " + mReadCharacteristicUUID + " not found";
            Log.w(mRequestType, mDebugTag + error);
            finishWithError(BleErrorEnum.INVALID_PARAMETERS, error);
            return;
        }
        // A false return means the read was not started and no callback will follow, so the
        // request finishes here with the base read code 2000.
        if (!mGatt.readCharacteristic(readCharacteristic)) {
            String error = "read on characteristic " + mReadCharacteristicUUID + " failed";
            Log.w(mRequestType, mDebugTag + error);
            finishWithError(BleErrorEnum.GATT_READ_UNKNOWN_ERROR, error);
        }
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] characteristicValue) {
        // Only the characteristic UUID is compared, not the service. Reads of other
        // characteristics are ignored, and the request keeps waiting.
        if (!mReadCharacteristicUUID.equals(characteristicUuid)) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String error = "Read error: " + status;
            Log.w(mRequestType, mDebugTag + error);
            // For example, status 5 finishes with error code 2005.
            finishWithError(BleErrorEnum.gattReadStatusToErrorEnum(status), error);
            return;
        }

        finishWithSuccess(characteristicValue);
    }
}
