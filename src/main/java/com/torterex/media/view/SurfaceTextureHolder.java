/*
 * Captures the SurfaceTexture of a TextureView through its listener callbacks and lets a worker
 * thread block in get until a texture arrives or the holder is released. All shared state is
 * guarded by one lock. onSurfaceTextureAvailable and release each signal the condition that get
 * waits on. prepare must run first to register the listener, and calling it after release lets get
 * wait again.
 */
package com.torterex.media.view;

import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.TextureView;

import com.torterex.common.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SurfaceTextureHolder
 *
 * Holds the SurfaceTexture of a TextureView and lets a worker thread wait until it is available.
 *
 */
public class SurfaceTextureHolder implements TextureView.SurfaceTextureListener
{
    public static final String TAG = SurfaceTextureHolder.class.getSimpleName();

    private SurfaceTexture mSurfaceTexture;

    private final Lock mLock = new ReentrantLock();

    private final Condition mAvailableCondition = mLock.newCondition();

    /**
     * Once set, get stops waiting and can return null; only prepare clears it.
     */
    private boolean mReleased;

    public void prepare(TextureView textureView)
    {
        prepare(textureView, null);
    }

    public void prepare(TextureView textureView, @Nullable SurfaceTexture surfaceTexture)
    {
        Log.d(TAG, "prepare");

        mLock.lock();

        try
        {
            mReleased = false;
            mSurfaceTexture = surfaceTexture;

            // A texture passed in is reattached to the view and stored, so get returns it at once
            // instead of waiting for the callback.
            if (surfaceTexture != null)
            {
                textureView.setSurfaceTexture(surfaceTexture);
            }

            textureView.setSurfaceTextureListener(this);
        }
        finally
        {
            mLock.unlock();

            Log.d(TAG, "prepare: unlocked");
        }
    }

    public void release()
    {
        Log.d(TAG, "release");

        mLock.lock();

        try
        {
            mSurfaceTexture = null;

            mReleased = true;
            // signalAll wakes every thread blocked in get.
            mAvailableCondition.signalAll();
        }
        finally
        {
            mLock.unlock();

            Log.d(TAG, "release: unlocked");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        Log.d(TAG, "onSurfaceTextureAvailable: sth/stx/w/h, " + Integer.toHexString(this.hashCode()) + "," +
            surfaceTexture.toString() +
            "," + width + "," + height);

        mLock.lock();

        try
        {
            mSurfaceTexture = surfaceTexture;

            // Wakes every waiting get, which now finds a non-null texture.
            mAvailableCondition.signalAll();
        }
        finally
        {
            mLock.unlock();

            Log.d(TAG, "SurfaceTextureHolder: unlocked");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        Log.d(TAG, "onSurfaceTextureDestroyed: sth/stx," + Integer.toHexString(this.hashCode()) + "," +
            surfaceTexture.toString());

        Log.d(TAG, "onSurfaceTextureDestroyed: return false to keep ownership");
        // Returning false tells TextureView not to release the texture, so it can be handed back
        // later through prepare; the stored field is not cleared here, so get still returns it.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }

    @WorkerThread
    @Nullable
    public SurfaceTexture get() throws InterruptedException
    {
        Log.d(TAG, "get: sth," + Integer.toHexString(this.hashCode()));

        mLock.lock();

        try
        {
            // A while loop rather than an if rechecks the state after every wakeup, since await
            // can return spuriously.
            while (mSurfaceTexture == null && !mReleased)
            {
                Log.d(TAG, "mAvailableCondition before await");
                // await gives up the lock while waiting and holds it again before it returns or
                // throws InterruptedException.
                mAvailableCondition.await();
                Log.d(TAG, "mAvailableCondition after await");
            }
        }
        finally
        {
            mLock.unlock();

            Log.d(TAG, "get: unlocked");
        }

        Log.d(TAG, "get: ret released/stx," + mReleased + "," + (mSurfaceTexture != null ? mSurfaceTexture.toString()
            : "null"));
        // Null here means release happened before any texture became available.
        return mSurfaceTexture;
    }

    public String toString()
    {
        return TAG + "(isReleased/stx," + mReleased + "," + mSurfaceTexture + ")";
    }
}
