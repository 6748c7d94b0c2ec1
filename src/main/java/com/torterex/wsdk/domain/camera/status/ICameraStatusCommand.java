package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.AsyncHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyHttpStatusUpdater;

/**
 * A status a camera can be asked for. Each updater registers itself through the overload of its
 * own type, so the command sets itself up for that transport.
 */
public interface ICameraStatusCommand {

    int getStatusId();

    void register(BleStatusUpdater updater);

    void unregister(BleStatusUpdater updater);

    void register(GpControlHttpStatusUpdater updater);

    void unregister(GpControlHttpStatusUpdater updater);

    void register(LegacyHttpStatusUpdater updater);

    void unregister(LegacyHttpStatusUpdater updater);

    void register(AsyncHttpStatusUpdater updater);

    void unregister(AsyncHttpStatusUpdater updater);
}
