/*
 * Wraps one ExoPlayer around at most two renderers, video first and then audio, each built by its
 * factory over one shared SampleSource. prepare releases any earlier player, creates a new one,
 * builds the renderers, and then prepares the player once every renderer slot is filled.
 * setSurface sends the surface to the video renderer and enables or disables that renderer's
 * track. rendererBuildingState and mPlayerPrepared decide whether those calls reach the player or
 * are skipped. Player and video-renderer callbacks are forwarded to the size and status listeners
 * and to a replaceable player listener.
 */
package com.torterex.media.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.media.player.contract.IAudioRendererFactory;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.IVideoStatusListener;
import com.torterex.media.view.ISurfaceReceiver;

public class ExoPlayerController implements
        ExoPlayer.Listener,
        MediaCodecVideoTrackRenderer.EventListener,
        ISurfaceReceiver {
    public static final String TAG = ExoPlayerController.class.getSimpleName();


    /**
     * Build stages of the renderers. Surface and track-selection pushes are dropped unless the
     * stage is BUILT.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final Handler mEventHandler;
    private final IVideoSizeListener mVideoSizeListener;
    private final IVideoStatusListener mVideoStatusListener;
    private final IVideoRendererFactory mVideoRendererFactory;
    private final IAudioRendererFactory mAudioRendererFactory;
    private final SampleSource mSampleExtractor;
    private final TrackRenderer[] mRenderers;

    /**
     * The default listener does nothing, so the callbacks below can forward events without null
     * checks until setOnPlayerEventListener installs another listener.
     */
    private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayWhenReadyCommitted() { }
        @Override
        public void onPlayerError(ExoPlaybackException error) { }
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    };

    // --------------------------------------------------------------------------------------------
    // Player related fields

    private ExoPlayer mExoPlayer;

    // Active player state.
    private boolean mPlayerPrepared;
    /**
     * Starts at IDLE. Note that release does not reset it, so after a release it stays at BUILT.
     */
    private int rendererBuildingState;

    /**
     * Slot of the video renderer in mRenderers. It is -1 when there is no video factory, before
     * the first build, and after release.
     */
    private int mVideoRendererIdx = -1;
    /**
     * Last surface handed in. release clears it, and prepareInternal pushes it again on each call.
     */
    private Surface mSurface;

    public ExoPlayerController(SampleSource sampleExtractor,
            IVideoSizeListener sizeListener, IVideoStatusListener statusListener,
            IVideoRendererFactory videoRendererFactory, @Nullable IAudioRendererFactory audioRendererFactory,
            Handler eventHandler) {
        mEventHandler = eventHandler;
        // Null listeners are replaced by the EMPTY instances, so events can be forwarded
        // unconditionally.
        mVideoSizeListener = sizeListener == null ? IVideoSizeListener.EMPTY : sizeListener;
        mVideoStatusListener = statusListener == null ? IVideoStatusListener.EMPTY : statusListener;
        mVideoRendererFactory = videoRendererFactory;
        mAudioRendererFactory = audioRendererFactory;
        mSampleExtractor = sampleExtractor;
        // Each non-null factory gets one slot. With both factories there are 2 slots (video at 0,
        // audio at 1); with video only, 1 slot; with neither, 0.
        int rendererCount = 0;
        if (mVideoRendererFactory != null) {
            rendererCount++;
        }
        if (mAudioRendererFactory != null) {
            rendererCount++;
        }
        mRenderers = new TrackRenderer[rendererCount];
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public ExoPlayerController(final SampleSource sampleExtractor,
            final IVideoSizeListener sizeListener, final IVideoStatusListener statusListener,
            final IVideoRendererFactory rendererFactory, Handler handler) {
        // Video-only variant; passing a null audio factory leaves at most one renderer slot.
        this(sampleExtractor, sizeListener, statusListener, rendererFactory, null, handler);
    }

    public void prepare() {
        try {
            Log.d(TAG, "prepare");
            // Releases the previous player first, so calling prepare again, as startPipeline does
            // on each start, does not leave an old instance running.
            if (mExoPlayer != null) {
                mExoPlayer.release();
            }
            mExoPlayer = ExoPlayer.Factory.newInstance(mRenderers.length, 0, 0);
            mExoPlayer.addListener(this);
            // Renderers must exist before prepareInternal runs, because it returns early while any
            // slot is null.
            createRenderers();
            prepareInternal();
        } catch (IVideoRendererFactory.CreateException e) {
            e.printStackTrace();
            onPlayerError(new ExoPlaybackException(e));
        }
    }

    @MainThread
    public void resume() {
        Log.d(TAG, "resume,setPlayWhenReady true");
        // Before prepare or after release there is no player, so this call is only logged.
        if (mExoPlayer == null) {
            Log.w(TAG, "null ExoPlayer");
            return;
        }
        mExoPlayer.setPlayWhenReady(true);
    }

    @MainThread
    public void pause() {
        Log.d(TAG, "pause,setPlayWhenReady false");
        if (mExoPlayer == null) {
            Log.w(TAG, "null ExoPlayer");
            return;
        }
        mExoPlayer.setPlayWhenReady(false);
    }

    @MainThread
    public void release() {
        Log.d(TAG, "release");
        // The surface is nulled first and pushed with a blocking send, so the video renderer has
        // dropped the surface before the player is released. pushSurface skips this when the
        // renderers were never built.
        mSurface = null;

        pushSurface(/* blockForSurfacePush */ true);

        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
        // Emptying the slots makes prepareInternal return early until createRenderers fills them
        // again. Because the stage stays BUILT, the next createRenderers calls stop on the new
        // player first.
        mVideoRendererIdx = -1;

        for (int i = 0; i < mRenderers.length; i++) {
            mRenderers[i] = null;
        }
    }

    public void seekTo(long positionMs) {
        // There is no null check here, so prepare must have run. A seek to the exact current
        // position is skipped.
        Log.d(TAG, "seekTo,old/new," + mExoPlayer.getCurrentPosition() + "," + positionMs);
        if (positionMs != mExoPlayer.getCurrentPosition()) {
            Log.d(TAG, "seekTo," + positionMs);
            mExoPlayer.seekTo(positionMs);
        }
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }

    @Override
    public void setSurface(@Nullable Surface surface) {
        Log.d(TAG, "" + this.hashCode() + ": setSurface," + ((surface != null) ? surface.toString() : "null"));
        mSurface = surface;
        if(mSurface != null) {
            prepareInternal();
            pushTrackSelection(mVideoRendererIdx, /* enable */ true);
        } else {
            pushSurface(/* blockForSurfacePush */false);
            pushTrackSelection(mVideoRendererIdx, /* enable */ false);
        }
    }

    private void createRenderers() throws IVideoRendererFactory.CreateException {
        // Rebuilding over a finished build stops the player first. Clearing mPlayerPrepared makes
        // prepareInternal run ExoPlayer.prepare again with the new renderers.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            // Already built.
            mExoPlayer.stop();
        }
        mPlayerPrepared = false;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;

        // Slots are filled in a fixed order, video then audio, matching the slot count computed in
        // the constructor. Both renderers report their events back to this object.
        int idx = 0;
        if (mVideoRendererFactory != null) {
            mVideoRendererIdx = idx++;
            mRenderers[mVideoRendererIdx] = mVideoRendererFactory.createVideoRenderer(mSampleExtractor, this);
        }
        if (mAudioRendererFactory != null) {
            mRenderers[idx++] = mAudioRendererFactory.createAudioRenderer(mSampleExtractor, this);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    private void pushSurface(boolean blockForSurfacePush) {
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT) {
            // Unexpected state.
            return;
        }
        if (mExoPlayer == null) {
            // There's no player to send the surface to.
            Log.w(TAG, "pushSurface: null google.android.exoplayer.demo.player");
            return;
        }

        TrackRenderer renderer = getVideoRenderer();
        if (renderer != null) {
            // The blocking send returns only after the playback thread has handled the message.
            // The plain send returns at once.
            if (blockForSurfacePush) {
                mExoPlayer.blockingSendMessage( renderer,
                        MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                        mSurface);
            } else {
                mExoPlayer.sendMessage(renderer,
                        MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                        mSurface);
            }
        }
    }

    /**
     * Maps the flag to TRACK_DEFAULT or TRACK_DISABLED for the renderer at the given index.
     */
    private void pushTrackSelection(int nativeRendererIndex, boolean allowPlayback) {
        Log.d(TAG, "pushTrackSelection type/state/allow, " + nativeRendererIndex + "," + rendererBuildingState + "," + allowPlayback);
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT) {
            return;
        }
        if (mExoPlayer == null) {
            // There's no player to push the selection to.
            Log.w(TAG, "pushTrackSelection: null google.android.exoplayer.demo.player");
            return;
        }

        mExoPlayer.setSelectedTrack(nativeRendererIndex,
                allowPlayback ? ExoPlayer.TRACK_DEFAULT : ExoPlayer.TRACK_DISABLED);
    }

    private void prepareInternal() {
        // If any slot is still null, nothing is pushed or prepared.
        for (TrackRenderer renderer : mRenderers) {
            if (renderer == null) {
                // Convenience - don't hit either of the `prepare` calls below
                Log.d(TAG, "prepareInternal: supported renderer not yet constructed");
                return;
            }
        }

        pushSurface(/* blockForSurfacePush */false);
        // Only the first call after a build enables every renderer's default track and prepares
        // the player. Later calls, such as each setSurface, only push the surface.
        if (!mPlayerPrepared) {
            for (int i = 0; i < mRenderers.length; i++) {
                pushTrackSelection(i, true);
            }
            Log.d(TAG, "ExoPlayer.prepare");
            mExoPlayer.prepare(mRenderers);
            mPlayerPrepared = true;
        }
    }

    private void onError(Exception exception) {
        Log.e(TAG, "Playback failed", exception);
    }


    private TrackRenderer getVideoRenderer() {
        // Null when there is no video renderer, in which case pushSurface sends nothing.
        return (mVideoRendererIdx != -1)
                ? mRenderers[mVideoRendererIdx]
                : null;
    }


    public void setOnPlayerEventListener(ExoPlayer.Listener listener) {
        // A null listener is ignored, and the previous one stays in place.
        if(listener != null) {
            mExoPlayerListener = listener;
        }
    }

    @Override
    @MainThread
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        mExoPlayerListener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Factory failures from prepare arrive here as well as player errors; each is logged and
        // then forwarded.
        onError(exception);
        mExoPlayerListener.onPlayerError(exception);
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // do nothing
    }
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, this.hashCode() + ",onVideoSizeChanged res w/h, " + width + "," + height);
        mVideoSizeListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        mVideoStatusListener.onDrawnToSurface(surface);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.d(TAG, "Dropped frames count/elapse, " + count + "," + elapsed);
        mVideoStatusListener.onDroppedFrames(count, elapsed);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Unpacks the decoder exception into its cause, message, decoder name and diagnostic info
        // for the status listener.
        mVideoStatusListener.onDecoderInitializationError(e.getCause(), e.getMessage(), e.decoderName, e.diagnosticInfo);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        mVideoStatusListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // do nothing
    }

    public long getCurrentPosition()
    {
        // Returns 0 without a player. The getters below have no such check and need a prior
        // prepare.
        if(mExoPlayer == null)
        {
            Log.w(TAG, "null exoplayer instance");
            return 0;
        }
        return mExoPlayer.getCurrentPosition();
    }

    public boolean isPlaying()
    {
        // Counts as playing only when the state is READY and playWhenReady is set. Buffering with
        // playWhenReady set counts as not playing.
        return (mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY) && (mExoPlayer.getPlayWhenReady());
    }

    public boolean getPlayWhenReady()
    {
        return mExoPlayer.getPlayWhenReady();
    }

    public long getDuration() { return mExoPlayer.getDuration(); }

    public void sendMessageToVideoRenderer(int type, Object message) {
        // Sent without blocking. When there is no video renderer, the component passed is null.
        sendMessage(getVideoRenderer(), type, message);
    }

    private void sendMessage(ExoPlayer.ExoPlayerComponent component, int type, Object message) {
        mExoPlayer.sendMessage(component, type, message);
    }
}
