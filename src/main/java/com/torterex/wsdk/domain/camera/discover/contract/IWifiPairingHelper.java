package com.torterex.wsdk.domain.camera.discover.contract;

import com.torterex.wsdk.domain.camera.network.wifipair.WifiPairingHelper;

/**
 * Pairs with a camera over Wi-Fi using the PIN the camera shows.
 */
public interface IWifiPairingHelper {
    WifiPairingHelper.WifiPairingResult pair(String ssid, String pin, String ipAddress);
}
