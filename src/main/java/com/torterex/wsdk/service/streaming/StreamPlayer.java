/*
 * Runs a live preview stream from a camera and hands its video, metadata and TS buffers to client
 * callbacks. Public calls return at once and queue commands on a single worker thread, which
 * switches the camera's preview on or off through its control gateway. The worker then posts
 * pipeline teardown or construction to the main looper and waits on a latch until it finishes. The
 * worker and the main thread share mStreamer, mSurfaceTexture and mStreamConfiguration, while the
 * surface holder moves between threads through an AtomicReference. ListenerFacade is the single
 * listener given to the pipeline; it forwards each event to the client and keeps the last video
 * size for replay.
 */
package com.torterex.wsdk.service.streaming;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.Surface;

import com.torterex.media.player.IBufferListener;
import com.torterex.media.player.MultiProgramStreamer;
import com.torterex.media.player.contract.IAudioRendererFactory;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IStreamer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.media.view.SurfaceTextureHolder;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.streaming.IPlaybackStreamer;
import com.torterex.wsdk.streaming.ITsStreamer;
import com.torterex.wsdk.streaming.StreamConfiguration;
import com.torterex.wsdk.streaming.StreamerPipeline;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simplified player specifically for streaming from a camera.
 */
public class StreamPlayer implements IPlaybackStreamer, ITsStreamer {
    /**
     * String used for log tagging
     */
    private final static String TAG = StreamPlayer.class.getSimpleName();

    /**
     * Static, so every StreamPlayer instance shares this one thread: start, stop and surface-sync
     * commands from all instances run one at a time, in submission order, and a command blocked on
     * a latch delays every later command.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {

            // The factory runs only when the executor needs a thread, on the first submit; the
            // fixed name identifies the worker in the log line below.
            final Thread thread = new Thread(r, "gpstreamplayer");
            Log.d(TAG, "newThread,name/id,"+thread.getName()+','+thread.getId());
            return thread;
        }
    });

    /**
     * Random per instance and passed to mStreamer.resume on each rebuild.
     */
    private final String mGuid = UUID.randomUUID().toString();
    private final ListenerFacade mListenerFacade = new ListenerFacade();
    private final AtomicReference<SurfaceTextureHolder> mSurfaceTextureHolderRef = new AtomicReference<>();

