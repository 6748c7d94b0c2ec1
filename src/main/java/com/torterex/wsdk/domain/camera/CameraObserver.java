package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

/**
 * Older observer form that only receives the changed fields.
 *
 * @deprecated use {@link ICameraObserver}
 */
@Deprecated
public interface CameraObserver {
    void onDataChanged(EnumSet<CameraFields> fieldsChanged);
}
