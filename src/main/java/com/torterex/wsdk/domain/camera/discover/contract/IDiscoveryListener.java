package com.torterex.wsdk.domain.camera.discover.contract;

import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;

import java.util.List;

/**
 * Receives the whole current list of discovered records on every change.
 */
public interface IDiscoveryListener<T> {
    void onDiscoveredRecordsChanged(GpCameraDiscoverer cameraDiscoverer, List<T> records);
}
