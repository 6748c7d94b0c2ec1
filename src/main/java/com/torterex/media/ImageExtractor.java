package com.torterex.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;
import com.torterex.common.GPHttpUtil;
import com.torterex.common.Log;
import com.torterex.common.concurrent.JobBase;
import com.torterex.media.player.ExoPlayerController;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.IVideoStatusListener;
import com.torterex.media.view.ISurfaceReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Create and manage dedicated media pipeline(s) in order to retrieve 1 or more image from supplied uris
 * TODO: requests partially satisfied from cache will have a different execution path than mon cached frames. Refactor such that all requests are fulfilled on the playback thread.
 * Cache reads on playback thread allows assumption of state of decoder.
 */
public class ImageExtractor extends ImageExtractorBase {
    private static final String TAG = "ImageExtractor";

    private ExoPlayerController mExoPlayerController;
    private VideoRendererListener mVideoRendererListener;
    private ImageLruCache mImageLruCache;
    private ImageOutputFormat mOutputFormat = DEFAULT_IMAGE_OUTPUT_FORMAT;
    private int mOutputQuality = 80;
    /**
     * Ids start at the elapsed-realtime millisecond value and grow by one per job.
     */
    private AtomicLong mRequestCounter = new AtomicLong(SystemClock.elapsedRealtime());
    private final AtomicReference<IBitmapObserver> mBitmapObserverHolder = new AtomicReference<>(IBitmapObserver.EMPTY);

    public ImageExtractor(Context context) {
        super(context);
        mVideoRendererListener = new VideoRendererListener();
    }

    @Override
    public void setOutputFormat(ImageOutputFormat format) {
        mOutputFormat = format;
    }

    @Override
    public void setOutputQuality(int quality) {
        mOutputQuality = quality;
    }

    @Override
    protected void doPrepare(Uri uri, int width, int height, long durationUs) throws IOException {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.i(TAG, "preparePipeline: null context, nothing to do");
            return;
        }
        // A second prepare without doReset is rejected, since only one controller is kept.
        if (mExoPlayerController != null) {
            throw new IllegalStateException("ExoPlayer already prepared");
        }
        // The previous cache is emptied before it is replaced.
        if (mImageLruCache != null) {
            mImageLruCache.evictAll();
        }
        mImageLruCache = new ImageLruCache(); // Todo: expose cache size limits to client