    /**
     * Starts as the EMPTY streamer so the first start can call teardown and resume without a null
     * check; internalStop sets it back to EMPTY.
     */
    private IStreamer mStreamer = IStreamer.EMPTY;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Starts as a default-built configuration and internalStop resets it to one; internalStart
     * compares each new configuration against it to decide whether to rebuild.
     */
    private StreamConfiguration mStreamConfiguration = new StreamConfiguration.Builder().build();
    private IVideoRendererFactory mVideoRendererFactory = IVideoRendererFactory.EMPTY;
    /**
     * Posts pipeline build, teardown and setSurface to the UI thread, and is also passed to the
     * pipeline as its callback handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void start(final StreamConfiguration streamConfiguration) {
        Log.d(TAG, "start");
        // The returned Future is not kept, so an exception thrown by the command stays inside that
        // Future.
        mExecutor.submit(new StartCommand(streamConfiguration));
    }

    @Override
    public void stop() {
        Log.d(TAG, "release");

        // free resources created on the main thread
        final SurfaceTextureHolder surfaceTextureHolder = mSurfaceTextureHolderRef.getAndSet(null);
        if (surfaceTextureHolder != null) {
            Log.d(TAG, "release: surfaceTextureHolder.release");
            surfaceTextureHolder.release();
        }

        // Queued behind any pending start or sync command, so it tears down whatever those built.
        mExecutor.submit(new StopCommand());
    }

    @Nullable
    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void setSurfaceTextureHolder(@NonNull SurfaceTextureHolder surfaceTextureHolder) {
        Log.d(TAG, "setSurfaceTextureHolder: "+surfaceTextureHolder);

        // Stored before the command is queued so the worker finds it; if a texture was already
        // synced, the command returns without using it.
        mSurfaceTextureHolderRef.set(surfaceTextureHolder);
        mExecutor.submit(new SyncSurfaceCommand());
    }

    @Override
    public void setVideoSizeListener(final IVideoSizeListener videoSizeListener) {
        // Null becomes the EMPTY listener so the facade can forward without checks; the same
        // pattern is used by the other setters.
        mListenerFacade.mVideoSizeListener = (videoSizeListener == null) ? IVideoSizeListener.EMPTY : videoSizeListener;
    }

    @Override
    public void setMetadataConsumer(final IMetaDataConsumer metaDataConsumer) {
        mListenerFacade.mMetadataConsumer = (metaDataConsumer == null) ? IMetaDataConsumer.EMPTY : metaDataConsumer;
    }

    @Override
    public void setPlaybackReadyListener(final OnPlaybackReadyListener playbackReadyListener) {
        mListenerFacade.mOnPlaybackReadyListener = (playbackReadyListener == null) ? OnPlaybackReadyListener.EMPTY : playbackReadyListener;
    }

    @Override
    public void setVideoRendererFactory(final IVideoRendererFactory videoRendererFactory) {
        // Read only by buildInternal on the main thread, so a new factory takes effect at the next
        // rebuild; null is stored as given.
        mVideoRendererFactory = videoRendererFactory;
    }

    @Override
    public void setAudioRendererFactory(final IAudioRendererFactory audioRendererFactory) {
        // The audio factory is dropped; this player passes no audio renderer to the pipeline.
        Log.i(TAG, "setAudioRendererFactory not supported");
    }

    @Override
    public void setTsBufferListener(final IBufferListener bufferListener) {
        mListenerFacade.mTsBufferListener = (bufferListener == null) ? IBufferListener.EMPTY : bufferListener;
    }

    /**
     * Class to construct and start this StreamPlayer instance on the worker thread
     */
    private class StartCommand implements Callable<Void> {
        private final StreamConfiguration mConfig;
        StartCommand(final StreamConfiguration streamConfiguration) {
            mConfig = streamConfiguration;
        }

        @Override
        public Void call() throws Exception {
            internalStart(mConfig);
            return null;
        }
    }

    /**
     * Internal class to sync the SurfaceTexture from the SurfaceTextureHolder from the main thread to the local worker
     * thread
     */
    private class SyncSurfaceCommand implements Callable {
        @Override
        public Object call() throws Exception {
            syncSurfaceInternal();
            return null;
        }
    }

