/*
 * Wraps a SampleExtractor, which it builds over its own output buffer pool, as an ExoPlayer sample
 * source: copy descriptors come in through write, and readData hands samples out with their
 * timestamps rewritten onto a rebased timeline that starts at the position given to enable. That
 * timeline advances by the gap between original timestamps. A jump beyond the discontinuity
 * threshold drops the baseline, and while the buffered amount exceeds the threshold each step is
 * fixed at C.FRAME_PERIOD_60_FPS_US. enable resets the reported format and baseline, and disable
 * sets both positions to -1.
 */
package com.torterex.media.loader;

import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.torterex.media.C;
import com.torterex.media.util.ByteBufferPool;
import com.torterex.media.util.CopyDescriptor;
import com.torterex.media.util.Segment;

/** Glue layer that adapts {@link SampleExtractor} for ExoPlayer consumption */
public class PreviewSampleSource extends SampleExtractorSampleSourceBase implements ISampleExtractor {
    private static final String TAG = PreviewSampleSource.class.getSimpleName();

    /**
     * Gap between consecutive original timestamps, in either direction, beyond which the rebasing
     * baseline is dropped.
     */
    private static final long DISCONTINUITY_THRESHOLD_US = 2500000; // 2.5 seconds
    /**
     * Zero-size placeholder, so the first sync-frame format with a real size counts as a
     * resolution change and is reported as FORMAT_READ.
     */
    private static final MediaFormat DEFAULT_MEDIA_FORMAT = SampleExtractor.createVideoFormat(0, 0);
    private static final int SPEEDUP_COUNTER_DEBUG_THRESHOLD = 100;

    /**
     * outputBufferCount sizes both the output buffer pool and the extractor's metadata slots;
     * bufferingThresholdUs is the buffered amount above which timestamp steps are throttled.
     */
    public static class Builder {
        private final Segment[] mInputBuffers;
        private final int mOutputBufferCount;
        private final long mBufferingThresholdUs;
        private boolean mIsMultipleVclSlicesEnabled = false;

        public Builder(final Segment[] inputBuffers, final int outputBufferCount, final long bufferingThresholdUs) {
            mInputBuffers = inputBuffers;
            mOutputBufferCount = outputBufferCount;
            mBufferingThresholdUs = bufferingThresholdUs;
        }

        public Builder setMultipleVclSlicesEnabled(final boolean isMultipleVclSlicesEnabled) {
            mIsMultipleVclSlicesEnabled = isMultipleVclSlicesEnabled;
            return this;
        }

        public PreviewSampleSource build() {
            return new PreviewSampleSource(this);
        }
    }

    private long mLastOriginalTimeUs = -1; // in the same timebase as the last sample
    private long mRebasedPositionUs = -1; // in the same timebase as our consumers expectations, including playback pauses
    private final long mBufferingThresholdUs;
    /**
     * Start of the current speedup logging window; a log line is written once the counter passes
     * SPEEDUP_COUNTER_DEBUG_THRESHOLD, i.e. every 101 throttled samples, and then the counter
     * restarts.
     */
    private long mSpeedupTimestampMs = SystemClock.elapsedRealtime();
    private int mSpeedupCounter;
    private MediaFormat mDownstreamMediaFormat;

    private PreviewSampleSource(Builder builder) {
        // Buffer ids from the pool index the extractor's metadata array, so both are sized from
        // the same count.
        super(new SampleExtractor(builder.mInputBuffers, builder.mOutputBufferCount, builder.mIsMultipleVclSlicesEnabled,
                new ByteBufferPool.Builder()
                .setBufferCount(builder.mOutputBufferCount)
                .build()));
        mBufferingThresholdUs = builder.mBufferingThresholdUs;
        mDownstreamMediaFormat = DEFAULT_MEDIA_FORMAT;
    }

    @Override
    public MediaFormat getFormat(int track) {
        // the track argument is unused
        return mDownstreamMediaFormat;
    }

    @Override
    public void enable(int track, long positionUs) {
        super.enable(track, positionUs);
        // Resetting to the placeholder makes a re-enabled track report its format again before any
        // sample.
        mDownstreamMediaFormat = DEFAULT_MEDIA_FORMAT;
        mLastOriginalTimeUs = -1;
        mRebasedPositionUs = positionUs; // will be updated to match when we have samples
    }

    /**
     * Disable a track and relinquish its resources.
     *
     * @param track The track index.
     */
    @Override
    public void disable(final int track) {
        super.disable(track);
        mLastOriginalTimeUs = -1; // will be updated to match when we have samples
        mRebasedPositionUs = -1; // will be updated to match when we have samples
    }

    @WorkerThread
    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        // -1 means no finalized sample is queued.
        long peekUs = mSampleExtractor.peekTimeUs();
        if (peekUs == -1) {
            return SampleSource.NOTHING_READ;
        }

