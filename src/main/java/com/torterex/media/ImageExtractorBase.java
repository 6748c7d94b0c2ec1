package com.torterex.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.MainThread;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.common.concurrent.JobBase;
import com.torterex.common.concurrent.JobManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Class for image extraction.
 */
public abstract class ImageExtractorBase implements IImageExtractor {

    private static final String TAG = ImageExtractorBase.class.getSimpleName();

    /**
     * Directory name where image files are extracted in the cache dir {@link #getCacheRootDir}.
     */
    private static final String IMAGE_EXT_DIR_NAME = "gpimageext";

    /**
     * Default image JPEG quality from 0 to 100.
     */
    public static final int DEFAULT_IMAGE_QUALITY = 80;

    /**
     * Default image output format.
     */
    public static final ImageOutputFormat DEFAULT_IMAGE_OUTPUT_FORMAT = ImageOutputFormat.JPEG;

    /**
     * Cache directory where images are written.
     */
    protected final File mCacheRootDir;

    /**
     * Interface to notify received images.
     */
    protected final ImageObservable mImageObservable;

    /**
     * Handler registered to the caller's thread.
     */
    protected final Handler mEventHandler;

    /**
     * Job scheduler backed by a single worker thread.
     */
    protected JobManager<JobBase> mJobManager;

    /**
     * Application context.
     */
    protected final WeakReference<Context> mContextRef;

    /**
     * Sequential executor for synchronous operations.
     */
    private final ExecutorService mExecutor;

    /**
     * Internal error id in case of errors.
     */
    protected int mErrorId;

    /**
     * Associated exception.
     */
    protected Exception mException;

    /**
     * Ctor.
     *
     * @param context Application context.
     */
    public ImageExtractorBase(Context context) {
        // Held weakly so the extractor does not keep the context alive. The constructor reads the
        // context directly, so a context is only needed here.
        mContextRef = new WeakReference<>(context);

        // The external cache is used when available. When getExternalCacheDir() returns null, it
        // falls back to the internal cache.
        mCacheRootDir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
                : context.getCacheDir(), IMAGE_EXT_DIR_NAME);
        // The result of mkdirs is ignored. The directory is also passed to GPFileUtil.deleteFile
        // by CleanupRootJob on every prepare.
        mCacheRootDir.mkdirs();

