package com.torterex.media.util;

/**
 * Where one piece of elementary stream lies: segment id, offset and size in that segment, whether
 * it starts a PES packet, and its presentation time.
 */
public class CopyDescriptor
{

    private final int mBufferId;
    private final int mOffset;
    private final int mSize;
    private final boolean mStartIndicator;
    private final long mPositionUs;

    public CopyDescriptor(int bufferId, int offset, int size, boolean startIndicator, long positionUs)
    {
        mBufferId = bufferId;
        mOffset = offset;
        mSize = size;
        mStartIndicator = startIndicator;
        mPositionUs = positionUs;
    }

    public int getBufferId()
    {
        return mBufferId;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public int getSize()
    {
        return mSize;
    }

    public boolean isStartIndicator()
    {
        return mStartIndicator;
    }

    public long getPositionUs()
    {
        return mPositionUs;
    }

    /**
     * A release pill marks the end of a segment's descriptors instead of carrying data.
     */
    public boolean isReleasePill()
    {
        return false;
    }

    public void release()
    {
        // plain descriptors hold nothing
    }
}
