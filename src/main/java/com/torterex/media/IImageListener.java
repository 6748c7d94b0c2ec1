package com.torterex.media;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

/**
 * Interface for a callback that the {@link IImageExtractor} can use to return status/progress/etc for an image decode/resize request
 */
public interface IImageListener
{
    /**
     * No-op listener to pass where a listener is required but no result is wanted; both callbacks
     * discard their arguments. The ERROR_ID_* values below are not in declaration order and 2 is
     * unused. Their numbers are what onError receives, so a new code needs a value not already
     * taken. IMAGE_FLAG_START_OF_STREAM and IMAGE_FLAG_END_OF_STREAM use separate bits, 1 and 2.
     */
    IImageListener EMPTY = new IImageListener()
    {
        // Callbacks are annotated for the main thread, so implementations should return quickly.
        @MainThread
        @Override
        public void onImage(long requestId, @Nullable Uri uri, ImageOutputFormat format, int width, int height,
                            long decodeTimeMs, int imageFlags, int bufferLength)
        {}

        @MainThread
        @Override
        public void onError(long requestId, long requestTimeMs, int errorId, @Nullable Exception ex)
        {}
    };

    /** No error was encountered */
    int ERROR_ID_NONE = 0;

    /** Processor was previously initialized */
    int ERROR_ID_ALREADY_PREPARED = 1;

    /** Processor was not prepared prior to this call */
    int ERROR_ID_NOT_PREPARED = 4;

    /** Error during processing/decoding/requests/codec/etc */
    int ERROR_ID_ERROR_DURING_PROCESSING = 3;

    /** Could not add request to the queue */
    int ERROR_ID_ERROR_DURING_REQUEST_QUEUE = 5;

    /** Request timed out prior to successfully decoding the image */
    int ERROR_ID_REQUEST_TIMED_OUT = 6;

    /** Resolution of the input is not supported given current context */
    int ERROR_ID_RESOLUTION_NOT_SUPPORTED = 7;

    /** No flags on the image */
    int IMAGE_FLAG_NONE = 0;

    /** Image is the first image of the stream/sequence */
    int IMAGE_FLAG_START_OF_STREAM = 1;

    /** Image is the the last image of the stream/sequence */
    int IMAGE_FLAG_END_OF_STREAM = 2;

    /**
     * This is called whenever a single image is processed
     *
     * @param reqId The unique ID provided when the request was made
     * @param outputFile Fully qualified path where the decoded file is stored. If this value is null, a processed
     *                   buffer may be available (see {@link ImageOutputFormat#INTERNAL_BUFFER})
     * @param outputFormat The ID that represents the output format or null if an error occurred in processing
     * @param width In pixels (width is first dimension of YUV_420 images)
     * @param height In pixels (final dimension of YUV_420 images)
     * @param presentationTimeUs MP4 presentation time in micros (or -1 if not from MP4)
     * @param imageFlags {@link #IMAGE_FLAG_START_OF_STREAM}, {@link #IMAGE_FLAG_END_OF_STREAM}, or {@link #IMAGE_FLAG_NONE}
     * @param yuvMemLength Number of sub buffers (if decoded into internal buffer), otherwise 0
     */
    @MainThread
    void onImage(long reqId, @Nullable Uri outputFile, ImageOutputFormat outputFormat, int width, int height,
                 long presentationTimeUs, int imageFlags, int yuvMemLength);

    /**
     * This is called if an error was encountered while processing the request
     *
     * @param reqId The unique ID provided when the request was made
     * @param reqTimeMs Uptime in ms of when the request was made
     * @param errorFlags One of ERROR_ID_* to indicate the type of error
     * @param ex Exception thrown during request or null if not known
     */
    @MainThread
    void onError(long reqId, long reqTimeMs, int errorFlags, @Nullable Exception ex);
}
