package com.torterex.wsdk.domain.contract;

/**
 * Tells whether the phone's current network is a camera's.
 */
public interface ICameraNetworkMonitor {

    boolean isCurrentNetworkACamera();

    boolean shouldMonitorWifiStrength();

    /**
     * Knows of no camera network and watches nothing.
     */
    ICameraNetworkMonitor EMPTY = new ICameraNetworkMonitor() {
        @Override
        public boolean isCurrentNetworkACamera() {
            return false;
        }

        @Override
        public boolean shouldMonitorWifiStrength() {
            return false;
        }
    };
}
