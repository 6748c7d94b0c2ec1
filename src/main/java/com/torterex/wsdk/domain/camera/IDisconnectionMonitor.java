package com.torterex.wsdk.domain.camera;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches one network link to a camera and reports its changes as local broadcasts.
 */
public interface IDisconnectionMonitor {

    void start();

    void stop();

    void reconnect();

    void disconnect();

    /**
     * Filter for the broadcasts this monitor sends; read them with {@link #unpackBroadcast}.
     */
    IntentFilter createIntentFilterForResult();

    GpNetworkInfo unpackBroadcast(Intent intent);

    /**
     * State of a link as carried by a monitor broadcast.
     */
    class GpNetworkInfo {
        public final GpNetworkType NetworkType;
        public final boolean Connected;
        public final int Reason;
        public final String NetworkIdentifier;

        public GpNetworkInfo(GpNetworkType networkType, boolean connected, String networkIdentifier) {
            this(networkType, connected, 0, networkIdentifier);
        }

        public GpNetworkInfo(GpNetworkType networkType, boolean connected, int reason, String networkIdentifier) {
            NetworkType = networkType;
            Connected = connected;
            Reason = reason;
            NetworkIdentifier = networkIdentifier;
        }
    }
}