        String userAgent = Util.getUserAgent(context, GPHttpUtil.getHeaderUserAgent(context));
        final DefaultUriDataSource uriDataSource = new DefaultUriDataSource(context, userAgent);
        final ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, // Is there an advantage to sharing an instance versus 1 per decoder?
                uriDataSource,
                new DefaultAllocator(65536),
                10485760,
                new Extractor[] {new Mp4Extractor() });

        // Reads mExoPlayerController when called, and that field is only assigned further down, so
        // the surface must not be set before the controller exists.
        final ISurfaceReceiver surfaceReceiver = new ISurfaceReceiver() {
            @Override
            public void setSurface(@Nullable Surface surface) {
                // TODO: signature of setSurface should be surface != null?
                mExoPlayerController.setSurface(surface);
            }
        };

        VideoFrameRendererFactory videoFrameRendererFactory =
                new VideoFrameRendererFactory(
                        context,
                        sampleSource,
                        surfaceReceiver,
                        mVideoRendererListener,
                        mVideoRendererListener,
                        mEventHandler);

        videoFrameRendererFactory.setOutputResolution(width, height);
        // Forwarding through the holder lets one renderer serve successive jobs without rebuilding
        // the pipeline.
        videoFrameRendererFactory.setBitmapObserver(new IBitmapObserver() {
            @Override
            public void processBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config, long timeUs) {
                mBitmapObserverHolder.get().processBitmap(bitmap, width, height, config, timeUs);
            }
        });
        videoFrameRendererFactory.setVideoClockMaster(true);
        videoFrameRendererFactory.setImageLruCache(mImageLruCache);

        mExoPlayerController = new ExoPlayerController(
                sampleSource,
                mVideoRendererListener,
                mVideoRendererListener,
                videoFrameRendererFactory,
                mEventHandler);
        mExoPlayerController.prepare();
    }

    @Override
    protected void doReset() {
        if (mExoPlayerController != null) {
            mExoPlayerController.release();
            mExoPlayerController = null;
        }
        if (mImageLruCache != null) {
            mImageLruCache.evictAll();
        }
    }

    @Override
    protected JobBase createGetFramesAtJob(long requestedTimeUs, int requestedFrameCount, long timeoutMs) {
        return new ExtractAtJob(requestedFrameCount, requestedTimeUs, timeoutMs);
    }

    @Override
    protected JobBase createGetFramesAfterJob(long requestedTimeUs, int requestedFrameCount, long timeoutMs) {
        return new ExtractAfterJob(requestedFrameCount, requestedTimeUs, timeoutMs);
    }

    @Override
    protected JobBase createGetFramesBeforeJob(long requestedTimeUs, int requestedFrameCount, long timeoutMs) {
        return new ExtractBeforeJob(requestedFrameCount, requestedTimeUs, timeoutMs);
    }

    @Override
    protected boolean isPrepared() {
        return mExoPlayerController != null;
    }

    // TODO: read cache on rendering thread to avoid contention rendering when cache is locked
    abstract class ExtractJobBase extends JobBase implements IBitmapObserver, ExoPlayer.Listener {
        protected final int mRequestedFrameCount;
        protected final long mRequestedTimeUs;
        protected final int mExtractionMode;
        private final long mTimeoutMs;
        private final File mJobDir;
        protected final CountDownLatch mFrameCountLatch;
        private boolean mTimeoutOccurred; // TODO: prevent processBitmap from notifying observer with old job context when this is true
        // Useful for synchronizing relative positions of requested and decoded frame times
        private long mLastSeekToUs = -1;

        protected ExtractJobBase(int requestedFrameCount, long requestedTimeUs, int extractionMode, long timeoutMs) {
            // Ids come from the shared counter, so each job of this extractor gets a distinct id
            // and a distinct cache directory.
            super(mRequestCounter.getAndIncrement());
            Log.d(TAG, "ExtractJobBase,id/time/count/timeout," + Long.toHexString(id()) + "," + requestedTimeUs + "," + requestedFrameCount + "," + timeoutMs);
            mRequestedFrameCount = requestedFrameCount;
            mRequestedTimeUs = requestedTimeUs;
            mExtractionMode = extractionMode;
            mJobDir = new File(mCacheRootDir, Long.toHexString(id()));
            // One count per requested frame; a count of 0 makes the await return at once.
            mFrameCountLatch = new CountDownLatch(requestedFrameCount);
            mTimeoutMs = timeoutMs;
        }

        @Override
        public Void call() throws Exception {
            try {
                if (mExoPlayerController != null) {
                    Log.d(TAG, "resumeRenderer: count/time/mode," + mRequestedFrameCount + "," + mRequestedTimeUs + "," + mExtractionMode);
                    resumeRenderer(mRequestedFrameCount, mRequestedTimeUs);
                    mExoPlayerController.setOnPlayerEventListener(this);
                }
                // Grows the cache so it can hold every requested frame of this job.
                if (mRequestedFrameCount > mImageLruCache.maxSize()) {
                    mImageLruCache.resize(mRequestedFrameCount);
                }
                // The renderer's single bitmap observer forwards to whichever job is stored here,
                // so each job must install itself before seeking or the first decoded frames go to
                // the previous observer or to EMPTY.
                mBitmapObserverHolder.set(this); // NB! This needs to be set before calling seekTo()
                mImageObservable.init(mRequestedFrameCount);
                doCall();
                Log.d(TAG, "mFrameCountLatch.await,timeout," + mTimeoutMs);
                long startTimeQuartzMs = SystemClock.elapsedRealtime();
                // With a positive timeout the wait is bounded and a timeout is reported as error
                // 6; otherwise the wait ends only when every frame is delivered or the latch is
                // released.
                if (mTimeoutMs > 0) {
                    mTimeoutOccurred = !mFrameCountLatch.await(mTimeoutMs, TimeUnit.MILLISECONDS);
                    if (mTimeoutOccurred) { // Notify on error, otherwise the completed listener will be invoked.
                        mImageObservable.notifyOnError(id(), mRequestedTimeUs, 6, null);
                    }
                } else {
                    mFrameCountLatch.await();
                }
                long endTimeQuartzMs = SystemClock.elapsedRealtime();
                Log.d(TAG, "after await,elapsed," + (endTimeQuartzMs - startTimeQuartzMs));
            } finally {
                if (mExoPlayerController != null) {
                    mExoPlayerController.setOnPlayerEventListener(null);
                }
                // Resetting to EMPTY, together with detaching the player listener above, keeps
                // frames decoded after this job ends from being handed to it.
                mBitmapObserverHolder.set(IBitmapObserver.EMPTY);
            }
            return null;
        }

        protected void doCall() throws Exception {
            Log.d(TAG, "base doCall,id/time/mode," + Long.toHexString(id()) + "," + mRequestedTimeUs + "," + mExtractionMode);
            seekTo(mRequestedTimeUs);
            mExoPlayerController.resume(); // There's no set("playWhenReady"); method, must use resume() instead.
            Log.d(TAG, "exiting doCall,id," + Long.toHexString(id()));
        }

        protected void seekTo(long timeUs) {
            // The controller takes milliseconds; integer division drops the sub-millisecond part,
            // e.g. 1,500,999 us seeks to 1500 ms.
            mExoPlayerController.seekTo(timeUs / 1000L);
            // Keeps the microsecond value as requested, not the truncated millisecond value.
            mLastSeekToUs = timeUs;
        }

        protected long getLastSeekToUs() {
            return mLastSeekToUs;
        }

        @Override
        @WorkerThread
        public void processBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config, final long timeUs) { // TODO: use opengl apis where possible to process bitmaps
            try {
                // A frame arriving on an interrupted worker thread is dropped without counting
                // down the latch.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                final ImageLruCache.ImageDescriptor imageDescriptor;
                // A cached frame is notified again from its existing file instead of being
                // rewritten.
                if ((imageDescriptor = mImageLruCache.get(timeUs)) != null) { // Optimization to avoid writing to disk when the image is already in the cache.
                    Log.d(TAG, "processBitmap: cache hit,keys/time/desc," + mImageLruCache.snapshot().keySet().toString() + "," + timeUs + "," + imageDescriptor.toString());
                    postProcessImage(imageDescriptor);
                    return;
                }
                mJobDir.mkdirs();
                // Each frame's file is named by its timestamp and stored under a directory named
                // by the job id in hex, so jobs do not overwrite each other's files.
                final File outFile = new File(mJobDir, Long.toString(timeUs) + "." + mOutputFormat.getExtension());
                Log.d(TAG, "processBitmap: writeToDisk," + outFile.getPath());
                final Uri outputUri = ImageUtil.writeToDisk(bitmap, mOutputFormat, mOutputQuality, outFile);
                final ImageLruCache.ImageDescriptor newDescriptor = new ImageLruCache.ImageDescriptor(timeUs, outputUri, width, height);
                mImageLruCache.put(newDescriptor);
                postProcessImage(newDescriptor);
            } catch (Exception e) {
                e.printStackTrace();
                mErrorId = 3;
                mException = e;
                mImageObservable.notifyOnError(id(), timeUs, mErrorId, mException);
                // Releasing the latch is also what ends the job when no timeout is set.
                unblockFrameCountLatch();
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            Log.d(TAG, "pwr/state," + playWhenReady + "," + state);
            // End of stream is reported as an end boundary at the player's current position.
            if (state == ExoPlayer.STATE_ENDED) {
                Log.d(TAG, "ExoPlayer.STATE_ENDED");
                // Playback ended, so notify that the last image was decoded
                mImageObservable.notifyOnBoundaryEnd(id(), mExoPlayerController.getCurrentPosition());
                unblockFrameCountLatch();
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
            Log.d(TAG, "onPlayWhenReadyCommitted,pwr," + mExoPlayerController.getPlayWhenReady());
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, error.toString());
            mErrorId = 3;
            // The player wraps renderer exceptions, so the resolution failure is detected through
            // the cause and reported as error 7 instead of 3.
            if (error.getCause() != null && error.getCause() instanceof GraphicsResolutionNotSupportedException) { // KLUDGE: because exoplayer wraps some exceptions, things get kludgy.
                Log.e(TAG, "ERROR_ID_RESOLUTION_NOT_SUPPORTED");
                mErrorId = 7;
            }
            // Reported with time 0 because the error is not tied to a frame.
            mImageObservable.notifyOnError(id(), 0, mErrorId, error);
            unblockFrameCountLatch();
        }

        @WorkerThread
        protected void postProcessImage(ImageLruCache.ImageDescriptor descriptor) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Log.d(TAG, "base postProcessImage,id/time/latch," + Long.toHexString(id()) + "," + descriptor.timeUs + "," + mFrameCountLatch.getCount());
            notifyOnImage(descriptor);
            // Tells the renderer how many frames remain after this one; the latch has not been
            // counted down yet, so a count of 3 sends 2.
            resumeRenderer((int) mFrameCountLatch.getCount() - 1, mRequestedTimeUs);
            // The countdown comes last so that call() cannot return while the image is still being
            // notified or the renderer state is being updated.
            mFrameCountLatch.countDown(); // Do after saving to disk
            Log.d(TAG, "end postProcessImage,id/latch," + Long.toHexString(id()) + "," + mFrameCountLatch.getCount());
        }

        protected void resumeRenderer(int requestedFrameCount, long requestedTimeUs) {
            updateRendererState(requestedFrameCount, requestedTimeUs, mExtractionMode);
        }

        protected void pauseRenderer() {
            // A frame count of 0 with time 0 is the paused state.
            updateRendererState(0, 0, mExtractionMode);
        }

        protected void updateRendererState(int requestedFrameCount, long requestedTimeUs, int requestedMode) {
            mExoPlayerController.sendMessageToVideoRenderer(100,
                    new VideoFrameTrackRenderer.ExtractionState(requestedFrameCount, requestedTimeUs, requestedMode));
        }

        protected void notifyOnImage(ImageLruCache.ImageDescriptor descriptor) {
            Log.d(TAG, "mImageObservable.notifyOnImage,id/desc," + Long.toHexString(id()) + "," + descriptor.toString());
            mImageObservable.notifyOnImage(id(), descriptor.uri, descriptor.outputFormat, descriptor.width, descriptor.height, descriptor.timeUs);
            // Once notified, the entry is removed, so a later cache hit only occurs for frames not
            // yet delivered.
            mImageLruCache.remove(descriptor.timeUs); // Free image memory as soon as possible.
        }

        protected void unblockFrameCountLatch() {
            Log.i(TAG, "unblockFrameCountLatch: count," + mFrameCountLatch.getCount());
            // Counting down to zero releases the waiting call(); calling this again does nothing
            // because the loop stops at zero.
            while (mFrameCountLatch.getCount() > 0) {
                mFrameCountLatch.countDown();
            }
        }
    }

    class ExtractAtJob extends ExtractJobBase {
        ExtractAtJob(int requestedFrameCount, long requestedTimeUs, long timeoutMs) {
            // Mode 0 is passed to the renderer through ExtractionState; the After and Before jobs
            // pass 1 and 2.
            super(requestedFrameCount, requestedTimeUs, 0, timeoutMs);
            Log.d(TAG, "ExtractAtJob");
        }
    }

    /**
     * Dumbest implementation: seek to requested time and read forward until the requested number of images has been acquired.
     * TODO: enhancement: implement logic to reduce the amount of forward reading
     */
    class ExtractAfterJob extends ExtractJobBase {
        ExtractAfterJob(int requestedFrameCount, long requestedTimeUs, long timeoutMs) {
            super(requestedFrameCount, requestedTimeUs, 1, timeoutMs);
            Log.d(TAG, "ExtractAfterJob");
        }
    }

    /**
     * Dumb: Seek backwards by a certain number of frames until the earliest possible frame timestamp is reached
     * or until enough frames are cached. Then begin forward reading until the requested time is reached, and
     * feed images to the client until the requested number of images have been notified or until the
     * end of the media is reached, whichever occurs first.
     * TODO: enhancement:Seek backward 2 frames forward n frames as necessary until the requested number of images has been acquired
     */
    class ExtractBeforeJob extends ExtractJobBase {
        @SuppressWarnings("FieldCanBeLocal")
        private long mFramePeriodUs = C.FRAME_PERIOD_60_FPS_US; // Todo: get actual value from metadata for improved performance
        private long mCurrentSeekRangeEndUs = -1L;
        private int mRemainingFrameCountNeeded;

        ExtractBeforeJob(int requestedFrameCount, long requestedTimeUs, long timeoutMs) {
            super(requestedFrameCount, requestedTimeUs, 2, timeoutMs);
            Log.d(TAG, "ExtractBeforeJob");
            // The first range ends at the requested time; later retries move it back to the
            // earliest frame already cached.
            mCurrentSeekRangeEndUs = requestedTimeUs;
            mRemainingFrameCountNeeded = requestedFrameCount;

            // TODO: handle the case where the requested time matches the time of an image already in the cache.
        }

        @Override
        protected void doCall() throws Exception {
            Log.d(TAG, "ExtractBeforeJob doCall,id/time/mode," + Long.toHexString(id()) + "," + mRequestedTimeUs + "," + mExtractionMode);
            // The latch still holds the full requested count at this point, so the first seek
            // covers every requested frame.
            seekBackByFrames(mRequestedTimeUs, (int)mFrameCountLatch.getCount()); // reads forward to requested frame
            mExoPlayerController.resume(); // There's no set("playWhenReady"); method, must use resume() instead.
            Log.d(TAG, "exiting doCall,id," + Long.toHexString(id()));
        }

        <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
            List<T> list = new ArrayList<>(c);
            java.util.Collections.sort(list);
            return list;
        }

        private void seekBackByFrames(long timeUs, long offsetFrameCount) {
            Log.d(TAG, "seekBackByFrames, timeUs/offsetFrameCount," + timeUs + "," + offsetFrameCount);
            // Steps back one frame more than needed; e.g. 3 frames at a period of 20,000 us seeks
            // 80,000 us before timeUs.
            long backTimeUs = (offsetFrameCount + 1) * mFramePeriodUs;
            long seekToTimeUs = timeUs - backTimeUs;
            // Clamped to 0; a seek to 0 is later treated as the start boundary.
            if (seekToTimeUs < 0) {
                Log.d(TAG, "clamping seekTime,old/new," + seekToTimeUs + ",0");
                seekToTimeUs = 0;
            }
            Log.d(TAG, "ExtractBeforeJob,reqtime/back/seek," + timeUs + "," + backTimeUs + "," + seekToTimeUs);
            seekTo(seekToTimeUs); // Seek by the smallest possible increment to increase probability of having the preceding keyframe matching the requested time.
        }

        // Doubles the backward seek step used for the next attempt.
        private void increaseFramePeriod() {
            long oldValue = mFramePeriodUs;
            // After n retries the step is the initial period times 2^n, so each retry reaches
            // further back.
            mFramePeriodUs *= 2;
            long newValue = mFramePeriodUs;
            Log.d(TAG, "increaseFramePeriod,old/new," + oldValue + "," + newValue);
        }

        @WorkerThread
        @Override
        protected void postProcessImage(ImageLruCache.ImageDescriptor bufferDescriptor) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Log.d(TAG, "postProcessImage,id/lastseek/seekrangend/buftime," + Long.toHexString(id()) + "," + getLastSeekToUs() + "," + mCurrentSeekRangeEndUs + "," + bufferDescriptor.timeUs);

            // Early boundary condition: before a forward seek to the end point is performed, the backward seek will occasionally stop decoding too early in the stream,
            // resulting in fewer images than expected. Here, priority is given to the forward seek; images obtained from backward seek are ignored.
            if (bufferDescriptor.timeUs < mCurrentSeekRangeEndUs) {
                // Re-sends the state so the renderer keeps decoding forward toward the current
                // range end instead of stopping at the early frame.
                resumeRenderer(mRequestedFrameCount, mCurrentSeekRangeEndUs);
                return;
            }

            // The snapshot is copied and sorted ascending. It is never empty here because
            // processBitmap either found or put the current frame just before this call.
            List<Long> sortedKeys = asSortedList(mImageLruCache.snapshot().keySet());
            long firstKey = sortedKeys.get(0); // Don't care for now that this is the first cached key, it's only being used to improve performance.
            int availableCount = 0;
            boolean isStartBoundary = false;
            try {
                int searchIdx = java.util.Collections.binarySearch(sortedKeys, mCurrentSeekRangeEndUs);
                Log.d(TAG, "reqtime/endIdx/keys," + mRequestedTimeUs + "," + searchIdx + "," + sortedKeys.toString());
                int eKeyIdx = -1;
                if (searchIdx < 0) {
                    eKeyIdx = -searchIdx - 2;
                    if (eKeyIdx >= sortedKeys.size()) {
                        eKeyIdx = sortedKeys.size() - 1;
                    }
                } else if (searchIdx > 0) {
                    eKeyIdx = searchIdx - 1;
                }
                // at this point keyIdx should be the largest cached key value in the range [0, snapshot.size() - 1]
                int eKeyPos = eKeyIdx + 1; // end of range position

                if (eKeyPos > 0) { // skip if number of frames is too small
                    // Takes a window of at most mRemainingFrameCountNeeded keys ending at eKeyIdx,
                    // clamped at index 0; e.g. eKeyIdx 5 with 3 needed gives keys 3..5 and
                    // availableCount 3.
                    int sKeyIdx = eKeyIdx - mRemainingFrameCountNeeded + 1;
                    if (sKeyIdx < 0) {
                        sKeyIdx = 0;
                    }
                    availableCount = eKeyPos - sKeyIdx;
                    int sKeyPos = sKeyIdx + availableCount;
                    // subList excludes its end, and sKeyPos equals eKeyPos, so the window includes
                    // the key at eKeyIdx.
                    Long[] times2Notify = (Long[]) sortedKeys.subList(sKeyIdx, sKeyPos).toArray(new Long[0]);
                    Log.d(TAG, "start/end/avail/notif," + sKeyIdx + "," + eKeyIdx + "," + eKeyPos + "," + availableCount);

                    // notify with frames within range
                    for (Long time : times2Notify) {
                        // notifyOnImage removes each entry from the cache; iterating the copied
                        // array keeps those removals from disturbing the loop.
                        notifyOnImage(mImageLruCache.get(time));
                    }
                }
                mRemainingFrameCountNeeded -= availableCount;
                Log.d(TAG, "time,orig/lastseek/newseek," + mRequestedTimeUs + "," + getLastSeekToUs() + "," + firstKey);
                Log.d(TAG, "count,orig/needed," + mRequestedFrameCount + "," + mRemainingFrameCountNeeded);
                Log.d(TAG, "keys," + sortedKeys.toString());
                // No further backward step is possible once the earliest cached frame is at or
                // before 0 or the last seek was clamped to 0.
                if (firstKey <= 0 || getLastSeekToUs() == 0) {
                    isStartBoundary = true;
                }
                // Retry further back: double the step, make the earliest cached frame the new
                // range end, and seek back for only the frames still missing.
                if (mRemainingFrameCountNeeded > 0 && !isStartBoundary) {
                    increaseFramePeriod();
                    mCurrentSeekRangeEndUs = firstKey;
                    seekBackByFrames(mCurrentSeekRangeEndUs, mRemainingFrameCountNeeded);
                    resumeRenderer(mRemainingFrameCountNeeded, mCurrentSeekRangeEndUs);
                }
            } finally {
                // TODO: need a different handler, in the case where length of time to process this dominates then reads require a seek.
                // Count down once for each image that was notified
                Log.d(TAG, "countDown,avail/latch," + availableCount + "," + mFrameCountLatch.getCount());
                // Counts down once per notified image and never past zero, so the latch tracks
                // images actually delivered.
                while (availableCount-- > 0 && mFrameCountLatch.getCount() > 0) {
                    mFrameCountLatch.countDown();
                }
                if (isStartBoundary) {
                    Log.d(TAG, "isStartBoundary, earliest," + firstKey);
                    mImageObservable.notifyOnBoundaryStart(id());
                    // need to clear CountDownLatch, otherwise it's left to timeout and it's life goes beyond that of the instance of this class
                    unblockFrameCountLatch();
                }
            }
            Log.d(TAG, "end postProcessImage");
        }
    }

    private class VideoRendererListener implements IVideoStatusListener, IVideoSizeListener {
        @Override
        public void onDroppedFrames(int count, long elapsed) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            Log.d(TAG, "onDecoderInitialized," + (decoderName == null ? "null" : decoderName));
        }

        @Override
        public void onDecoderInitializationError(Throwable e, String feature, String parentCauseFeature, String parentCauseName) {
            Log.e(TAG, "onDecoderInitializationError");
            // Decoder initialization failures are reported as error 7 with id -1 because they are
            // not tied to one job.
            mErrorId = 7;
            mException = new Exception(e);
            mImageObservable.notifyOnError(-1L, 0L, mErrorId, mException);
            // Cancelling is posted to the event handler rather than run on the calling thread.
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mJobManager.cancelAll();
                }
            });
        }
    }
}
