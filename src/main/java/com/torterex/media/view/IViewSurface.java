package com.torterex.media.view;

import android.view.Surface;

/**
 * A view that provides a Surface and reports when it is ready or gone.
 */
public interface IViewSurface
{

    Surface getSurface();

    void setSurfaceListener(OnSurfaceStatusChangedListener listener);

    boolean isSurfaceReady();
}
