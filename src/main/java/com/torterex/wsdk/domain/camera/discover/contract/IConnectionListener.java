package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Progress of a connection: status 1 connecting, 2 connected, 3 disconnected, others errors.
 */
public interface IConnectionListener {

    void onConnectionStatusChanged(int status);

    void onWifiPairingNeeded(IWifiPairingHelper pairHelper, int algorithmId);
}
