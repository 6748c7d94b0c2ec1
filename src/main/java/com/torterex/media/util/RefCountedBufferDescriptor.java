package com.torterex.media.util;

/**
 * Release pill of one download segment: each filter releases it once it is done with the
 * segment, and the last release returns the segment to the pool's empty queue.
 */
public class RefCountedBufferDescriptor extends CopyDescriptor
{

    private final ByteBufferPool mPool;
    private final int mRefCount;
    private int mRemaining;

    public RefCountedBufferDescriptor(ByteBufferPool pool, int bufferId, int refCount)
    {
        super(bufferId, 0, 0, false, 0);
        mPool = pool;
        mRefCount = refCount;
        mRemaining = refCount;
    }

    @Override
    public boolean isReleasePill()
    {
        return true;
    }

    @Override
    public synchronized void release()
    {
        if (--mRemaining <= 0)
        {
            // re-armed for the segment's next use
            mRemaining = mRefCount;
            mPool.putEmpty(getBufferId());
        }
    }
}
