package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

/**
 * Listener adapter: every event is ignored unless a subclass overrides it.
 */
public abstract class BleDeviceCharacteristicListenerBase implements IBleDeviceCharacteristicListener {

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // not of interest to this listener
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] characteristicValue) {
        // not of interest to this listener
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
        // not of interest to this listener
    }

    @Override
    public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
        // not of interest to this listener
    }

    /**
     * True when the event's service and characteristic are the expected ones.
     */
    protected static boolean isCharacteristicEqual(UUID expectedServiceUuid, UUID expectedCharacteristicUuid,
                                                   UUID serviceUuid, UUID characteristicUuid) {
        return expectedServiceUuid.equals(serviceUuid) && expectedCharacteristicUuid.equals(characteristicUuid);
    }
}
