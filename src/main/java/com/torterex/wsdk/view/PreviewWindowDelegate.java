/*
 * Holds back live-preview playback until three conditions are met: the view is resumed, a camera
 * has been set, and the camera reports it is ready for preview. Each condition is a named task in
 * a MultiSubjectObservable. Lifecycle and camera callbacks complete tasks or register them again
 * as pending. When every task is complete, a PlayerPrepareCommand is submitted to the
 * player-creation executor. That command fetches the streamer, makes sure the TextureView is
 * inflated on the main thread while the worker blocks on a latch, wires the listeners and starts
 * streaming with a configuration built from the camera.
 */
package com.torterex.wsdk.view;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;

import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.media.player.StreamingPreferences;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.view.SurfaceTextureHolder;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.streaming.GpPlaybackStreamerConnectionDelegate;
import com.torterex.wsdk.streaming.IPlaybackStreamer;
import com.torterex.wsdk.streaming.StreamConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Player setup is driven by the completion gate built in the constructor, not called directly from
 * onResume.
 */
@TargetApi(21)
class PreviewWindowDelegate extends PreviewWindowDelegateBase {

    public static final String TAG = PreviewWindowDelegate.class.getSimpleName();

    /**
     * Task keys for the gate; the prepare command is submitted only after all three have been
     * completed since they were last registered.
     */
    private static final String SUBJECT_TASK_VIEW_RESUMED = "view_resumed";
    private static final String SUBJECT_TASK_HAVE_CAMERA = "have_camera";
    private static final String SUBJECT_TASK_CAMERA_READY_FOR_PREVIEW = "camera_ready_for_preview";

    /**
     * The gate; its completion callback, registered in the constructor, submits the prepare
     * command.
     */
    private final MultiSubjectObservable mPlayerPrepareObservable = new MultiSubjectObservable(true);
    private final GpPlaybackStreamerConnectionDelegate mConnectionDelegate = new GpPlaybackStreamerConnectionDelegate();


    private ViewStub mLiveStreamStub;
    /**
     * Starts as the EMPTY streamer, so calls made before preparation reach a real object.
     * PlayerPrepareCommand replaces it with the connection delegate's streamer.
     */
    private IPlaybackStreamer mStreamPlayer = IPlaybackStreamer.EMPTY;
    /**
     * Shared by the inflate path, which prepares it with the TextureView, and by startPlayer,
     * which hands it to the streamer.
     */
    private final SurfaceTextureHolder mSurfaceTextureHolder = new SurfaceTextureHolder();

