package com.torterex.media;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.IVideoStatusListener;
import com.torterex.media.view.ISurfaceReceiver;

/**
 * Builds {@link VideoFrameTrackRenderer}s that turn decoded frames into bitmaps for a bitmap
 * observer.
 */
public class VideoFrameRendererFactory implements IVideoRendererFactory {

    private final ISurfaceReceiver mSurfaceReceiver;
    private final IVideoStatusListener mStatusListener;
    private final Handler mEventHandler;
    private int mOutputWidth = C.OUTPUT_WIDTH_SAME_AS_SOURCE;
    private int mOutputHeight = C.OUTPUT_HEIGHT_SAME_AS_SOURCE;
    private IBitmapObserver mBitmapObserver = IBitmapObserver.EMPTY;
    private boolean mIsVideoClockMaster;
    private ImageLruCache mImageLruCache;

    /**
     * The renderer reads the sample source given to createVideoRenderer; the size listener hears
     * sizes through the player, so only the status listener is kept here.
     */
    public VideoFrameRendererFactory(Context context, SampleSource sampleSource, ISurfaceReceiver surfaceReceiver,
            IVideoStatusListener statusListener, IVideoSizeListener sizeListener, Handler eventHandler) {
        mSurfaceReceiver = surfaceReceiver;
        mStatusListener = statusListener;
        mEventHandler = eventHandler;
    }

    /**
     * 0 keeps the source's width or height.
     */
    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setBitmapObserver(IBitmapObserver bitmapObserver) {
        mBitmapObserver = bitmapObserver;
    }

    /**
     * True: every frame is extracted however late it is against the playback clock.
     */
    public void setVideoClockMaster(boolean isVideoClockMaster) {
        mIsVideoClockMaster = isVideoClockMaster;
    }

    public void setImageLruCache(ImageLruCache imageLruCache) {
        mImageLruCache = imageLruCache;
    }

    @Override
    public TrackRenderer createVideoRenderer(SampleSource sampleSource,
            MediaCodecVideoTrackRenderer.EventListener eventListener) {
        return new VideoFrameTrackRenderer(sampleSource, mEventHandler, eventListener, mSurfaceReceiver,
                mStatusListener, mBitmapObserver, mImageLruCache, mOutputWidth, mOutputHeight, mIsVideoClockMaster);
    }
}
