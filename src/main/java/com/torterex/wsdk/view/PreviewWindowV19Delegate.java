/*
 * Drives a preview video view by gating player creation and playback resume on two
 * MultiSubjectObservable instances. Subjects are added with registerTask and marked with
 * taskCompleted, and each observable's ICompletable does the follow-up work. Creation needs the
 * window to be resumed and, after the first build, a new player to be requested; it runs
 * mCreatePlayerCommand on mPlayerCreationExecutor and then builds the player through mHandler.
 * Resume needs the window to be resumed, a player created and the camera ready; it then attaches
 * the surface, resumes the streamer and starts PreviewService. onPause registers the resumed
 * subject again on both observables, so neither step fires until the next onResume.
 */
package com.torterex.wsdk.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.media.player.MultiProgramStreamer;
import com.torterex.media.player.StreamingPreferences;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IStreamer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.view.IViewSurface;
import com.torterex.media.view.OnSurfaceStatusChangedListener;
import com.torterex.media.view.TextureViewSurface;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.internal.GpConfiguration;
import com.torterex.wsdk.service.PreviewService;
import com.torterex.wsdk.streaming.StreamerPipeline;

import java.util.UUID;
import java.util.concurrent.Callable;

/*package*/ class PreviewWindowV19Delegate
        extends PreviewWindowDelegateBase {
    /**
     * Subject names for the two gates; SUBJECT_TASK_RESUMED is registered on both observables.
     */
    private static final String SUBJECT_TASK_RESUMED = "preview_task_resumed";
    private static final String SUBJECT_TASK_CAMERA_ON = "preview_camera_on";
    private static final String SUBJECT_TASK_PLAYER_CREATED = "preview_streamer_created";
    private static final String SUBJECT_TASK_NEEDS_NEW_PLAYER = "preview_needs_new_player";

    public static final String TAG = PreviewWindowV19Delegate.class.getSimpleName();

    private final MultiSubjectObservable mPlayerCreationObservable;
    private final MultiSubjectObservable mPipelineResumeObservable;

    /**
     * Starts as IStreamer.EMPTY and is reset to it rather than to null, so the shown code never
     * leaves it null.
     */
    private IStreamer mStreamer = IStreamer.EMPTY;
    private IViewSurface mPreviewCanvasHolder;
    private boolean mIsResumed;

    /**
     * A random identifier for each delegate, passed to the streamer's pause and resume to identify
     * this window.
     */
    private final String mGuid;

    public PreviewWindowV19Delegate(PreviewWindow previewWindow) {
        super(previewWindow);

        mPlayerCreationObservable = new MultiSubjectObservable(true);
        mPipelineResumeObservable = new MultiSubjectObservable(true);

        mGuid = UUID.randomUUID().toString();

        // Only the resumed subject is pending at first, so the first onResume can trigger creation
        // on its own; NEEDS_NEW_PLAYER is only registered after a build has been submitted.
        mPlayerCreationObservable.registerTask(SUBJECT_TASK_RESUMED);
        mPlayerCreationObservable.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.d(MultiSubjectObservable.TAG, "preview_ "+"CREATE PLAYER");
                mPlayerCreationExecutor.submit(mCreatePlayerCommand);
                // Registering NEEDS_NEW_PLAYER again keeps a later resume from building a second
                // player until requestPlayerCreation or the paused branch of mCreatePlayerCommand
                // completes it.
                mPlayerCreationObservable.registerTask(SUBJECT_TASK_NEEDS_NEW_PLAYER);
            }
        });

        // Playback resumes only after all three of these subjects are completed.
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_RESUMED);
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_PLAYER_CREATED);
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_CAMERA_ON);
        mPipelineResumeObservable.register(new ICompletable() {
        @Override
            public void onComplete() {
            // Posting runs the @MainThread resumeStreamer through mHandler; mIsResumed is read
            // again there because onPause may have run in between.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsResumed) {
                        resumeStreamer();
                    }
                }
            });
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // Paired with destroyThreads in onDetachedFromWindow.
        createThreads();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        // A null token removes every pending callback and message, so no queued resume or player
        // build runs after detach.
        mHandler.removeCallbacksAndMessages(null);
        destroyThreads();
        mStreamer.teardown();
        mStreamer = IStreamer.EMPTY;
        super.onDetachedFromWindow();
    }

    @MainThread
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Set before the tasks are completed because both posted callbacks check mIsResumed.
        mIsResumed = true;
        mPlayerCreationObservable.taskCompleted(SUBJECT_TASK_RESUMED);
        mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_RESUMED);
    }

    @MainThread
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mIsResumed = false;
        // Registering the resumed subject again closes both gates until the next onResume.
        mPlayerCreationObservable.registerTask(SUBJECT_TASK_RESUMED);
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_RESUMED);
        // Detaches the surface before pausing, the reverse of resumeStreamer's order.
        clearStreamerSurface();
        mStreamer.pause(mGuid);
        // Sends op code 2 with the camera's guid, not mGuid; startStreamerService sends op code 1.
        stopStreamerService(getContext(), mCamera.getGuid());
    }

    @Override
    public void setCamera(GoProCamera camera,
        @Nullable IVideoRendererFactory rendererFactory,
        @Nullable IMetaDataConsumer metaDataConsumer) {
        super.setCamera(camera, rendererFactory, metaDataConsumer);
        // A new camera needs a new player, so the old player-created state is invalidated and
        // creation is requested.
        requestPlayerCreation();
    }

    @Override
    protected void onCameraReadyForPreview(boolean ready) {
        if (ready) {
            // Trigger start sequence
            mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_CAMERA_ON);
        } else {
            mPipelineResumeObservable.registerTask(SUBJECT_TASK_CAMERA_ON);
        }
    }

    @Override
    protected boolean hasStreamPlayer() {
        return mStreamer != null;
    }

    @Override
    protected void initChildViews() {
        // Wraps the surface_preview TextureView; the listener forwards surface availability and
        // loss to the current streamer.
        mPreviewCanvasHolder = new TextureViewSurface(
                (TextureView) findViewById(R.id.surface_preview));
        mPreviewCanvasHolder.setSurfaceListener(new OnSurfaceStatusChangedListener() {
            @MainThread
            @Override
            public void onSurfaceReady(Surface surface, int width, int height) {
                updateStreamerSurface(surface);
            }

            @MainThread
            @Override
            public void onSurfaceDestroyed() {
                clearStreamerSurface();
            }
        });
    }

    @MainThread
    private void updateStreamerSurface(Surface surface) {
        // Passing null detaches the surface, which is how clearStreamerSurface works.
        mStreamer.setSurface(0, surface);
    }

    @MainThread
    private void clearStreamerSurface() {
        updateStreamerSurface(null);
    }

    @MainThread
    private void resumeStreamer() {
        // Order is attach surface, resume playback, then start the service for the camera.
        updateStreamerSurface(mPreviewCanvasHolder.getSurface());
        mStreamer.resume(mGuid);
        startStreamerService(getContext(), mCamera.getGuid());
    }

    private void startStreamerService(Context context, String ownerGuid) {
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra("extra_op_code", 1);
        intent.putExtra("extra_guid", ownerGuid);
        // Both service helpers use startService and differ only in the op code extra.
        context.startService(intent);
    }

    private void stopStreamerService(Context context, String ownerGuid) {
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra("extra_op_code", 2);
        intent.putExtra("extra_guid", ownerGuid);
        context.startService(intent);
    }

    /**
     * Begins initialization of a new preview streamer.
     */
    private void requestPlayerCreation() {
        // Registering PLAYER_CREATED first stops the resume gate from firing on the old player
        // until the new one is built.
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_PLAYER_CREATED);
        mPlayerCreationObservable.taskCompleted(SUBJECT_TASK_NEEDS_NEW_PLAYER);
    }

    private final Callable<Void> mCreatePlayerCommand = new Callable<Void>() {
        @Override
        public Void call() throws InterruptedException {
            // Runs on the executor thread; the platform check and the UDP preference read happen
            // before anything is posted to mHandler.
            checkPlatformSupport();
            boolean ltp = StreamingPreferences.isUdpReceiveSupported(PreviewWindowV19Delegate.this.getContext());
            mHandler.post(new Runnable() {
                @MainThread
                public void run() {
                    Log.d(TAG, "preview, mIsResumed,"+mIsResumed);
                    // If paused meanwhile, no player is built and a new player is requested for the
                    // next resume.
                    if (mIsResumed) {
                        // LTP is used only when both the camera and the device support it, for
                        // example camera true and device false gives false.
                        createPlayer(mCamera.isLtpSupported() && ltp);
                        mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_PLAYER_CREATED);
                        PreviewWindowV19Delegate.this.handlePreviewConnectionImage();
                    } else {
                        // Completing NEEDS_NEW_PLAYER again lets the build rerun once onResume
                        // completes the resumed subject.
                        mPlayerCreationObservable.taskCompleted(SUBJECT_TASK_NEEDS_NEW_PLAYER);
                    }
                }
            });
            return null;
        }
    };

    @MainThread
    private void createPlayer(boolean ltp) {
        // The old streamer is always torn down first; if AVC is unsupported it stays EMPTY, yet
        // the caller still marks the player as created.
        mStreamer.teardown();
        mStreamer = IStreamer.EMPTY;
        if (!isIsAvcCodecSupported()) {
            Log.w("Preview", "AVC not supported, empty streamer");
            return;
        }
        StreamerPipeline.Builder streamerPipelineBuilder;
        AspectRatioVideoListener aspectRatioVideoListener = createAspectRatioVideoListener((TextureView) findViewById(R.id.surface_preview));
        // The same datagram size is given to both the pipeline and the streamer.
        int maxLtpDatagramSize = GpConfiguration.getInstance().getMaxLtpDatagramSize();


        streamerPipelineBuilder = new StreamerPipeline.Builder()
                .setUseLtp(ltp)
                .setIpAddress(mCamera.getIpAddress())
                .setMaxLtpDatagramSize(maxLtpDatagramSize)
                .setPlaybackReadyListener(new PlaybackReady())
                .setVideoPids(4113)
                .setVideoSizeListeners(aspectRatioVideoListener)
                .setBufferingThresholdUs(mCamera.getPreviewStreamBufferingThresholdUs())
                .setVideoRendererFactory(mRendererFactory)
                .setHandler(mHandler);

        StreamerPipeline streamerPipeline = streamerPipelineBuilder.build();

        Log.d(TAG, "createPlayer: MultiProgramStreamer.Builder");
        // The streamer is assembled from the pipeline's downloader, buffer pool, demux filters and
        // players.
        mStreamer = new MultiProgramStreamer.Builder()
                .setUseLtp(ltp)
                .setDownloader(streamerPipeline.getDownloader())
                .setMaxDatagramSize(maxLtpDatagramSize)
                .setDownloadBuffers(streamerPipeline.getDownloadBufferPool())
                .setDemuxFilters(streamerPipeline.getDemuxFilters())
                .setPlayers(streamerPipeline.getPlayers())
                .setMetaDataConsumer(mMetaDataConsumer)
                .build();

    }
}