        // Bound to the looper of the constructing thread, so that thread needs a Looper. Error
        // state, the job manager and observers are changed through posts to this handler.
        mEventHandler = new Handler();
        mImageObservable = new ImageObservable(mEventHandler);
        // One worker thread, named after the cache directory. Every JobManager created by prepare
        // shares it, so jobs run one at a time.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, IMAGE_EXT_DIR_NAME);
            }
        });
    }

    @Override
    public void setOutputFormat(ImageOutputFormat outputFormat) {
        // do nothing.
    }

    @Override
    public void setOutputQuality(int outputQuality) {
        // do nothing.
    }

    @Override
    public void registerObserver(final IImageListener listener) {
        // Registration is posted. A listener registered just before a notification is posted will
        // be in the list when that notification runs, because the handler is FIFO.
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mImageObservable.registerObserver(listener);
                Log.d(TAG, "registerObserver obs count," + mImageObservable.getObservers().size());
            }
        });
    }

    @Override
    public void unregisterObserver(final IImageListener listener) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mImageObservable.unregisterObserver(listener);
                Log.d(TAG, "unregisterObserver obs count," + mImageObservable.getObservers().size());
            }
        });
    }

    @Override
    public void prepare(Uri uri) {
        prepare(uri, C.OUTPUT_WIDTH_SAME_AS_SOURCE, C.OUTPUT_HEIGHT_SAME_AS_SOURCE, C.CLIP_LENGTH_SAME_AS_SOURCE);
    }

    /**
     * Convenience method for extraction initialization with one or more thumbnails. Note it
     * initializes the internal job manager.
     *
     * @param uri       {@link Uri} to the file of the source video
     * @param outWidth  target output width in pixels
     * @param outHeight target output height in pixels
     */
    @Override
    public void prepare(final Uri uri, final int outWidth, final int outHeight, final long clipLengthUs) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "prepare, isPrepared," + uri.getPath() + "," + isPrepared());
                    mErrorId = 0;
                    mException = null;
                    // isPrepared() is false in this class. With subclasses, a second prepare
                    // without reset reports error 1 with a null exception.
                    if (isPrepared()) {
                        mErrorId = 1;
                        mImageObservable.notifyOnError(0, 0, mErrorId, mException);
                        return;
                    }
                    // A fresh manager on each prepare, wrapping the same single-thread executor.
                    mJobManager = new JobManager<>(mExecutor);

                    // clean up the root dir
                    mJobManager.enqueueJob(new CleanupRootJob());

                    doPrepare(uri, outWidth, outHeight, clipLengthUs);
                } catch (Exception e) {
                    // release all resources.
                    if (mJobManager != null) {
                        mJobManager.cancelAll();
                        mJobManager.enqueueJob(new ResetJob(null));
                    }

                    mErrorId = 4;
                    mException = e;
                    mImageObservable.notifyOnError(0, 0, mErrorId, mException);
                }
            }
        });
    }

    @Override
    public void reset(final IImageExtractor.IResetListener resetListener) {
        Log.d(TAG, "reset");
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                resetInternal(resetListener);
            }
        });
    }

    /**
     * Internal reset method that runs on the caller's thread context.
     */
    @MainThread
    private void resetInternal(IResetListener resetListener) {
        Log.d(TAG, "resetInternal");
        // set settings to default
        mErrorId = 0;
        mException = null;

        // Observers are dropped before cancelling, so cancelled jobs reach no listener.
        mImageObservable.unregisterAll();
        // If prepare never created a manager, no ResetJob is queued and the reset listener is
        // never called.
        if (mJobManager != null) {
            mJobManager.cancelAll();

            // enqueue a job for cleaning up internal resources
            mJobManager.enqueueJob(new ResetJob(resetListener));
        }
    }

    @Override
    public File getCacheRootDir() {
        return mCacheRootDir;
    }

    @Override
    public void cancelAll() {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mJobManager != null) {
                    mJobManager.cancelAll();
                }
            }
        });
    }

    /**
     * Posted to the handler like the other calls.
     */
    @Override
    public void cancel(final int jobId) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                // remove job from the job queue so it won't be processed
                JobBase job = mJobManager != null ? mJobManager.cancelJob(jobId) : null;

                // The directory is derived from the id even when no job was found. CleanupTask tolerates a
                // null job.
                File jobDir = getJobOutputDir(jobId);

                // and delete resources asynchronously
                new CleanupTask(job, jobDir).execute();
            }
        });
    }

    /**
     * Get the job output directory.
     *
     * @param jobId Id of the job
     * @return root directory
     */
    protected File getJobOutputDir(long jobId) {
        // Decimal id as the directory name, e.g. job 42 maps to <cacheRoot>/42. Logs print ids in
        // hex.
        return new File(getCacheRootDir(), Long.toString(jobId));
    }

    /**
     * Enqueue the extraction job to the job manager.
     *
     * @param job job instance
     * @return job id
     */
    protected long enqueueJob(final JobBase job) {
        // The id is returned before this runnable runs. Rejection is reported only through onError
        // carrying that id.
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Error 4 here also makes verifyRequestParameters reject later requests.
                    if (!isPrepared()) {
                        mErrorId = 4;
                        mException = new java.io.IOException("ImageExtractor.enqueueJob");
                        mImageObservable.notifyOnError(job.id(), 0, mErrorId, mException);
                        return;
                    }

                    mJobManager.enqueueJob(job);
                    Log.d(TAG, "enqueueJob,jobid," + Long.toHexString(job.id()));
                } catch (Exception e) {
                    mErrorId = 5;
                    mException = e;
                    mImageObservable.notifyOnError(job.id(), 0, mErrorId, mException);
                    return;
                }
            }
        });
        return job.id();
    }

    @Override
    public long getFramesAt(long timeUs, int count) {
        // -1L is passed as the clip length when none is given.
        return getFramesAt(timeUs, count, -1L);

    }

    @Override
    public long getFramesAt(long timeUs, int count, long clipLengthUs) {
        // Invalid time or count returns -1 with no onError. Only the error-4 state notifies.
        if (!verifyRequestParameters(timeUs, count)) {
            return -1L;
        }
        return enqueueJob(createGetFramesAtJob(timeUs, count, clipLengthUs));
    }

    @Override
    public long getFramesAfter(long timeUs, int count) {
        return getFramesAfter(timeUs, count, -1L);
    }

    @Override
    public long getFramesAfter(long timeUs, int count, long clipLengthUs) {
        if (!verifyRequestParameters(timeUs, count)) {
            return -1L;
        }
        return enqueueJob(createGetFramesAfterJob(timeUs, count, clipLengthUs));
    }

    @Override
    public long getFramesBefore(long timeUs, int count) {
        return getFramesBefore(timeUs, count, -1L);
    }

    @Override
    public long getFramesBefore(long timeUs, int count, long clipLengthUs) {
        if (!verifyRequestParameters(timeUs, count)) {
            return -1L;
        }
        return enqueueJob(createGetFramesBeforeJob(timeUs, count, clipLengthUs));
    }

    /**
     * Validate the request parameters and the current error state.
     *
     * @param timeUs requested time in microseconds
     * @param count  requested frame count
     * @return true if the request can be enqueued.
     */
    private boolean verifyRequestParameters(long timeUs, int count) {
        if (timeUs < 0) {
            Log.e(TAG, "invalid time," + timeUs);
            return false;
        }
        if (count <= 0) {
            Log.e(TAG, "invalid count," + count);
            return false;
        }
        // a failed prepare blocks further requests
        if (mErrorId == 4) {
            mImageObservable.notifyOnError(0, timeUs, mErrorId, mException);
            return false;
        }
        mErrorId = 0;
        mException = null;
        return true;
    }

    /**
     * Initialization method for extraction.
     *
     * @param uri       {@link Uri} to the file of the source video
     * @param outWidth  target output width in pixels
     * @param outHeight target output height in pixels
     * @throws IOException
     */
    protected abstract void doPrepare(Uri uri, int outWidth, int outHeight, long clipLengthUs) throws IOException;

    protected abstract JobBase createGetFramesAtJob(long timeUs, int count, long clipLengthUs);

    protected abstract JobBase createGetFramesAfterJob(long timeUs, int count, long clipLengthUs);

    protected abstract JobBase createGetFramesBeforeJob(long timeUs, int count, long clipLengthUs);

    /**
     * Check if it's in prepared state.
     *
     * @return true if it's prepared.
     */
    protected boolean isPrepared() {
        // Subclasses must override this. With this default, every job posted by enqueueJob is
        // rejected with error 4.
        return false;
    }

    /**
     * Do reset internal.
     */
    protected void doReset() {

    }

    /**
     * Job that resets internal resources and then notifies the reset listener.
     */
    private class ResetJob extends JobBase {

        private final WeakReference<IResetListener> mResetListenerRef;

        ResetJob(IResetListener resetListener) {
            // Negative id from milliseconds since boot.
            super(-SystemClock.elapsedRealtime());
            // Held weakly. If the listener is collected first, onResetDone is skipped.
            mResetListenerRef = new WeakReference<>(resetListener);
        }

        @Override
        public Void call() throws Exception {
            long startTime = SystemClock.elapsedRealtime();
            doReset();
            Log.d(TAG, "doReset: elapsed," + (SystemClock.elapsedRealtime() - startTime));
            // The callback is delivered on the handler thread, not the worker.
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    IResetListener resetListener = mResetListenerRef.get();
                    if (resetListener != null) {
                        resetListener.onResetDone();
                    }
                }
            });
            return null;
        }
    }

    /**
     * Class to clean up working files.
     */
    private static class CleanupTask extends AsyncTask<Void, Void, Void> {

        private final JobBase mJob;
        private final File mJobDir;

        CleanupTask(JobBase job, File jobDir) {
            mJob = job;
            mJobDir = jobDir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mJob != null) {
                    // Waits at most one second for the job. Timeout or failure is only printed,
                    // and the directory is deleted in finally regardless.
                    mJob.get(1, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // yes we catch all exceptions since we want to ensure complete release
            } finally {
                Log.d(TAG, "delete: " + mJobDir.toString());
                GPFileUtil.deleteFile(mJobDir);
            }
            return null;
        }
    }

    /**
     * Class to clean up top-level root directory.
     */
    private class CleanupRootJob extends JobBase {

        private final File mClipRootDir;

        protected CleanupRootJob() {
            // All root cleanup jobs share id -1.
            super(-1L);
            // Captured at construction, before the job runs.
            mClipRootDir = getCacheRootDir();
        }

        @Override
        public Void call() throws Exception {
            Log.d(TAG, "delete: " + mClipRootDir.getPath());
            GPFileUtil.deleteFile(mClipRootDir);
            return null;
        }
    }

}
