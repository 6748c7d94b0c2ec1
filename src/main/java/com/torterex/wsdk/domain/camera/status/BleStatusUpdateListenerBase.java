/*
 * Reassembles BLE notifications into whole packets before handing them to a subclass.
 * onCharacteristicChanged filters by characteristic and checks the first fragment of each packet
 * against the subclass's feature and action test. It feeds fragments to the shared decoder until
 * no more data is expected, then decodes, resets and calls processBlePacket. mFirstPacketProcessed
 * records whether a packet start has been accepted; it and the decoder are always reset together,
 * so the next fragment must again be a valid start. Subclasses supply the three abstract checks
 * and the handler, and packets arrive only after register adds the listener.
 */
package com.torterex.wsdk.domain.camera.status;

import com.torterex.common.GPByteUtils;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleDeviceCharacteristicListenerBase;
import com.torterex.wsdk.domain.camera.network.ble.BlePacket;
import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdater;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BleStatusUpdateListenerBase extends BleDeviceCharacteristicListenerBase {
    protected final String TAG = getClass().getSimpleName();

    static final boolean DEBUG_LOG_BLE = false;
    static final boolean DEBUG_LOG_BLE_V = DEBUG_LOG_BLE && true;

    protected final BleStatusUpdater mBleStatusUpdater;
    protected final BlePacket.Decoder mBlePacketDecoder;
    /**
     * True between accepting a packet's first fragment and the next reset; while false, the next
     * fragment is checked as a packet start.
     */
    protected final AtomicBoolean mFirstPacketProcessed = new AtomicBoolean(false);

    public BleStatusUpdateListenerBase(BleStatusUpdater bleStatusUpdater, BlePacket.Decoder blePacketDecoder) {
        mBleStatusUpdater = bleStatusUpdater;
        mBlePacketDecoder = blePacketDecoder;
    }

    /**
     * With no updater, register and unregister do nothing but still report true.
     */
    public boolean register() {
        if (mBleStatusUpdater != null) {
            mBleStatusUpdater.addListener(this);
        }
        return true;
    }

    public boolean unregister() {
        if (mBleStatusUpdater != null) {
            mBleStatusUpdater.removeListener(this);
        }
        return true;
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        if (!canProcessCharacteristic(serviceUUID, characteristicUUID)) {
            return;
        }

        if (data == null || data.length == 0) {
            return;
        }

        if (!mFirstPacketProcessed.get() ) {
            // While no packet is in progress, a fragment that is not an acceptable packet start is
            // dropped and the decoder is cleared.
            if (!canProcessFirstPacket(data)) {
                resetBlePacketDecoder();
                return;
            }

            mFirstPacketProcessed.set(true);
        }

        // Add data; on failure reset the decoder and try again, since the data may start a new packet:
        // 0x08,(command being decoded)04,1,2,3,  08,05,1,2,3,4,5 <--- second one starts a new packet.
        if (mBlePacketDecoder.addData(data) != 0) {
            resetBlePacketDecoder();
            // The data is checked as a new packet start before it is added again.
            if (!canProcessFirstPacket(data)) {
                return;
            }
            mFirstPacketProcessed.set(true);
            if (mBlePacketDecoder.addData(data) != 0) {
                resetBlePacketDecoder();
                return;
            }
        }

        // A partial packet stays in the decoder until later notifications complete it.
        if (mBlePacketDecoder.expectsMoreData()) {
            return;
        }

        BlePacket blePacket = mBlePacketDecoder.decode();
        // Resetting right after decoding makes the next notification start a new packet.
        resetBlePacketDecoder();

        if (blePacket == BlePacket.NULL) {
            Log.w(TAG, "onCharacteristicChanged: decoded packet is null!!!!");
            return;
        }

        processBlePacket(blePacket);
    }

    private void resetBlePacketDecoder() {
        mBlePacketDecoder.reset();
        mFirstPacketProcessed.set(false);
    }

    private boolean canProcessFirstPacket(byte[] data) {
        // Reads the first two payload bytes as unsigned feature and action ids; an id whose byte
        // is out of range stays -1, so a start with only one data byte gives an action id of -1,
        // and the subclass decides what to do with it.
        int index = BlePacket.Decoder.getFirstPacketFirstDataByteIndex(data);
        int featureId = -1;
        int actionId = -1;
        if (index >= 0 && index < data.length) {
            featureId = GPByteUtils.unsignedByteToInt(data[index]);
            if (++index < data.length) {
                actionId = GPByteUtils.unsignedByteToInt(data[index]);
            }
        }
        return canProcessCommand(featureId, actionId);
    }

    protected abstract boolean canProcessCharacteristic(UUID serviceUuid, UUID characteristicUuid);
    protected abstract boolean canProcessCommand(int featureId, int actionId);
    protected abstract void processBlePacket(BlePacket blePacket);

}
