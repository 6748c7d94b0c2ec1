/*
 * Tracks the camera for a preview window, decides when the preview can run, and switches the
 * window between its placeholder and the preview surface. The constructor starts a single-thread
 * executor for creating players, and detaching shuts it down. Camera updates and player callbacks
 * can arrive on other threads and are posted to the main-thread handler before touching views.
 * Subclasses report whether a stream player exists and react to readiness in
 * onCameraReadyForPreview, called on resume and on camera updates that touch readiness or power.
 */
package com.torterex.wsdk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.common.Log;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What both preview delegates share: the camera and its readiness, the main-thread handler, the
 * player-creation thread, aspect ratio, taps, errors, saved state and layout matching.
 */
abstract class PreviewWindowDelegateBase {

    private static final String TAG = PreviewWindowDelegateBase.class.getSimpleName();

    /** Aspect ratio strategy: the whole video fits in the view. */
    private static final int ASPECT_RATIO_FIT = 0;

    private static final String STATE_SUPER = "super_state";
    private static final String STATE_ASPECT_RATIO_STRATEGY = "aspect_ratio_strategy";
    private static final String MIME_TYPE_AVC = "video/avc";

    protected final PreviewWindow mPreviewWindow;
    /**
     * View work is posted here; onPause removes a pending mShowPreviewChild from it.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected GoProCamera mCamera;
    protected IVideoRendererFactory mRendererFactory;
    protected IMetaDataConsumer mMetaDataConsumer;
    /**
     * Created by the constructor through createThreads, then shut down and set to null on detach;
     * it stays null until createThreads runs again.
     */
    protected ExecutorService mPlayerCreationExecutor;
    /**
     * Refreshed on attach, since the configuration may have changed while detached.
     */
    protected int mOrientation;

    private int mAspectRatioStrategy;
    private PreviewWindow.OnTapListener mOnTapListener;
    private PreviewWindow.PlaybackErrorListener mPlaybackErrorListener;
    private PreviewWindow.IPreviewTracker mPreviewTracker;
    private ViewGroup mMatchedView;
    private View.OnLayoutChangeListener mMatchLayoutListener;
    /**
     * Volatile because checkPlatformSupport writes it off the main thread.
     */
    private volatile boolean mIsAvcCodecSupported;

    PreviewWindowDelegateBase(PreviewWindow previewWindow) {
        mPreviewWindow = previewWindow;
        mOrientation = previewWindow.getResources().getConfiguration().orientation;
        // initChildViews is called from this constructor, so a subclass override runs before that
        // subclass's own fields are initialized.
        createThreads();
        initChildViews();
    }

    /** The camera became ready (true) or stopped being ready (false) for preview. */
    protected abstract void onCameraReadyForPreview(boolean ready);

    protected abstract boolean hasStreamPlayer();

    /**
     * Binds the delegate to the children the preview window inflated; by default the first child
     * shows until a player shows the preview.
     */
    protected void initChildViews() {
        // Calls the window directly rather than setDisplayedChild, so the first child shows even
        // while hasStreamPlayer is false.
        mPreviewWindow.superSetDisplayChild(0);
    }

    protected Context getContext() {
        return mPreviewWindow.getContext();
    }

    protected View findViewById(int id) {
        return mPreviewWindow.findViewById(id);
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        // the camera may have changed state while paused
        if (mCamera != null) {
            onCameraReadyForPreview(mCamera.isCameraReady());
        }
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        // Drops a pending switch to the preview surface so it does not run while paused.
        mHandler.removeCallbacks(mShowPreviewChild);
    }

    public void onAttachedToWindow() {
        mOrientation = mPreviewWindow.getResources().getConfiguration().orientation;
    }

    public void onDetachedFromWindow() {
        // Stops following the matched view and shuts down the player-creation thread; shutdownNow
        // interrupts a running task and discards queued ones.
        removeLayoutAndPositioningListener();
        destroyThreads();
    }

    protected void createThreads() {
        if (mPlayerCreationExecutor == null) {
            mPlayerCreationExecutor = Executors.newSingleThreadExecutor();
        }
    }

