/*
 * Extends ExoPlayer's MediaCodec video renderer to pull chosen decoded frames out as bitmaps. A
 * MSG_SET_EXTRACTION_STATE message sets which frames are wanted; each sample read is checked for
 * lateness and against that state, and a wanted frame is either announced from the image cache or
 * synced from an offscreen GL output surface, copied into a reused RGBA pixel buffer and bitmap,
 * and passed to the bitmap observer. The output surface is made on the first wanted frame, handed
 * to the surface receiver as the decoder's target, and released when the size changes or the
 * renderer is released.
 */
package com.torterex.media;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.torterex.common.Log;
import com.torterex.media.player.contract.IVideoStatusListener;
import com.torterex.media.view.ISurfaceReceiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Video renderer that decodes into an offscreen GL surface and hands the frames an extraction
 * asks for to a bitmap observer as RGBA bitmaps. Message 100 sets the extraction state.
 */
public class VideoFrameTrackRenderer extends MediaCodecVideoTrackRenderer {

    private static final String TAG = VideoFrameTrackRenderer.class.getSimpleName();

    public static final int MSG_SET_EXTRACTION_STATE = 100;

    private static final int MODE_AT = 0;
    private static final int MODE_AFTER = 1;
    /** Frames later than this against the playback clock are dropped unless the video is master. */
    private static final long LATE_FRAME_THRESHOLD_US = 100000;

    /**
     * How many more frames to extract from which time, and how (0 at, 1 after, 2 before). A count
     * of 0 pauses extraction.
     */
    public static class ExtractionState {
        final int frameCount;
        final long timeUs;
        final int mode;

        public ExtractionState(int frameCount, long timeUs, int mode) {
            this.frameCount = frameCount;
            this.timeUs = timeUs;
            this.mode = mode;
        }
    }

    private final ISurfaceReceiver mSurfaceReceiver;
    private final IVideoStatusListener mStatusListener;
    private final IBitmapObserver mBitmapObserver;
    private final ImageLruCache mImageLruCache;
    private final int mRequestedWidth;
    private final int mRequestedHeight;
    private final boolean mIsVideoClockMaster;

    /**
     * Starts with a count of 0, so nothing is extracted until a state message arrives.
     */
    private ExtractionState mState = new ExtractionState(0, 0, MODE_AT);
    /**
     * Counts down as isRequested accepts frames; mState itself is not changed after it is set.
     */
    private int mRemainingFrames;
    private OutputSurface mOutputSurface;
    private ByteBuffer mPixelBuffer;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;

    VideoFrameTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener,
            ISurfaceReceiver surfaceReceiver, IVideoStatusListener statusListener, IBitmapObserver bitmapObserver,
            ImageLruCache imageLruCache, int width, int height, boolean isVideoClockMaster) {
        super(source, eventHandler, eventListener);
        mSurfaceReceiver = surfaceReceiver;
        mStatusListener = statusListener;
        mBitmapObserver = bitmapObserver;
        mImageLruCache = imageLruCache;
        mRequestedWidth = width;
        mRequestedHeight = height;
        mIsVideoClockMaster = isVideoClockMaster;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_EXTRACTION_STATE) {
            // Each message replaces the whole state and restarts the countdown, so a request still
            // running is dropped, not merged with the new one.
            mState = (ExtractionState) message;
            mRemainingFrames = mState.frameCount;
        } else {
            super.handleMessage(messageType, message);
        }
    }

    /**
     * A new source size rebuilds the GL surface the decoder draws into, at the requested output
     * size.
     */
    @Override
    protected void onInputFormatChanged(MediaFormat format) {
        super.onInputFormatChanged(format);
        // A requested size of 0 falls back to the source: requested 640x0 with a 1920x1080 source
        // gives 640x1080.
        int width = mRequestedWidth > 0 ? mRequestedWidth : format.width;
        int height = mRequestedHeight > 0 ? mRequestedHeight : format.height;
        if (width == mWidth && height == mHeight && mOutputSurface != null) {
            return;
        }
        // Only the old surface is freed here; a new one at the new size, with its pixel buffer and
        // bitmap, is built by ensureOutputSurface on the next wanted frame.
        releaseOutputSurface();
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onSampleRead(SampleHolder sample, long positionUs) throws ExoPlaybackException {
        super.onSampleRead(sample, positionUs);
        long timeUs = sample.timeUs;
        // With positionUs 2,000,000 a sample at 1,850,000 is below 1,900,000 and dropped, before
        // it can count against the request.
        if (!mIsVideoClockMaster && timeUs < positionUs - LATE_FRAME_THRESHOLD_US) {
            Log.d(TAG, "late frame dropped," + timeUs);
            return;
        }
        if (!isRequested(timeUs)) {
            return;
        }
        // isRequested has already counted this frame, so a cache hit also uses up one of the
        // requested frames.
        if (mImageLruCache != null && mImageLruCache.get(timeUs) != null) {
            // the observer takes the cached image, no read back needed
            mBitmapObserver.processBitmap(null, mWidth, mHeight, Bitmap.Config.ARGB_8888, timeUs);
            return;
        }
        try {
            // The surface is synced before the copy so the read back follows it; the same mBitmap
            // is filled for every frame, so the observer always gets one reused object.
            ensureOutputSurface();
            mOutputSurface.syncToGraphicsFrame();
            GraphicsUtil.copyPixelsToBitmap(mPixelBuffer, mWidth, mHeight, mBitmap);
        } catch (GraphicsException e) {
            throw new ExoPlaybackException(e);
        }
        mBitmapObserver.processBitmap(mBitmap, mWidth, mHeight, Bitmap.Config.ARGB_8888, timeUs);
    }

    /**
     * At: frames from the requested time; after: frames past it; before: every frame from the
     * seek point, counting only those from the requested time on.
     */
    private boolean isRequested(long timeUs) {
        // With mode at, time 1,000,000 and count 2: a frame at 966,667 is refused, frames at
        // 1,000,000 and 1,033,333 are accepted and bring the count to 0, and every later frame is
        // refused. Mode after would also refuse the frame at exactly 1,000,000.
        if (mRemainingFrames <= 0) {
            return false;
        }
        if (mState.mode == MODE_AT || mState.mode == MODE_AFTER) {
            if (timeUs < mState.timeUs || (mState.mode == MODE_AFTER && timeUs == mState.timeUs)) {
                return false;
            }
            mRemainingFrames--;
        } else if (timeUs >= mState.timeUs) {
            mRemainingFrames--;
        }
        return true;
    }

    private void ensureOutputSurface() throws GraphicsException, ExoPlaybackException {
        if (mOutputSurface != null) {
            return;
        }
        // The size is checked before any GL setup so an unsupported resolution fails with its own
        // exception type.
        if (!GraphicsUtil.isGraphicsResolutionSupported(mWidth, mHeight)) {
            throw new ExoPlaybackException(new GraphicsResolutionNotSupportedException(mWidth + "x" + mHeight));
        }
        OutputSurface outputSurface = new OutputSurface();
        try {
            outputSurface.setup(mWidth, mHeight);
        } catch (final GraphicsException e) {
            // On setup failure the half-built surface is released and, when there is an event
            // handler, the status listener is told on that handler's thread; the exception is then
            // rethrown.
            outputSurface.release();
            if (eventHandler != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStatusListener.onDecoderInitializationError(e, "gl", null, null);
                    }
                });
            }
            throw e;
        }
        mOutputSurface = outputSurface;
        // Four bytes per pixel: a 1280x720 output needs 3,686,400 bytes, allocated once per
        // surface and reused for every frame.
        mPixelBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.LITTLE_ENDIAN);
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        // the decoder draws into the GL surface from now on
        mSurfaceReceiver.setSurface(mOutputSurface.getSurface());
    }

    /**
     * Clearing the field makes ensureOutputSurface build a new surface the next time a frame is
     * wanted.
     */
    private void releaseOutputSurface() {
        if (mOutputSurface != null) {
            mOutputSurface.release();
            mOutputSurface = null;
        }
    }

    @Override
    protected void onReleased() {
        super.onReleased();
        releaseOutputSurface();
    }
}
