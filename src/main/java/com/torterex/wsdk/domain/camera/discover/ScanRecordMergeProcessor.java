package com.torterex.wsdk.domain.camera.discover;

import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.util.Locale;

/**
 * Decides whether a new scan record is the same camera as an existing one: a BLE advert carries
 * the end of the camera's Wi-Fi MAC address, which must match the Wi-Fi record's address.
 */
class ScanRecordMergeProcessor {

    boolean canMergeScanRecord(GpNetworkType type, GpScanRecord newRecord, GpScanRecord existing) {
        if (existing.getTypes().contains(type)) {
            return false;
        }
        if (type == GpNetworkType.WIFI) {
            return matches(newRecord.getExtra("extra_wifi_mac_address"),
                    existing.getExtra("extra_ble_partial_wifi_mac_address"));
        }
        if (type == GpNetworkType.BLE) {
            return matches(existing.getExtra("extra_wifi_mac_address"),
                    newRecord.getExtra("extra_ble_partial_wifi_mac_address"));
        }
        return false;
    }

    /**
     * True when the hex digits of the full MAC address end with those of the partial one.
     */
    private static boolean matches(String wifiMacAddress, String partialWifiMacAddress) {
        if (wifiMacAddress == null || partialWifiMacAddress == null) {
            return false;
        }
        String partial = hexDigits(partialWifiMacAddress);
        return partial.length() > 0 && hexDigits(wifiMacAddress).endsWith(partial);
    }

    private static String hexDigits(String address) {
        return address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }
}
