/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import java.io.IOException;

/**
 * Renderer that reads formats and samples from a SampleSource. There is no decoder: each sample
 * read is handed to {@link #onSampleRead} as if it had been decoded.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Samples read per unit of work at most. */
    private static final int MAX_READS_PER_WORK = 8;
    private static final int SAMPLE_CAPACITY = 1024 * 1024;

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public String decoderName;
        public String diagnosticInfo;
    }

    protected final Handler eventHandler;
    private final SampleSource.SampleSourceReader mSource;
    private final MediaFormatHolder mFormatHolder = new MediaFormatHolder();
    private final SampleHolder mSampleHolder = new SampleHolder(SAMPLE_CAPACITY);
    private boolean mEnded;

    public MediaCodecTrackRenderer(SampleSource source, Handler eventHandler) {
        mSource = source.register();
        this.eventHandler = eventHandler;
    }

    protected abstract void onInputFormatChanged(MediaFormat format) throws ExoPlaybackException;

    protected abstract void onSampleRead(SampleHolder sample, long positionUs) throws ExoPlaybackException;

    /** Called when the player releases this renderer. */
    protected void onReleased() {
    }

    @Override
    boolean prepare(long positionUs) throws ExoPlaybackException {
        try {
            mSource.maybeThrowError();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
        return mSource.prepare(positionUs);
    }

    @Override
    void enable(long positionUs) {
        mEnded = false;
        mSource.enable(0, positionUs);
    }

    @Override
    void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        try {
            mSource.continueBuffering(0, positionUs);
            for (int i = 0; i < MAX_READS_PER_WORK && !mEnded; i++) {
                mSampleHolder.data.clear();
                mSampleHolder.size = 0;
                int result = mSource.readData(0, positionUs, mFormatHolder, mSampleHolder);
                if (result == SampleSource.FORMAT_READ) {
                    onInputFormatChanged(mFormatHolder.format);
                } else if (result == SampleSource.SAMPLE_READ) {
                    onSampleRead(mSampleHolder, positionUs);
                } else if (result == SampleSource.END_OF_STREAM) {
                    mEnded = true;
                } else {
                    return;
                }
            }
        } catch (RuntimeException e) {
            throw new ExoPlaybackException(e);
        }
    }

    @Override
    boolean isEnded() {
        return mEnded;
    }

    @Override
    void seekTo(long positionUs) {
        mEnded = false;
        mSource.seekToUs(positionUs);
    }

    @Override
    void disable() {
        mSource.disable(0);
    }

    @Override
    void release() {
        onReleased();
        mSource.release();
    }
}
