/*
 * Adapts a CameraObserver to the ICameraObserver interface by passing only the changed-field set
 * on to the wrapped observer and dropping the camera and facade arguments. Equality and hash code
 * both delegate to the wrapped observer.
 */
package com.torterex.wsdk.domain.camera;

import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

class CameraObserverAdapter implements ICameraObserver
{
    private final CameraObserver mCameraObserver;

    public CameraObserverAdapter(@NonNull final CameraObserver cameraObserver)
    {
        this.mCameraObserver = cameraObserver;
    }

    @Override
    public void onDataChanged(final GoProCamera camera, final CameraFacade cameraFacade, final EnumSet<CameraFields> fieldsChanged)
    {
        mCameraObserver.onDataChanged(fieldsChanged);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        final CameraObserverAdapter adapter = (CameraObserverAdapter) o;

        // Two distinct adapters wrapping equal observers compare equal, and hashCode below uses
        // the same observer, so the equals and hashCode contract holds.
        return this.mCameraObserver.equals(adapter.mCameraObserver);
    }

    @Override
    public int hashCode()
    {
        return this.mCameraObserver.hashCode();
    }
}
