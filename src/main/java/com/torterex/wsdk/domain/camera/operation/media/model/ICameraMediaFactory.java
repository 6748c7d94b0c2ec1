package com.torterex.wsdk.domain.camera.operation.media.model;

/**
 * Turns a parsed media-list entry into the caller's media type.
 */
public interface ICameraMediaFactory<T> {
    T createCameraMedia(GpCameraMedia cameraMedia);
}