    /**
     * Class to stop processing and deconstruct this StreamPlayer instance on the worker thread
     */
    private class StopCommand implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            internalStop();
            return null;
        }
    }

    /**
     * Builds the pipeline and starts playback
     *
     * @param config configuration for the streamer pipeline
     */
    @WorkerThread
    private void internalStart(final StreamConfiguration config) throws InterruptedException {
        Log.d(TAG, "internalStart: stex,"+mSurfaceTexture);

        // If the configuration matches the last one built, nothing is rebuilt; the cached size is
        // replayed so a client view attached since then still gets its dimensions.
        if (mStreamConfiguration.equals(config)) {
            Log.d(TAG, "same mStreamConfiguration, do nothing");

            // re-notify the client of the last known video size
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListenerFacade.notifyOnVideoSizeChanged();
                }
            });
            return;
        }

        // Preview is turned off for the camera of the previous configuration and on for the new
        // one; a camera guid that CameraCollection does not know is skipped.
        stopCameraStreamerService(mStreamConfiguration.cameraGuid);
        startCameraStreamerService(config.cameraGuid);

        // The latch keeps the worker blocked until the main thread has torn down, rebuilt and
        // resumed, so the next queued command sees the new mStreamer and mStreamConfiguration.
        final CountDownLatch buildLatch = new CountDownLatch(1);
        mMainHandler.post(new Runnable() {
            @Override
            @MainThread
            public void run() {
                mStreamer.teardown();
                // Also records config as mStreamConfiguration, which the next internalStart
                // compares against.
                buildInternal(config);
                mStreamer.resume(mGuid);
                buildLatch.countDown();
            }
        });
        buildLatch.await();
        Log.d(TAG, "internalStart end");
    }

    /**
     * Stops the pipeline.
     *
     */
    @WorkerThread
    private void internalStop() throws InterruptedException {
        Log.d(TAG, "internalStop");

        // Turns off preview for the camera of the currently built configuration.
        stopCameraStreamerService(mStreamConfiguration.cameraGuid);

        final CountDownLatch teardownLatch = new CountDownLatch(1);
        // The texture is taken and the field cleared on the worker, so a later SyncSurfaceCommand
        // fetches a new texture from the holder; the old one is released on the main thread.
        final SurfaceTexture surfaceTextureToRelease = mSurfaceTexture;
        mSurfaceTexture = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mStreamer.teardown();
                    mStreamer = IStreamer.EMPTY;

                    if (surfaceTextureToRelease != null) {
                        surfaceTextureToRelease.release();
                    }
                } finally {
                    // In finally, so even if teardown throws, the configuration is reset and the
                    // worker is released; after the reset, any start with a non-default
                    // configuration rebuilds.
                    mStreamConfiguration = new StreamConfiguration.Builder().build();
                    teardownLatch.countDown();
                }
            }
        });
        teardownLatch.await();
        Log.d(TAG, "internalStop end");
    }

    // must be executed from the UI thread
    @MainThread
    private void buildInternal(final StreamConfiguration config) {
        Log.d(TAG, "buildInternal");

        // The facade is registered as transport-stream, playback-ready and video-size listener, so
        // every pipeline event reaches the client through it.
        final StreamerPipeline streamerPipeline = new StreamerPipeline.Builder()
                .setUseLtp(config.useLtp)
                .setIpAddress(config.serverIp)
                .setMaxLtpDatagramSize(config.maxLtpDatagramSize)
                .setTransportStreamListener(mListenerFacade)
                .setPlaybackReadyListener(mListenerFacade)
                .setVideoPids(config.videoPids)
                .setVideoSizeListeners(mListenerFacade)
                .setBufferingThresholdUs(config.bufferingThresholdUs)
                .setVideoRendererFactory(mVideoRendererFactory)
                .setHandler(mMainHandler)
                .build();

        // The streamer takes the downloader, buffer pool, demux filters and players from the
        // pipeline just built, plus the facade as metadata consumer.
        mStreamer = new MultiProgramStreamer.Builder()
                .setUseLtp(config.useLtp)
                .setDownloader(streamerPipeline.getDownloader())
                .setMaxDatagramSize(config.maxLtpDatagramSize)
                .setDownloadBuffers(streamerPipeline.getDownloadBufferPool())
                .setDemuxFilters(streamerPipeline.getDemuxFilters())
                .setPlayers(streamerPipeline.getPlayers())
                .setMetaDataConsumer(mListenerFacade)
                .build();

        // This stored value is what internalStart compares the next configuration with.
        mStreamConfiguration = config.copy();
    }

    @WorkerThread
    private void startCameraStreamerService(final String cameraGuid) {
        Log.d(TAG, "startCameraStreamerService");

        // Shared by start and stop: the camera is looked up by guid and preview toggled; an
        // unknown guid leaves the camera untouched.
        final GoProCamera camera = CameraCollection.getInstance().get(cameraGuid);
        if (camera != null) {
            camera.getControlGateway().setPreviewEnabled(camera, true);
        }
    }

    @WorkerThread
    private void stopCameraStreamerService(final String cameraGuid) {
        Log.d(TAG, "stopCameraStreamerService");

        final GoProCamera camera = CameraCollection.getInstance().get(cameraGuid);
        if (camera != null) {
            camera.getControlGateway().setPreviewEnabled(camera, false);
        }
    }

    @WorkerThread
    private void syncSurfaceInternal() throws InterruptedException {
        Log.d(TAG, "syncSurfaceInternal: streamer/stx,"+mStreamer+','+mSurfaceTexture);

        // Only one texture is synced per player until internalStop clears the field.
        if (mSurfaceTexture != null) {
            Log.d(TAG, "syncSurfaceInternal: already exists,"+mSurfaceTexture);
            return;
        }

        if (mStreamer == null) {
            Log.w(TAG, "syncSurfaceInternal: null mStreamer, unable to set its Surface");
            return;
        }

        final SurfaceTextureHolder surfaceTextureHolder = mSurfaceTextureHolderRef.get();
        if (surfaceTextureHolder == null) {
            Log.w(TAG, "syncSurfaceInternal: null SurfaceTextureHolder");
            return;
        }
        // Stored before the null check, so a null result leaves the field null and a later sync
        // tries again.
        mSurfaceTexture = surfaceTextureHolder.get();
        Log.d(TAG, "syncSurfaceInternal: stx,"+mSurfaceTexture);

        if (mSurfaceTexture == null) {
            Log.w(TAG, "syncSurfaceInternal: null stx");
            return;
        }

        // Captured in a local because internalStop can clear mSurfaceTexture before the posted
        // runnable runs.
        final SurfaceTexture surfaceTexture = mSurfaceTexture;
        mMainHandler.post(new Runnable() {
            @MainThread
            @Override
            public void run() {
                // The Surface wraps the texture and is set on output 0 of whichever streamer is
                // current when the runnable runs on the main thread.
                final Surface surface = new Surface(surfaceTexture);
                Log.d(StreamPlayer.TAG, "syncSurfaceInternal: setSurface: "+surface);
                mStreamer.setSurface(0, surface);
            }
        });
    }

    /**
     * Class implement all the listener callbacks and forwards them to the client callbacks
     */
    static class ListenerFacade
            implements IVideoSizeListener, IMetaDataConsumer, OnPlaybackReadyListener, IBufferListener {
        /**
         * Last reported video size, kept so notifyOnVideoSizeChanged can replay it.
         */
        int mWidth;
        int mHeight;
        int mUnappliedRotationDegrees;
        float mPixelWidthHeightRatio;

        /**
         * Client callbacks, assigned by the StreamPlayer setters and never null after them.
         */
        IVideoSizeListener mVideoSizeListener = IVideoSizeListener.EMPTY;
        OnPlaybackReadyListener mOnPlaybackReadyListener = OnPlaybackReadyListener.EMPTY;
        IMetaDataConsumer mMetadataConsumer = IMetaDataConsumer.EMPTY;
        IBufferListener mTsBufferListener = IBufferListener.EMPTY;

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            mWidth = width;
            mHeight = height;
            mUnappliedRotationDegrees = unappliedRotationDegrees;
            mPixelWidthHeightRatio = pixelWidthHeightRatio;
            // The size is cached before forwarding, so a replay after an unchanged restart repeats
            // exactly these values.
            mVideoSizeListener
                    .onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        @Override
        public void onPlaybackReady() {
            // Both playback outcomes go to the same client listener: ready here, failure through
            // onError.
            mOnPlaybackReadyListener.onPlaybackReady();
        }

        @Override
        public void onError() {
            mOnPlaybackReadyListener.onError();
        }

        @Override
        public void handleMetaData(final byte[] data) {
            mMetadataConsumer.handleMetaData(data);
        }

        @Override
        public void onBuffer(final ByteBuffer buffer) {
            mTsBufferListener.onBuffer(buffer);
        }

        @MainThread
        void notifyOnVideoSizeChanged() {
            // mWidth stays 0 until the first onVideoSizeChanged, so nothing is replayed before the
            // pipeline has reported a size.
            if (mWidth != 0) {
                mVideoSizeListener
                        .onVideoSizeChanged(mWidth, mHeight, mUnappliedRotationDegrees, mPixelWidthHeightRatio);
            }
        }
    }
}
