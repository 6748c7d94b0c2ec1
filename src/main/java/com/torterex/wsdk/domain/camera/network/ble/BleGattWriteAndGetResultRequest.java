/*
 * Sends a request packet in pieces and waits for a reassembled reply. process() finds both
 * characteristics and writes the first encoded packet. Each successful onCharacteristicWrite
 * writes the next one from the shared iterator, so at most one write is outstanding. Replies
 * arrive through onCharacteristicChanged, where mDecoder gathers notifications until a whole
 * packet is ready. The request finishes on the first decoded packet that passes the command id
 * check; a failed or refused write finishes it with an error instead.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

/**
 * Writes a BlePacket, one encoded packet per acknowledged write, to a characteristic and finishes
 * with the BlePacket reassembled from the notifications of the response characteristic. With
 * feature and command ids, only a response carrying the expected command id counts (its feature
 * id varies); other responses are skipped.
 */
public class BleGattWriteAndGetResultRequest extends BleGattRequest<BlePacket> {

    private final UUID mServiceUuid;
    private final UUID mWriteCharacteristicUuid;
    private final UUID mResponseCharacteristicUuid;
    private final BlePacket mPacket;
    private final boolean mResponseUsesFeatureAndCommandId;
    private final int mResponseCommandId;
    private final BlePacket.Decoder mDecoder;
    /**
     * Encoded packets still to send: process() takes the first, onCharacteristicWrite each later
     * one.
     */
    private Iterator<byte[]> mPackets;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private BleGattWriteAndGetResultRequest(Builder builder) {
        super(builder.mRequestType, builder.mTimeoutMs);
        mServiceUuid = builder.mServiceUuid;
        mWriteCharacteristicUuid = builder.mWriteCharacteristicUuid;
        mResponseCharacteristicUuid = builder.mResponseCharacteristicUuid;
        mPacket = builder.mPacket;
        mResponseUsesFeatureAndCommandId = builder.mResponseUsesFeatureAndCommandId;
        mResponseCommandId = builder.mResponseCommandId;
        // Each request has its own decoder, built with the id and counter options the response is
        // expected in.
        mDecoder = new BlePacket.Decoder(mDebugTag, mResponseUsesFeatureAndCommandId, builder.mResponseUsesLegacyPacketCounter);
    }

    @Override
    protected void process() {
        mWriteCharacteristic = BleGattUtils.getServiceCharacteristic(mGatt, mServiceUuid, mWriteCharacteristicUuid);
        // Both characteristics must exist before anything is written; without the response
        // characteristic the request could only wait for notifications until its timeout.
        if (BleGattUtils.isNull(mWriteCharacteristic)
                || BleGattUtils.isNull(BleGattUtils.getServiceCharacteristic(mGatt, mServiceUuid, mResponseCharacteristicUuid))) {
            finishWithError(BleErrorEnum.INVALID_PARAMETERS, "characteristic " + mWriteCharacteristicUuid
                    + " or " + mResponseCharacteristicUuid + " not found");
            return;
        }
        // Only the first packet is written here; each further one waits for the acknowledgement of
        // the write before it.
        mPackets = mPacket.getEncodedPackets();
        writeNextPacket();
    }

    private void writeNextPacket() {
        mWriteCharacteristic.setValue(mPackets.next());
        // A false return means the write was not started, so no write callback will come; ending
        // now saves waiting out the timeout.
        if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
            String error = "write on characteristic " + mWriteCharacteristicUuid + " failed";
            Log.w(mRequestType, mDebugTag + error);
            finishWithError(BleErrorEnum.GATT_WRITE_AND_READ_UNKNOWN_ERROR, error);
        }
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
        // Matched by characteristic only; write results for other characteristics are ignored.
        if (!mWriteCharacteristicUuid.equals(characteristicUuid)) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishWithError(BleErrorEnum.gattWriteAndReadStatusToErrorEnum(status), "Write error: " + status);
            return;
        }
        // After the last packet nothing happens here: the request stays open until a response
        // notification completes it or the timeout ends it.
        if (mPackets.hasNext()) {
            writeNextPacket();
        }
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (!mResponseCharacteristicUuid.equals(characteristicUuid) || data == null || data.length == 0) {
            return;
        }
        // A packet that does not fit the one being assembled may start a new one.
        if (mDecoder.addData(data) != BlePacket.Decoder.SUCCESS) {
            mDecoder.reset();
            if (mDecoder.addData(data) != BlePacket.Decoder.SUCCESS) {
                mDecoder.reset();
                return;
            }
        }
        // A multi-packet response waits here until its continuation packets arrive.
        if (mDecoder.expectsMoreData()) {
            return;
        }
        BlePacket response = mDecoder.decode();
        mDecoder.reset();
        // A packet that could not be decoded is dropped and the request keeps waiting.
        if (response == BlePacket.NULL) {
            return;
        }
        // Example: expecting command id 0x01, a response with id 0x02 is logged and skipped, while
        // one with 0x01 finishes the request whatever its feature id.
        if (mResponseUsesFeatureAndCommandId && response.getCommandId() != mResponseCommandId) {
            Log.d(mRequestType, mDebugTag + "skipping response to command " + response.getCommandId());
            return;
        }
        finishWithSuccess(response);
    }

    public static class Builder {
        private String mRequestType = "";
        /**
         * This builder has no timeout setter, so every such request times out after BleConfig's
         * request timeout, 5000 ms.
         */
        private int mTimeoutMs = BleConfig.getRequestTimeoutMs();
        private UUID mServiceUuid;
        private UUID mWriteCharacteristicUuid;
        private UUID mResponseCharacteristicUuid;
        private BlePacket mPacket;
        /**
         * When false (the default), the first decoded response finishes the request, whatever it
         * carries.
         */
        private boolean mResponseUsesFeatureAndCommandId;
        private int mResponseCommandId;
        private boolean mResponseUsesLegacyPacketCounter;

        public Builder setRequestType(String requestType) {
            mRequestType = requestType;
            return this;
        }

        public Builder setUUIDs(UUID serviceUuid, UUID writeCharacteristicUuid, UUID responseCharacteristicUuid) {
            mServiceUuid = serviceUuid;
            mWriteCharacteristicUuid = writeCharacteristicUuid;
            mResponseCharacteristicUuid = responseCharacteristicUuid;
            return this;
        }

        public Builder setPacket(BlePacket packet) {
            mPacket = packet;
            return this;
        }

        /**
         * featureId is accepted for symmetry with the request; responses are matched by command
         * id only.
         */
        public Builder setResponseUsesFeatureAndCommandId(boolean usesIds, int featureId, int commandId) {
            mResponseUsesFeatureAndCommandId = usesIds;
            mResponseCommandId = commandId;
            return this;
        }

        /** The response's continuation packets count with the old 4-bit counter. */
        public Builder setResponseUsesLegacyPacketCounter(boolean usesLegacyPacketCounter) {
            mResponseUsesLegacyPacketCounter = usesLegacyPacketCounter;
            return this;
        }

        public BleGattWriteAndGetResultRequest build() {
            return new BleGattWriteAndGetResultRequest(this);
        }
    }
}
