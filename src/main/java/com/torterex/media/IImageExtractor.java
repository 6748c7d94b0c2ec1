/*
 * Declares the image extraction contract: set the output format and quality, register
 * IImageListener observers, prepare a source Uri, optionally with output size and clip length,
 * then request a count of frames at, after or before a time in microseconds. Each request returns
 * a long, and cancel takes an int job id.
 */
package com.torterex.media;

import android.net.Uri;

import java.io.File;

/**
 * Extracts still images from a video at given times; results reach the registered listeners.
 */
public interface IImageExtractor {

    interface IResetListener {
        void onResetDone();
    }

    void setOutputFormat(ImageOutputFormat outputFormat);

    void setOutputQuality(int outputQuality);

    void registerObserver(IImageListener listener);

    void unregisterObserver(IImageListener listener);

    void prepare(Uri uri);

    void prepare(Uri uri, int outWidth, int outHeight, long clipLengthUs);

    /**
     * Reset reports that it is done through the listener it is given, not through a return value.
     */
    void reset(IResetListener resetListener);

    File getCacheRootDir();

    void cancelAll();

    void cancel(int jobId);

    long getFramesAt(long timeUs, int count);

    long getFramesAt(long timeUs, int count, long clipLengthUs);

    long getFramesAfter(long timeUs, int count);

    long getFramesAfter(long timeUs, int count, long clipLengthUs);

    long getFramesBefore(long timeUs, int count);

    long getFramesBefore(long timeUs, int count, long clipLengthUs);
}
