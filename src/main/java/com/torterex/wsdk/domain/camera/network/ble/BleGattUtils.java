package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Lookups on a connected BluetoothGatt.
 */
public class BleGattUtils {

    /**
     * Null when there is no gatt, or it lacks the service or the characteristic.
     */
    public static BluetoothGattCharacteristic getServiceCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    public static boolean isNull(Object object) {
        return object == null;
    }
}
