/*
 * Writes a value to one characteristic and finishes on the write callback for that characteristic:
 * success on GATT_SUCCESS, else an error mapped by gattWriteStatusToErrorEnum. A missing
 * characteristic or a write the stack does not start ends it right away.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * Writes one value to a characteristic and finishes when the write is acknowledged; no response
 * is awaited.
 */
public class BleGattWriteCharacteristicRequest extends BleGattRequest<Void> {

    private final UUID mServiceUuid;
    private final UUID mCharacteristicUuid;
    private final byte[] mData;

    private BleGattWriteCharacteristicRequest(Builder builder) {
        super(builder.mRequestType, builder.mTimeoutMs);
        mServiceUuid = builder.mServiceUuid;
        mCharacteristicUuid = builder.mCharacteristicUuid;
        mData = builder.mData;
    }

    @Override
    protected void process() {
        // A missing service or characteristic ends the request before anything is sent.
        BluetoothGattCharacteristic characteristic = BleGattUtils.getServiceCharacteristic(mGatt, mServiceUuid, mCharacteristicUuid);
        if (BleGattUtils.isNull(characteristic)) {
            finishWithError(BleErrorEnum.INVALID_PARAMETERS, "characteristic " + mCharacteristicUuid + " not found");
            return;
        }
        characteristic.setValue(mData);
        // A false return means no write callback will follow, so the request fails now instead of
        // at its timeout.
        if (!mGatt.writeCharacteristic(characteristic)) {
            String error = "write on characteristic " + mCharacteristicUuid + " failed";
            Log.w(mRequestType, mDebugTag + error);
            finishWithError(BleErrorEnum.GATT_WRITE_UNKNOWN_ERROR, error);
        }
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
        if (!mCharacteristicUuid.equals(characteristicUuid)) {
            return;
        }
        // Any other status is mapped to a BleErrorEnum code; the raw status stays in the message.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishWithError(BleErrorEnum.gattWriteStatusToErrorEnum(status), "Write error: " + status);
            return;
        }
        // A Void request, so success carries null.
        finishWithSuccess(null);
    }

    public static class Builder {
        private String mRequestType = "";
        private int mTimeoutMs = BleConfig.getRequestTimeoutMs();
        private UUID mServiceUuid;
        private UUID mCharacteristicUuid;
        /**
         * Without setData, or with setData(null), an empty value is written.
         */
        private byte[] mData = BleConstants.EMPTY_BYTES;

        public Builder setRequestType(String requestType) {
            mRequestType = requestType;
            return this;
        }

        /**
         * Overrides BleConfig's request timeout, 5000 ms, for this request only.
         */
        public Builder setTimeout(int timeoutMs) {
            mTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setUUIDs(UUID serviceUuid, UUID characteristicUuid) {
            mServiceUuid = serviceUuid;
            mCharacteristicUuid = characteristicUuid;
            return this;
        }

        public Builder setData(byte[] data) {
            mData = data == null ? BleConstants.EMPTY_BYTES : data;
            return this;
        }

        public BleGattWriteCharacteristicRequest build() {
            return new BleGattWriteCharacteristicRequest(this);
        }
    }
}