        // Example: last original 10,000,000 and peek 13,000,000 give 3,000,000, above 2,500,000,
        // so the baseline is dropped and the next sample keeps the current rebased position.
        if (mLastOriginalTimeUs != -1) {
            long sinceLastPeek = peekUs - mLastOriginalTimeUs;
            if (sinceLastPeek < -DISCONTINUITY_THRESHOLD_US || sinceLastPeek > DISCONTINUITY_THRESHOLD_US) {
                Log.d(TAG, "DISCONTINUITY, peekOrig/lastOrig/since," + peekUs + "," + mLastOriginalTimeUs + "," + sinceLastPeek);
                mLastOriginalTimeUs = -1; // force us to recapture the baseline
            }
        }

        int sampleTrack = mSampleExtractor.getSampleTrackIndex();
        if (sampleTrack == track) {
            // getTrackFormat yields null until the queued sample is a sync frame; a changed size
            // returns FORMAT_READ without consuming the sample, so the same sample is read on the
            // next call.
            MediaFormat format = mSampleExtractor.getTrackFormat(0);
            if (resolutionChanged(format)) {
                formatHolder.format = format;
                mDownstreamMediaFormat = format;
                Log.d(TAG, "FORMAT_READ," + mDownstreamMediaFormat.toString());
                return SampleSource.FORMAT_READ;
            }
            int ret = mSampleExtractor.read(sampleHolder);
            if (ret == SampleSource.SAMPLE_READ) {
                // Without a baseline the sample is stamped with the rebased position unchanged,
                // e.g. the first sample after enable at 5,000,000 gets 5,000,000.
                if (mLastOriginalTimeUs != -1) {
                    long thisOriginalTimeUs = sampleHolder.timeUs;
                    // Example: originals 1,000,000 then 1,033,000 advance the rebased position by
                    // 33,000 unless throttled.
                    long nextIncrementUs = thisOriginalTimeUs - mLastOriginalTimeUs;
                    // Measured against the previous sample's original time, because
                    // mLastOriginalTimeUs is only updated below.
                    long bufferedAmountUs = getBufferedAmountUs();
                    if (bufferedAmountUs > mBufferingThresholdUs) {
                        nextIncrementUs = C.FRAME_PERIOD_60_FPS_US; // throttle playback speedup to a fixed frame step
                        if (++mSpeedupCounter > SPEEDUP_COUNTER_DEBUG_THRESHOLD) {
                            long nowMs = SystemClock.elapsedRealtime();
                            Log.d(TAG, "speedup bufamt/thresh/oldnext/newnext/speedupCount/speedupSinceMs," + bufferedAmountUs + "," + mBufferingThresholdUs + ",16667,16667," + mSpeedupCounter + "," + (nowMs - mSpeedupTimestampMs));
                            mSpeedupCounter = 0;
                            mSpeedupTimestampMs = nowMs;
                        }
                    }
                    if (nextIncrementUs < 0) {
                        // never move the rebased position backwards
                        Log.d(TAG, "forcing nextIncrementUs");
                        nextIncrementUs = C.FRAME_PERIOD_60_FPS_US;
                    }
                    mRebasedPositionUs += nextIncrementUs;
                }
                mLastOriginalTimeUs = sampleHolder.timeUs;
                sampleHolder.timeUs = mRebasedPositionUs;
            }

            return ret;
        } else if (sampleTrack < 0) {
            Log.w(TAG, "END_OF_STREAM");
        }

        // SampleExtractor always reports track 0, so a request for any other track yields
        // NOTHING_READ.
        return sampleTrack < 0 ? SampleSource.END_OF_STREAM : SampleSource.NOTHING_READ;
    }

    /**
     * Only width and height are compared; null means no sync-frame format is available yet, so no
     * change is reported.
     */
    private boolean resolutionChanged(MediaFormat format) {
        if (format == null) {
            return false;
        }
        return format.width != mDownstreamMediaFormat.width
                || format.height != mDownstreamMediaFormat.height;
    }

    @Override
    public long getBufferedPositionUs() {
        long bufferedAmount = getBufferedAmountUs();
        if (bufferedAmount < 0) {
            return -1;
        }
        // Example: rebased position 5,000,000 plus 400,000 buffered gives 5,400,000 on the
        // player's timeline.
        return mRebasedPositionUs + bufferedAmount;
    }

    private long getBufferedAmountUs() {
        if (mLastOriginalTimeUs == -1) {
            return -1;
        }
        // Original time of the last finalized sample minus that of the last sample handed out; -1
        // until a baseline exists.
        return mSampleExtractor.getBufferedPositionUs() - mLastOriginalTimeUs;
    }

    @Override
    public boolean write(CopyDescriptor copyDescriptor) {
        return mSampleExtractor.write(copyDescriptor);
    }

    @Override
    public int getSampleCount() {
        return mSampleExtractor.getSampleCount();
    }

    @Override
    public int getSampleCapacity() {
        return mSampleExtractor.getSampleCapacity();
    }

    @Override
    public long getEarliestPositionUs() {
        return mSampleExtractor.getEarliestPositionUs();
    }

    @Override
    public long getLatestPositionUs() {
        return mSampleExtractor.getLatestPositionUs();
    }
}
