package com.torterex.wsdk.domain.camera.network.ble;

import java.util.List;

/**
 * Receives the scanner's current device list, strongest signal first.
 */
public interface IBleDeviceScannerListener {

    void onScanResult(List<IBleScanResult> records);
}
