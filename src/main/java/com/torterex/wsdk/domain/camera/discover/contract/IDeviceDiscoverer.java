package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Discovers cameras over one kind of network.
 */
public interface IDeviceDiscoverer<T> {

    void startDiscovery(IDiscoveryListener<T> listener);

    void stopDiscovery();

    /**
     * Discovers nothing; for networks that cannot be scanned here.
     */
    IDeviceDiscoverer EMPTY = new IDeviceDiscoverer() {
        @Override
        public void startDiscovery(IDiscoveryListener listener) {
            // nothing to scan
        }

        @Override
        public void stopDiscovery() {
            // nothing to stop
        }
    };
}
