package com.torterex.wsdk.domain.camera.discover.contract;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.ConnectionResult;

/**
 * A camera reachable over one network, which can be connected to (blocking).
 */
public interface IConnectable {

    GpNetworkType getNetworkType();

    ConnectionResult connect(IConnectionListener connectionListener) throws InterruptedException;

    void cancelConnection();
}
