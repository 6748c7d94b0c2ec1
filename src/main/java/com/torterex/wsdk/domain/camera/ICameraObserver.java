/*
 * Callback that receives a camera, its facade and the set of field groups that changed.
 */
package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

/**
 * Told which camera fields changed.
 */
public interface ICameraObserver {
    void onDataChanged(GoProCamera camera, CameraFacade cameraFacade, EnumSet<CameraFields> fieldsChanged);
}
