/*
 * Adapts a TextureView to a Surface-based interface. When the view's texture becomes available, it
 * wraps the texture in a new Surface and reports it with the size to a status listener. When the
 * texture is destroyed, it reports that, releases the Surface and lets the view free the texture.
 * Width and height follow the latest callback and are zero after destroy.
 */
package com.torterex.media.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.torterex.common.Log;

public class TextureViewSurface implements IViewSurface
{
    public static final String TAG = TextureViewSurface.class.getSimpleName();

    /**
     * A no-op listener keeps mSurfaceListener non-null, so callbacks need no null checks.
     */
    private static OnSurfaceStatusChangedListener DEFAULT_LISTENER = new OnSurfaceStatusChangedListener()
    {
        @Override
        public void onSurfaceReady(Surface surface, int width, int height)
        {
            // ignore
        }

        @Override
        public void onSurfaceDestroyed()
        {
            // ignore
        }
    };

    private TextureView mView;

    private OnSurfaceStatusChangedListener mSurfaceListener = DEFAULT_LISTENER;

    private Surface mSurface;

    int mWidth;

    int mHeight;

    public TextureViewSurface(TextureView view)
    {
        Log.d(TAG, "holder/view, " + toString() + "," + view.toString());
        mView = view;

        mView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            public void onSurfaceTextureAvailable(SurfaceTexture textureSurface, int width, int height)
            {
                Log.d(TAG, "onSurfaceTextureAvailable holder,w/h, " + toString() + "," + width
                    + "," + height);


                // release any previous surface first
                releaseSurfaceInternal();

                mSurface = new Surface(textureSurface);

                // The listener is called before mWidth and mHeight are updated, so during the
                // callback those fields still hold the previous values; the new size comes in the
                // arguments.
                mSurfaceListener.onSurfaceReady(mSurface, width, height);

                mWidth = width;
                mHeight = height;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                mWidth = width;
                mHeight = height;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                Log.d(TAG, "onSurfaceTextureDestroyed");

                mWidth = 0;
                mHeight = 0;

                // The listener hears of the destroy while the Surface is still valid; it is
                // released only afterwards.
                mSurfaceListener.onSurfaceDestroyed();

                releaseSurfaceInternal();

                // true lets the TextureView release the SurfaceTexture
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
            }
        });
    }

    public View getView()
    {
        return mView;
    }

    public Surface getSurface()
    {
        return mSurface;
    }

    public void setSurfaceListener(OnSurfaceStatusChangedListener listener)
    {
        mSurfaceListener = (listener == null) ? DEFAULT_LISTENER : listener;
        // Replays the ready callback for a listener set after the texture callback has already
        // run.
        if (isSurfaceReady())
        {
            // if already ready, then we might have missed the actual callback
            mSurfaceListener.onSurfaceReady(mSurface, mWidth, mHeight);
        }
    }

    @Override
    public boolean isSurfaceReady()
    {
        // Readiness comes from the view, not from whether mSurface is set.
        return mView.isAvailable();
    }

    private void releaseSurfaceInternal()
    {
        if (mSurface != null)
        {
            Log.d(TAG, "mSurface.release");
            mSurface.release();
            // Nulling the field stops a second release and makes getSurface return null after
            // destroy.
            mSurface = null;
        }
    }
}
