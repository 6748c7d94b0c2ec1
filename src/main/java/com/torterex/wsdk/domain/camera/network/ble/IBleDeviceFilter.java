package com.torterex.wsdk.domain.camera.network.ble;

import java.util.List;
import java.util.UUID;

/**
 * Chooses the BLE devices a scan reports: the service UUIDs become platform scan filters, then
 * accept() decides per result.
 */
public interface IBleDeviceFilter {

    List<UUID> getSupportedServiceUUIDs();

    boolean accept(IBleScanResult scanResult);
}
