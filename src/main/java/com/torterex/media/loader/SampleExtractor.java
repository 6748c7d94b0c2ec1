package com.torterex.media.loader;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.util.MimeTypes;
import com.torterex.media.container.h264.H264TrackParser;
import com.torterex.media.util.ByteBufferPool;
import com.torterex.media.util.CopyDescriptor;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Implements the Sample Extractor abstraction, which handles encoded and decoded bitstream data correlation */
class SampleExtractor implements ISampleExtractor {

    public static final String TAG = SampleExtractor.class.getSimpleName();

    private final MediaFormatHolder mCurrentSampleFormat;              // Current track format

    private final Segment mInputBuffers[];                          // The input segments referenced by copy descriptors
    private final ByteBufferPool mOutputSamples;                           // The pool of output buffers from which free buffers are taken
    private final SampleMetadata mSampleMetadata[];               // MetaData associated with the output samples.

    private Segment mPartialSample;                                    // Sample currently being written to by client
    private long mLastBufferedPositionUs = -1;
    private long mPartialSamplePositionUs;
    private final H264TrackParser mH264Parser = new H264TrackParser();

    private final boolean mIsMultipleVclSlicesEnabled;        // When true, a start indicator only begins a new sample if the position changed

    SampleExtractor(final Segment[] inputBuffers, final int bufferCount,
                    final boolean isMultipleVclSlicesEnabled, final ByteBufferPool outputSamples) {
        mInputBuffers = inputBuffers;
        mOutputSamples = outputSamples;
        // Indexed by Segment.id(), so pool ids must stay below bufferCount.
        mSampleMetadata = new SampleMetadata[bufferCount];
        for (int i = 0; i < bufferCount; ++i) {
            mSampleMetadata[i] = new SampleMetadata();
        }
        mIsMultipleVclSlicesEnabled = isMultipleVclSlicesEnabled;
        mCurrentSampleFormat = new MediaFormatHolder();
    }

    public int getTrackCount() {
        // This class only handles a single track for video
        return 1;
    }

    public void prepare() {
        // -1 until the next sample is finalized.
        mLastBufferedPositionUs = -1;
    }

    @Nullable
    /** Return the format of the indicated track */
    public MediaFormat getTrackFormat(int track) {
        // The format comes from the head sample without consuming it. It is null when nothing is
        // queued or the head is not a sync frame.
        if (mOutputSamples.getFilledCount() == 0) {
            return null;
        }
        Segment videoSample = mOutputSamples.peekFilled();
        SampleMetadata metaData = mSampleMetadata[videoSample.id()];
        if (!metaData.isSyncFrame()) {
            return null; // Must provide a sync frame first
        }
        // The held format is replaced only for a nonzero, different size. Otherwise the previous
        // one, possibly null, is returned.
        updateFormat(metaData.isSyncFrame(), metaData.getWidth(), metaData.getHeight(), mCurrentSampleFormat);
        return mCurrentSampleFormat.format;
    }

    @Override
    @WorkerThread
    /** Writes a CopyDescriptor to the underlying buffer */
    public boolean write(CopyDescriptor desc) {
        boolean samplesAdded = false;
        try {
            // Get the slice
            ByteBuffer inputBuffer = mInputBuffers[desc.getBufferId()].buffer();

            // if we haven't started, just take something
            if (mPartialSample == null) {
                mPartialSample = mOutputSamples.takeEmpty();
                // Seeds the position from the first descriptor. If that descriptor is not a start,
                // its data is dropped below because the buffer is still empty.
                initializeSample(mPartialSample.id(), desc);
            }

            final boolean canBeginNewSample;
            if (mIsMultipleVclSlicesEnabled) {
                // Several slices of the same sample may each carry a start indicator,
                // so a new sample only begins when the position differs from the partial sample
                canBeginNewSample = desc.isStartIndicator() && mPartialSamplePositionUs != desc.getPositionUs();
            } else {
                canBeginNewSample = desc.isStartIndicator();
            }

            if (canBeginNewSample) {
                // If the partial sample has data, try to add it to the filled samples.
                // Whether that succeeds or not, the partial sample is initialized for the new descriptor.
                if (mPartialSample.buffer().position() > 0) {
                    // On failure the partial sample is cleared and reused for the next sample
                    try {
                        // Finalize before taking a new buffer. If finalize throws, the same buffer
                        // is cleared and reused and its data is lost.
                        finalizeSample(mPartialSample);
                        mPartialSample = mOutputSamples.takeEmpty();
                        // True only when a sample reached the filled queue.
                        samplesAdded = true;
                    } catch (BufferUnderflowException|IOException e) {
                        Log.w(TAG, "finalize failed, resetting mPartialSample", e);
                        mPartialSample.clear();
                    }
                }
                // Records the position of the sample now being started, whether the buffer is
                // new, reused or still empty.
                initializeSample(mPartialSample.id(), desc);
                // We have a sample, so put to our storage
                mPartialSample.put(inputBuffer, desc.getOffset(), desc.getSize());
            } else if (mPartialSample.buffer().position() > 0) {
                // We have a non-start sample and we have some partial sample to put the data to
                mPartialSample.put(inputBuffer, desc.getOffset(), desc.getSize());
            }
        } catch (InterruptedException ex) {
            // Signaling thread shutdown return.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Catch all exceptions
            Log.w(TAG, "write failed", e);
        }
        // False both when data was only appended and when an exception was swallowed above.
        return samplesAdded;
    }

