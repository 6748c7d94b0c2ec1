package com.torterex.wsdk.domain.camera;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide register of connected cameras, by guid.
 */
public final class CameraCollection {

    private static final CameraCollection sInstance = new CameraCollection();

    private final Map<String, GoProCamera> mCameras = new LinkedHashMap<>();

    private CameraCollection() {
    }

    public static CameraCollection getInstance() {
        return sInstance;
    }

    /**
     * Replaces a camera with the same guid.
     */
    public synchronized void add(GoProCamera camera) {
        mCameras.put(camera.getGuid(), camera);
    }

    /**
     * Removes the camera only if it is the one registered under its guid.
     */
    public synchronized void remove(GoProCamera camera) {
        if (mCameras.get(camera.getGuid()) == camera) {
            mCameras.remove(camera.getGuid());
        }
    }

    /**
     * @return the camera, or null for an unknown or null guid
     */
    public synchronized GoProCamera get(String guid) {
        return guid == null ? null : mCameras.get(guid);
    }
}