    public PreviewWindowDelegate(PreviewWindow previewWindow) {
        super(previewWindow);
        mLiveStreamStub = (ViewStub) findViewById(R.id.stub_live_stream);

        // Register the various observers that must complete before the player can be prepared
        mPlayerPrepareObservable.registerTask(SUBJECT_TASK_VIEW_RESUMED);
        mPlayerPrepareObservable.registerTask(SUBJECT_TASK_HAVE_CAMERA);
        mPlayerPrepareObservable.registerTask(SUBJECT_TASK_CAMERA_READY_FOR_PREVIEW);

        // Start the player preparation when all observers have completed
        mPlayerPrepareObservable.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.d(MultiSubjectObservable.TAG, "submit mPlayerPrepareCommand");
                // Preparation runs on the executor, so its latch waits do not block the main
                // thread that the posted runnables need.
                mPlayerCreationExecutor.submit(new PlayerPrepareCommand());
            }
        });
    }

    private void startPlayer() {
        Log.d(TAG, "startPlayer");

        // LTP is used only when both the device preference and the camera allow it.
        boolean useLtp = StreamingPreferences.isUdpReceiveSupported(getContext()) && mCamera.isLtpSupported();

        // 4113 is the video PID of the preview stream
        StreamConfiguration config = new StreamConfiguration.Builder()
                .setCameraGuid(mCamera.getGuid())
                .setUseLtp(useLtp)
                .setServerIp(mCamera.getIpAddress())
                .setBufferingThresholdUs(mCamera.getPreviewStreamBufferingThresholdUs())
                .setVideoPids(4113)
                .build();

        mStreamPlayer.start(config);
        mStreamPlayer.setSurfaceTextureHolder(mSurfaceTextureHolder);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        mOrientation = mPreviewWindow.getResources().getConfiguration().orientation;
        // Runs before the resumed task is completed below, because completing it can submit the
        // prepare command immediately.
        createThreads();

        mConnectionDelegate.onResume(getContext());

        // Inform the multi-subject observer that the onResume has completed
        mPlayerPrepareObservable.taskCompleted(SUBJECT_TASK_VIEW_RESUMED);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // The view has been paused so the player may not be immediately prepared
        mPlayerPrepareObservable.registerTask(SUBJECT_TASK_VIEW_RESUMED);

        mConnectionDelegate.onPause(getContext());
        destroyThreads();
    }

    @Override
    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory, @Nullable IMetaDataConsumer metaDataConsumer) {
        super.setCamera(camera, rendererFactory, metaDataConsumer);
        mPlayerPrepareObservable.taskCompleted(SUBJECT_TASK_HAVE_CAMERA);
    }

    @Override
    protected void onCameraReadyForPreview(boolean readyForPreview) {
        // A false value makes the task pending again, so a later true is needed before the player
        // is prepared again.
        if (readyForPreview) {
            mPlayerPrepareObservable.taskCompleted(SUBJECT_TASK_CAMERA_READY_FOR_PREVIEW);
        } else {
            mPlayerPrepareObservable.registerTask(SUBJECT_TASK_CAMERA_READY_FOR_PREVIEW);
        }
    }

    @Override
    protected boolean hasStreamPlayer() {
        return mStreamPlayer != null;
    }

    @Nullable
    private TextureView getTextureView() {
        // An inflated ViewStub removes itself from its parent, so a null parent means the
        // TextureView is already in the hierarchy.
        if (mLiveStreamStub.getParent() == null) {
            return (TextureView) findViewById(R.id.surface_preview);
        } else {
            // Stub has not yet been inflated
            return null;
        }
    }

    private class PlayerPrepareCommand implements Callable<Void> {

        @Override
        public Void call() throws InterruptedException {
            Log.d(TAG, "PlayerPrepareCommand call");
            checkPlatformSupport();

            // When AVC is unsupported, mStreamPlayer stays EMPTY and no player is started.
            if (!isIsAvcCodecSupported()) {
                Log.w("Preview", "AVC not supported, empty streamer");
                return null;
            }

            // Carries the listener built on the main thread back to this worker thread; the latch
            // await makes sure it has been set before it is read.
            final AtomicReference<IVideoSizeListener> videoSizeListenerRef = new AtomicReference<>();

            // assign to field, not thread safe
            mStreamPlayer = mConnectionDelegate.getPlaybackStreamer();

            handlePreviewConnectionImage();

            final TextureView inflatedTextureView = getTextureView();

            // Already inflated: only the aspect-ratio listener is built. Not yet inflated: the
            // stub is inflated on the main thread and its surface is prepared in onInflate.
            if (inflatedTextureView != null) {
                Log.d(TAG, "inflatedTextureView now available");

                // build the aspect ratio listener on the main thread
                final CountDownLatch listenerLatch = new CountDownLatch(1);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        videoSizeListenerRef.set(createAspectRatioVideoListener(inflatedTextureView));
                        listenerLatch.countDown();
                    }
                });
                // If the worker is interrupted while waiting, call throws InterruptedException and
                // the player is never started.
                listenerLatch.await();

            } else {
                final CountDownLatch viewInflatedLatch = new CountDownLatch(1);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is set before inflate() so that onInflate fires during that
                        // same inflate call.
                        mLiveStreamStub.setOnInflateListener(new ViewStub.OnInflateListener() {
                            @Override
                            public void onInflate(ViewStub stub, View inflated) {
                                Log.d(TAG, "stub onInflate," + inflated.toString());
                                TextureView textureView = (TextureView) inflated;
                                // Reads the streamer assigned above, so the streamer must be
                                // fetched before this runnable is posted.
                                SurfaceTexture surfaceTexture = mStreamPlayer.getSurfaceTexture();
                                mSurfaceTextureHolder.prepare(textureView, surfaceTexture);

                                videoSizeListenerRef.set(createAspectRatioVideoListener(textureView));

                                viewInflatedLatch.countDown();
                            }
                        });
                        mLiveStreamStub.inflate();
                    }
                });

                viewInflatedLatch.await();
            }

            // All listeners and the renderer factory are attached before startPlayer, so they are
            // in place when the stream starts.
            mStreamPlayer.setPlaybackReadyListener(new PlaybackReady());
            mStreamPlayer.setVideoSizeListener(videoSizeListenerRef.get());
            mStreamPlayer.setMetadataConsumer(mMetaDataConsumer);
            mStreamPlayer.setVideoRendererFactory(mRendererFactory);

            startPlayer();

            return null;
        }
    }
}
