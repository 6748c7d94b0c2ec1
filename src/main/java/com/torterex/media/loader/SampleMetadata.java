package com.torterex.media.loader;

import com.torterex.media.container.h264.H264TrackParser;
import com.torterex.media.util.CopyDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Tracks the metadata for a single buffer slot, initialized by a received copy descriptor and updated by
 * parsed elementary stream metadata.
 */
class SampleMetadata {

    private static final String TAG = SampleMetadata.class.getSimpleName();
    /**
     * Heights of 200 or less never set the sync flag. For example, 1080 sets it and 144 does not.
     */
    private static final int MIN_HEIGHT_UPDATE_THRESHOLD = 200;

    public static final int SAMPLE_FLAG_SYNC = 1;   // A frame marked as a sync can be correctly decoded without referring to a previous frame
    private long mPositionUs;                       // The timestamp represented in Us
    private int mFlags;                             // Bitwise sample flags
    private int mWidth;                             // The parsed width of the sample
    private int mHeight;

    public SampleMetadata() {
    }

    public void reset() {
        // The position is kept, because updatePosition overwrites it when the slot is reused.
        mFlags = 0;
        mWidth = 0;
        mHeight = 0;
    }

    public void updatePosition(CopyDescriptor desc) {
        mPositionUs = desc.getPositionUs();
    }

    public void updateEsMetadata(ByteBuffer videoBuf, H264TrackParser parser) throws IOException {
        parser.parse(videoBuf);
        mWidth = parser.getWidth();

        mHeight = parser.getHeight();
        // Frames taller than the threshold are marked as sync frames
        if (mHeight > MIN_HEIGHT_UPDATE_THRESHOLD) {
            // Only set here and cleared only by reset, so a slot stays marked sync until it is
            // released.
            mFlags |= SAMPLE_FLAG_SYNC;
        }
    }

    public long getPositionUs() {
        return mPositionUs;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isSyncFrame() {
        return (mFlags&SAMPLE_FLAG_SYNC) > 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** @see Object#toString()  */
    @Override
    public String toString() {
        // Position, flags, width and height, in that order.
        return TAG + "(" + mPositionUs + "," + mFlags + "," + mWidth + "," + mHeight + ")";
    }

}
