/*
 * Delivers image, boundary and error callbacks to registered listeners, posting every delivery to
 * the supplied handler so the counters and the enabled flag are only touched on that handler's
 * thread. init arms delivery for a request of a given frame count. Each image delivery advances
 * the frame index, and delivery stops after the requested count, a boundary marker, or the first
 * error. Any later notification is dropped until init is called again.
 */
package com.torterex.media;

import android.net.Uri;
import android.os.Handler;

import com.torterex.common.Log;
import com.torterex.common.SafeStateObservable;

import java.util.List;

/**
 * Observable for image extracted.
 */
public class ImageObservable extends SafeStateObservable<IImageListener> {

    private static final String TAG = ImageObservable.class.getSimpleName();

    private final Handler mEventHandler;
    private int mRequestedFrameCount;
    /**
     * Zero-based index of the next image frame, passed to listeners and reset by init.
     */
    protected int mFrameIdx;
    /**
     * Gate for all deliveries; it starts false, so nothing is delivered before init has run on the
     * handler.
     */
    private boolean mIsEnabled;

    public ImageObservable(Handler handler) {
        mEventHandler = handler;
    }

    public void init(final int requestedFrameCount) {
        // Posted rather than applied directly so the reset runs after any notifications already
        // queued on the handler.
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestedFrameCount/enold," + requestedFrameCount + "," + mIsEnabled);
                mRequestedFrameCount = requestedFrameCount;
                mFrameIdx = 0;
                mIsEnabled = true;
            }
        });
    }

    public void notifyOnImage(long jobId, Uri uri, ImageOutputFormat outputFormat, int imageWidth, int imageHeight, long exactPresentationTimeUs) {
        notifyOnImageInternal(jobId, uri, outputFormat, imageWidth, imageHeight, exactPresentationTimeUs, 0);
    }

    /**
     * Boundary start carries flag 1 and no image; once delivered it disables further
     * notifications.
     */
    public void notifyOnBoundaryStart(long jobId) {
        notifyOnImageInternal(jobId, null, null, 0, 0, 0, 1);
    }

    public void notifyOnBoundaryEnd(long jobId, long exactPresentationTimeUs) {
        notifyOnImageInternal(jobId, null, null, 0, 0, exactPresentationTimeUs, 2);
    }

    public void notifyOnError(final long jobId, final long exactPresentationTimeUs, final int errorId, final
    Exception exception) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first error of a request reaches listeners; it also blocks image
                // notifications until the next init.
                if (!mIsEnabled) {
                    Log.i(TAG, "notifyOnError, notifications disabled");
                    return;
                }

                mIsEnabled = false;
                Log.d(TAG, "notifyOnError,id/errorId," + Long.toHexString(jobId) + "," + errorId);
                List<IImageListener> observers = getObservers();
                for (IImageListener listener : observers) {
                    listener.onError(jobId, exactPresentationTimeUs, errorId, exception);
                }
            }
        });
    }

    private void notifyOnImageInternal(final long jobId, final Uri uri, final ImageOutputFormat outputFormat, final
    int imageWidth, final int imageHeight, final long exactPresentationTimeUs, final int flags) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsEnabled) {
                    Log.i(TAG, "notifyOnImage, notifications disabled");
                    return;
                }

                List<IImageListener> observers = getObservers();
                Log.d(TAG, "notifyOnImage,id/time/frmidx/frmcount/flags/obscount," + Long.toHexString(jobId)
                        + "," + exactPresentationTimeUs + "," + mFrameIdx + "," + mRequestedFrameCount
                        + "," + flags + "," + observers.size());

                for (IImageListener listener : observers) {
                    listener.onImage(jobId, uri, outputFormat, imageWidth, imageHeight, exactPresentationTimeUs,
                            mFrameIdx, flags);
                }

                // Example: after init(3), three images arrive with indices 0, 1 and 2; after the
                // third, mFrameIdx becomes 3, which is not below 3, so delivery stops. Boundary
                // flags end delivery without advancing the index.
                if ((flags & 2) > 0 || (flags & 1) > 0) {
                    // if boundary start or end flag is set, disable observer notification.
                    Log.i(TAG, "notifyOnImageInternal: disabling,flags," + Integer.toHexString(flags));
                    mIsEnabled = false;
                } else {
                    mFrameIdx++;

                    // enable again if there are more frames
                    mIsEnabled = (mFrameIdx < mRequestedFrameCount);
                }
            }
        });
    }

}
