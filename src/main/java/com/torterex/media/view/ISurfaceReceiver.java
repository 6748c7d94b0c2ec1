package com.torterex.media.view;

import android.support.annotation.Nullable;
import android.view.Surface;

public interface ISurfaceReceiver
{
    /**
     * No-op receiver for places that need a non-null one. It ignores every surface.
     */
    ISurfaceReceiver EMPTY = new ISurfaceReceiver()
    {
        @Override
        public void setSurface(@Nullable Surface surface)
        {
            // ignore
        }
    };

    /**
     * Hands a surface to this receiver
     *
     * @param surface the surface to use, or null
     */
    void setSurface(@Nullable Surface surface);
}
