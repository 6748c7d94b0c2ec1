/*
 * Wraps a ByteBuffer with a fixed id and appends byte ranges to it, swapping in a larger direct
 * buffer when a nonzero growth step is set.
 */
package com.torterex.media.util;

import com.torterex.common.Log;

import java.nio.ByteBuffer;

public class Segment
{
    private static final String TAG = Segment.class.getSimpleName();

    private final int mId;

    /**
     * Not final, because ensureCapacity replaces it, so a reference taken earlier from buffer()
     * can go stale.
     */
    private ByteBuffer mBuffer;

    private final int mGrowBy;

    public Segment(int id, ByteBuffer buffer)
    {
        this(id, buffer, 0);
    }

    public Segment(int id, ByteBuffer buffer, int growby)
    {
        mId = id;
        mBuffer = buffer;
        mGrowBy = growby;
    }

    public int id()
    {
        return mId;
    }

    public ByteBuffer buffer()
    {
        return mBuffer;
    }

    public int size()
    {
        return mBuffer.position();
    }

    public void clear()
    {
        mBuffer.clear();
    }

    public boolean isFull()
    {
        return mBuffer.remaining() == 0;
    }

    public Segment asReadOnly()
    {
        return new Segment(mId, mBuffer.asReadOnlyBuffer());
    }

    public void put(ByteBuffer byteBuffer, int offset, int size)
    {
        ensureCapacity(mBuffer.position() + size);
        // Limit is set before position because a position beyond the old limit would throw; the
        // source buffer ends with its position at offset + size.
        byteBuffer.limit(offset + size);
        byteBuffer.position(offset);
        mBuffer.put(byteBuffer);
    }

    private void ensureCapacity(int pos)
    {
        if (mGrowBy > 0)
        {
            // if >, then buffer needs to grow
            if (pos > mBuffer.capacity())
            {
                // The new capacity is the next multiple of the step strictly above pos, so 65536
                // with a 32768 step becomes 98304.
                int multiples = pos / mGrowBy + 1;
                int adjustedCapacity = multiples * mGrowBy;
                // eg, (17,000/4096+1)*4096 ==> 5*4096=20480 capacity
                Log.d(TAG, "ensureCapacity: id/old/new/adj," + mId + "," + mBuffer.capacity() + "," + pos + "," +
                    adjustedCapacity);
                ByteBuffer oldBuffer = mBuffer;
                mBuffer = ByteBuffer.allocateDirect(adjustedCapacity);
                // Flip limits the copy to the bytes already written, leaving the new buffer
                // positioned right after them.
                oldBuffer.flip();
                mBuffer.put(oldBuffer);
            }
        }
    }

    @Override
    public String toString()
    {
        return TAG + "(id/pos," + mId + "," + mBuffer.position() + ")";
    }
}