    @Override
    public int getSampleCount() {
        return mOutputSamples.getFilledCount();
    }

    @Override
    public int getSampleCapacity() {
        return mOutputSamples.getCapacity();
    }

    @Override
    public long getEarliestPositionUs() {
        return peekTimeUs();
    }

    @Override
    public long getLatestPositionUs() {
        return getBufferedPositionUs();
    }

    @WorkerThread
    /** Reads a piece of sample data from the buffer */
    public int read(SampleHolder sample) {
        Segment videoSample = null;
        try {
            if (mOutputSamples.getFilledCount() == 0) {
                return SampleSource.NOTHING_READ;
            }
            // move the next sample from filled to taken
            videoSample = mOutputSamples.takeFilled();
            // A null holder still consumes the head sample, and the finally block returns it to
            // the pool.
            if (sample == null) {
                // the sample is released in the finally block
                return SampleSource.NOTHING_READ;
            }

            SampleMetadata metaData = mSampleMetadata[videoSample.id()];
            if (sample.data != null) {
                // Copies from position 0 up to the limit set in finalizeSample. If sample.data is
                // too small, put throws BufferOverflowException, which propagates after the
                // finally block releases the sample.
                sample.data.put(videoSample.buffer());
                sample.size = videoSample.buffer().limit();
            } else {
                // no data buffer to copy into
                sample.size = 0;
            }

            sample.timeUs = metaData.getPositionUs();
            sample.flags = metaData.getFlags();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sample.size = 0;
        } finally {
            if (videoSample != null) {
                // Runs on every path, including the early return, so no buffer is lost from the
                // pool.
                releaseSample(videoSample);
            }
        }

        // A consumed sample with size 0, such as one with no data buffer, is reported as
        // NOTHING_READ.
        if (sample.size > 0) {
            return SampleSource.SAMPLE_READ;
        } else {
            return SampleSource.NOTHING_READ;
        }
    }

    public int getSampleTrackIndex() {
        return 0;
    }

    public long peekTimeUs() {
        Segment videoSample = mOutputSamples.peekFilled();
        if (videoSample == null) {
            // -1 marks an empty queue. Callers test for this value.
            return -1;
        }
        return mSampleMetadata[videoSample.id()].getPositionUs();
    }

    public long getBufferedPositionUs() {
        return mLastBufferedPositionUs;
    }

    private void initializeSample(int sampleIndex, CopyDescriptor desc) {
        mSampleMetadata[sampleIndex].updatePosition(desc);
        // Track this value to detect duplicate frames in case multiple
        // vcl slices are enabled
        mPartialSamplePositionUs = desc.getPositionUs();
    }

    private void finalizeSample(Segment partialSample) throws BufferUnderflowException, IOException {
        // This buffer is ready for consumption. Flip it so it can be parsed.
        ByteBuffer videoSample = partialSample.buffer();
        ((Buffer) videoSample).flip();

        // flip above limits the buffer to the written bytes for parsing. Parsing moves the
        // position, so it is rewound to 0 before the buffer is queued.
        SampleMetadata metaData = mSampleMetadata[partialSample.id()];
        // A parse exception propagates before putFilled, so the sample never reaches the filled
        // queue.
        metaData.updateEsMetadata(videoSample, mH264Parser);

        ((Buffer) videoSample).position(0);

        // Now move this buffer from taken to filled queue
        mOutputSamples.putFilled(partialSample);

        // update our 'stream' buffered position for this type of sample
        mLastBufferedPositionUs = metaData.getPositionUs();
    }

    private void releaseSample(Segment videoSample) {
        // Clears flags and size only. The position is overwritten when the slot is next
        // initialized.
        mSampleMetadata[videoSample.id()].reset();
        mOutputSamples.putEmpty(videoSample);
    }

    /**
     * Returns whether a new format was created.
     */
    private static boolean updateFormat(boolean syncFrame, int width, int height, MediaFormatHolder mediaFormatHolder) {
        if (syncFrame && width != 0 && height != 0 &&
                (mediaFormatHolder.format == null || mediaFormatHolder.format.width != width || mediaFormatHolder.format.height != height)) {
            // If there was no format, or the format does not equal the existing case, lets create one.
            Log.d(TAG, "updateFormat, oldw/h,neww/h, " + ((mediaFormatHolder.format != null) ? (mediaFormatHolder.format.width + ","  + mediaFormatHolder.format.height) : "null/null") + "," + width +"," + height);
            mediaFormatHolder.format = createVideoFormat(width, height);
            return true;
        }

        return false;
    }

    static MediaFormat createVideoFormat(final int width, final int height) {
        // bitrate, max input size and duration are left unset
        return MediaFormat.createVideoFormat(null, MimeTypes.VIDEO_H264, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, width, height, null);
    }
}
