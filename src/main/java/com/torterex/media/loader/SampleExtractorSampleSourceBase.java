package com.torterex.media.loader;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/** Extends ExoPlayer SampleSource, which defines APIs SampleExtractor doesn't care about. */
abstract class SampleExtractorSampleSourceBase implements SampleSource, SampleSource.SampleSourceReader {

    private static final String TAG = SampleExtractorSampleSourceBase.class.getSimpleName();

    protected final SampleExtractor mSampleExtractor;
    private boolean mIsPrepared;

    /** Glue layer that adapts {@link SampleExtractor} for ExoPlayer consumption. Does not support multiple tracks. */
    public SampleExtractorSampleSourceBase(final SampleExtractor sampleExtractor, final @Deprecated int numTracks) {
        this(sampleExtractor);
    }

    /** Glue layer that adapts {@link SampleExtractor} for ExoPlayer consumption. Does not support multiple tracks. */
    public SampleExtractorSampleSourceBase(final SampleExtractor sampleExtractor) {
        mSampleExtractor = sampleExtractor;
    }

    @Override
    public boolean prepare(long positionUs) {
        // The extractor is prepared only once. Later calls do nothing and still report ready.
        if (!mIsPrepared) {
            mSampleExtractor.prepare();
            mIsPrepared = true;
        }
        return true;
    }

    @Override
    public int getTrackCount() {
        return mSampleExtractor.getTrackCount(); // always 1
    }

    /**
     * Reports progress whenever at least one finished sample is queued.
     */
    @Override
    public boolean continueBuffering(int track, long positionUs) {
        // track argument is unused
        return mSampleExtractor.getSampleCount() > 0;
    }

    @Override
    public void maybeThrowError() throws IOException {
        // nothing
    }

    /**
     * Discontinuities are never reported.
     */
    @Override
    public long readDiscontinuity(int track) {
        // Long.MIN_VALUE is ExoPlayer's no-discontinuity value.
        return Long.MIN_VALUE;
    }

    @Override
    public SampleSourceReader register() {
        // Every register call returns this same reader, so all callers share its state.
        return this;
    }

    /**
     * Enable a track.
     *
     * @param track The track index.
     * @param positionUs The player's current playback position.
     */
    @Override
    public void enable(int track, long positionUs) {
        // nothing
    }

    /**
     * Disable a track and relinquish its resources.
     *
     * @param track The track index.
     */
    @Override
    public void disable(int track) {
        // nothing
    }

    @Override
    public void seekToUs(long positionUs) {
        // nothing
    }

    @Override
    public long getBufferedPositionUs() {
        // -1 reports an unknown buffered position.
        return -1L;
    }

    @Override
    public void release() {
        // nothing
    }
}
