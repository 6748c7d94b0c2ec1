package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

/**
 * GATT events of a Wireless20Device, by service and characteristic UUID. Notifications go to every
 * registered listener; read and write results go to the request that caused them.
 */
public interface IBleDeviceCharacteristicListener {

    void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data);

    void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] characteristicValue);

    void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status);

    void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, int status);
}
