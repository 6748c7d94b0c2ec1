package com.torterex.media.view;

import android.view.Surface;

/**
 * Told when a view's surface becomes ready or is destroyed.
 */
public interface OnSurfaceStatusChangedListener
{

    void onSurfaceReady(Surface surface, int width, int height);

    void onSurfaceDestroyed();
}
