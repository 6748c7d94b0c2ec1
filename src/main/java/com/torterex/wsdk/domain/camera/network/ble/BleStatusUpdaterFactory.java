/*
 * Creates BLE status updaters that share one device, disconnection monitor and connected flag, all
 * fixed when the factory is built.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.IStatusUpdaterFactory;

public class BleStatusUpdaterFactory implements IStatusUpdaterFactory {
    private final Context mContext;
    private final Wireless20Device mWireless20Device;
    private final IDisconnectionMonitor mDisconnectionMonitor;
    private final boolean mIsConnected;

    public BleStatusUpdaterFactory(@NonNull Context context,
                                   @NonNull Wireless20Device wireless20Device,
                                   @NonNull IDisconnectionMonitor disconnectionMonitor, boolean connected) {
        mContext = context;
        mWireless20Device = wireless20Device;
        mDisconnectionMonitor = disconnectionMonitor;
        mIsConnected = connected;
    }

    @Override
    public IStatusUpdater createStatusUpdater(CameraDefinition cameraDefinition) {
        return new BleStatusUpdater(mContext, mWireless20Device, mDisconnectionMonitor, mIsConnected);
    }
}
