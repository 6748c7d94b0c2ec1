/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

/**
 * Video renderer: reports the video size on each new format and, with a surface set, that frames
 * were drawn to it.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final EventListener mEventListener;
    private Surface mSurface;
    private boolean mReportedDrawnToSurface;
    private int mWidth;
    private int mHeight;

    public MediaCodecVideoTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        super(source, eventHandler);
        mEventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
            mReportedDrawnToSurface = false;
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onInputFormatChanged(MediaFormat format) {
        final int width = format.width;
        final int height = format.height;
        if (width == mWidth && height == mHeight) {
            return;
        }
        mWidth = width;
        mHeight = height;
        if (eventHandler != null && mEventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
        }
    }

    /**
     * The frame is taken as rendered; the first one after a surface was set is reported.
     */
    @Override
    protected void onSampleRead(SampleHolder sample, long positionUs) throws ExoPlaybackException {
        final Surface surface = mSurface;
        if (surface == null || mReportedDrawnToSurface) {
            return;
        }
        mReportedDrawnToSurface = true;
        if (eventHandler != null && mEventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onDrawnToSurface(surface);
                }
            });
        }
    }
}
