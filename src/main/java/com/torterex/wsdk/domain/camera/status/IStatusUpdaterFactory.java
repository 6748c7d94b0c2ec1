package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;

/**
 * Builds the status updater of one network for a camera.
 */
public interface IStatusUpdaterFactory {
    IStatusUpdater createStatusUpdater(CameraDefinition cameraDefinition);
}