    protected void destroyThreads() {
        if (mPlayerCreationExecutor != null) {
            mPlayerCreationExecutor.shutdownNow();
            mPlayerCreationExecutor = null;
        }
    }

    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory,
            @Nullable IMetaDataConsumer metaDataConsumer) {
        // The window, not the delegate, is the camera observer; it is unregistered from the old
        // camera first, so through this method it watches one camera at a time. The new camera
        // must not be null, since registerObserver is called on it.
        if (mCamera != null) {
            mCamera.unregisterObserver(mPreviewWindow);
        }
        mCamera = camera;
        mRendererFactory = rendererFactory;
        mMetaDataConsumer = metaDataConsumer;
        mCamera.registerObserver(mPreviewWindow);
    }

    /**
     * Camera updates arrive on camera threads; readiness is applied on the main thread.
     */
    public void onDataChanged(EnumSet<CameraFields> fields) {
        // An update carrying neither readiness nor power returns without posting anything.
        if (!fields.contains(CameraFields.CameraReady) && !fields.contains(CameraFields.CameraPower)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The camera is read again on the main thread, since setCamera may have replaced
                // it after the post.
                if (mCamera != null) {
                    onCameraReadyForPreview(mCamera.isCameraReady());
                }
            }
        });
    }

    public void setAspectRatioStrategy(int strategy) {
        mAspectRatioStrategy = strategy;
    }

    public void setOnTapListener(PreviewWindow.OnTapListener onTapListener) {
        mOnTapListener = onTapListener;
        // The window is clickable only while a listener is set, so taps without one are not
        // consumed.
        mPreviewWindow.setClickable(onTapListener != null);
    }

    public void setOnPlaybackError(PreviewWindow.PlaybackErrorListener listener) {
        mPlaybackErrorListener = listener;
    }

    public void setPreviewTracker(PreviewWindow.IPreviewTracker tracker) {
        mPreviewTracker = tracker;
    }

    public boolean performClick() {
        if (mOnTapListener == null) {
            return false;
        }
        mOnTapListener.execute();
        return true;
    }

    /**
     * Switches only while there is a stream player to show.
     */
    public void setDisplayedChild(int whichChild) {
        if (hasStreamPlayer()) {
            mPreviewWindow.superSetDisplayChild(whichChild);
        }
    }

    /**
     * Keeps this window at the other view's position and size from now on.
     */
    public void matchLayoutAndPositioning(final ViewGroup otherView) {
        // An earlier match is removed first, so only one view is followed at a time.
        removeLayoutAndPositioningListener();
        mMatchedView = otherView;
        mMatchLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewGroup.LayoutParams params = mPreviewWindow.getLayoutParams();
                // Resizes only when the size differs, because setLayoutParams requests a new
                // layout; e.g. a source view 1080 wide and 608 tall gives the window width 1080
                // and height 608.
                if (params != null && (params.width != right - left || params.height != bottom - top)) {
                    params.width = right - left;
                    params.height = bottom - top;
                    mPreviewWindow.setLayoutParams(params);
                }
                // getX and getY include translation, so a translated view is followed, but only
                // when it lays out again.
                mPreviewWindow.setX(v.getX());
                mPreviewWindow.setY(v.getY());
            }
        };
        otherView.addOnLayoutChangeListener(mMatchLayoutListener);
    }

    public void removeLayoutAndPositioningListener() {
        // Does nothing when no view is matched, so detach can call it unconditionally.
        if (mMatchedView != null) {
            mMatchedView.removeOnLayoutChangeListener(mMatchLayoutListener);
            mMatchedView = null;
            mMatchLayoutListener = null;
        }
    }

    public Parcelable onSaveInstanceState(Parcelable superState) {
        // Wraps the window's own state with the aspect ratio strategy;
        // getRestoreInstanceSuperState unwraps it for the superclass, and onRestoreInstanceState
        // reads the strategy back.
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, superState);
        state.putInt(STATE_ASPECT_RATIO_STRATEGY, mAspectRatioStrategy);
        return state;
    }

    public Parcelable getRestoreInstanceSuperState(Parcelable state) {
        return (state instanceof Bundle) ? ((Bundle) state).getParcelable(STATE_SUPER) : state;
    }

    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            // A bundle without the key keeps the current strategy.
            mAspectRatioStrategy = ((Bundle) state).getInt(STATE_ASPECT_RATIO_STRATEGY, mAspectRatioStrategy);
        }
    }

    /**
     * Looks for an AVC decoder once; a Jelly Bean device without one is reported to the tracker.
     * Runs off the main thread.
     */
    protected void checkPlatformSupport() {
        boolean supported = false;
        // Only decoders count: one listing video/avc among its types, in any case, makes support
        // true, and the |= keeps it true once found.
        for (MediaCodecInfo info : getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                supported |= MIME_TYPE_AVC.equalsIgnoreCase(type);
            }
        }
        mIsAvcCodecSupported = supported;
        // Only pre-KitKat devices are reported, and only if a tracker is set when the check runs.
        if (!supported && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && mPreviewTracker != null) {
            mPreviewTracker.onJBDeviceWithUnsupportedCodec();
        }
    }

    private static MediaCodecInfo[] getCodecInfos() {
        // From Lollipop the list API is used; older releases index codecs one by one through the
        // static methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        }
        MediaCodecInfo[] infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = MediaCodecList.getCodecInfoAt(i);
        }
        return infos;
    }

    protected boolean isIsAvcCodecSupported() {
        return mIsAvcCodecSupported;
    }

    /**
     * Shows the preview surface once a player exists, and tracks the preview's connection type.
     * May be called from any thread.
     */
    protected void handlePreviewConnectionImage() {
        mHandler.post(mShowPreviewChild);
    }

    private final Runnable mShowPreviewChild = new Runnable() {
        @Override
        public void run() {
            // The surface shows only if it is a direct child of this window; setDisplayedChild
            // still requires a stream player, so the switch is dropped without one.
            View surface = findViewById(R.id.surface_preview);
            if (surface != null && surface.getParent() == mPreviewWindow) {
                setDisplayedChild(mPreviewWindow.indexOfChild(surface));
            }
            if (mPreviewTracker != null && mCamera != null) {
                mPreviewTracker.trackPreview(mCamera.isLtpSupported() ? "udp" : "http");
            }
        }
    };

    protected AspectRatioVideoListener createAspectRatioVideoListener(TextureView textureView) {
        return new AspectRatioVideoListener(textureView);
    }

    /**
     * Told that the stream began (or failed); a failure reaches the playback error listener.
     */
    protected class PlaybackReady implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            handlePreviewConnectionImage();
        }

        @Override
        public void onError() {
            // Posted so the listener runs on the main thread; it is read when the runnable runs,
            // so a listener set before then still receives the error.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackErrorListener != null) {
                        mPlaybackErrorListener.onPlaybackError();
                    }
                }
            });
        }
    }

    /**
     * Scales the texture view's content so the video keeps its aspect ratio: with strategy 0 the
     * whole video fits in the view, otherwise it fills the view and is cropped.
     */
    protected class AspectRatioVideoListener implements IVideoSizeListener {
        private final TextureView mTextureView;
        private float mVideoAspectRatio;

        AspectRatioVideoListener(TextureView textureView) {
            mTextureView = textureView;
            // Reapplies the transform whenever the texture view lays out, because the scale
            // depends on the view's aspect ratio as well as the video's.
            mTextureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    applyTransform();
                }
            });
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG, "onVideoSizeChanged," + width + "x" + height);
            // Zero or negative sizes are ignored, keeping the last good ratio.
            if (width <= 0 || height <= 0) {
                return;
            }
            // Display aspect ratio: e.g. 1280x720 with square pixels gives 1.78; a pixel ratio of
            // 0 or less counts as 1.
            mVideoAspectRatio = width * (pixelWidthHeightRatio > 0 ? pixelWidthHeightRatio : 1f) / height;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyTransform();
                }
            });
        }

        private void applyTransform() {
            int viewWidth = mTextureView.getWidth();
            int viewHeight = mTextureView.getHeight();
            // Nothing happens until both a video ratio and a laid-out view exist; the layout
            // listener or the next size change applies it later.
            if (mVideoAspectRatio <= 0 || viewWidth == 0 || viewHeight == 0) {
                return;
            }
            float viewAspectRatio = (float) viewWidth / viewHeight;
            // scale of the video's width relative to its height, within the view
            float relative = mVideoAspectRatio / viewAspectRatio;
            boolean fit = mAspectRatioStrategy == ASPECT_RATIO_FIT;
            float scaleX = 1f;
            float scaleY = 1f;
            // Example: a 16:9 video (1.78) in a 4:3 view (1.33) gives relative 1.33; fitting takes
            // the else branch, scaleY = 0.75, leaving bars above and below, while filling sets
            // scaleX = 1.33 and crops the sides.
            if ((relative < 1f) == fit) {
                scaleX = relative;
            } else {
                scaleY = 1f / relative;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
            mTextureView.setTransform(matrix);
        }
    }
}
