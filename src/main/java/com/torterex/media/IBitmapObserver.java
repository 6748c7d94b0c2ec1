package com.torterex.media;

import android.graphics.Bitmap;
import android.support.annotation.WorkerThread;

/**
 * Public interface for bitmap observers
 */
public interface IBitmapObserver {

    /**
     * No-op observer to pass instead of null. It ignores every frame, and its width, height,
     * format and timestamp are unused.
     */
    IBitmapObserver EMPTY = new IBitmapObserver() {
        @WorkerThread
        @Override
        public void processBitmap(Bitmap bmp, int width, int height, Bitmap.Config imageFormat, long frameWallTimeUs) {
            // Do nothing
        }
    };

    /**
     * Callback to propagate decoded and displayed images
     *
     * @param imageFormat The image format of the bitmap
     * @param frameWallTimeUs The frame wall time (time stamped from video source)
     */
    @WorkerThread
    void processBitmap(Bitmap bmp, int width, int height, Bitmap.Config imageFormat, long frameWallTimeUs);

}
