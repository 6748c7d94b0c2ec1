/*
 * Keeps a fixed set of direct-buffer segments moving between two bounded blocking queues, so one
 * thread can fill data and another can consume it without allocating per chunk. A producer takes
 * an empty segment, writes into it and queues it with putFilled. A consumer takes it with
 * takeFilled and hands it back through putEmpty, which clears it. The constructor ends with reset,
 * so every segment starts out empty.
 */
package com.torterex.media.util;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ByteBufferPool
{
    private final static String TAG = ByteBufferPool.class.getSimpleName();

    /** 32kB */
    private static final int DEFAULT_BUFFER_SIZE = 32 * 1024;

    private static final int DEFAULT_BUFFER_COUNT = 3;

    private final BlockingQueue<Segment> mFilledBuffers;

    private final BlockingQueue<Segment> mEmptyBuffers;

    private final Segment[] mSegmentPool;

    /**
     * Calling setBufferSize both sets the size and makes the segments fixed-size; without it each
     * segment starts at 32kB and grows in 32kB steps.
     */
    public static class Builder
    {
        private int mBufferSize = DEFAULT_BUFFER_SIZE;

        private int mBufferCount = DEFAULT_BUFFER_COUNT;

        private boolean mIsFixedSize;

        public Builder setBufferSize(int bufferSize)
        {
            mBufferSize = bufferSize;
            mIsFixedSize = true;
            return this;
        }

        public Builder setBufferCount(int bufferCount)
        {
            mBufferCount = bufferCount;
            return this;
        }

        public ByteBufferPool build()
        {
            return new ByteBufferPool(this);
        }
    }

    private ByteBufferPool(Builder builder)
    {
        // ArrayBlockingQueue rejects a capacity below one, so the buffer count must be at least 1.
        mFilledBuffers = new ArrayBlockingQueue<>(builder.mBufferCount);
        mEmptyBuffers = new ArrayBlockingQueue<>(builder.mBufferCount);
        mSegmentPool = new Segment[builder.mBufferCount];

        if (builder.mIsFixedSize)
        {
            for (int i = 0; i < mSegmentPool.length; ++i)
            {
                mSegmentPool[i] = new Segment(i, ByteBuffer.allocateDirect(builder.mBufferSize));
            }
        }
        else
        {
            // start at default size, allow grow
            for (int i = 0; i < mSegmentPool.length; ++i)
            {
                // The third argument is the growth step, so a segment that must hold 40000 bytes
                // grows from 32768 to 65536.
                mSegmentPool[i] = new Segment(i, ByteBuffer.allocateDirect(builder.mBufferSize), builder.mBufferSize);
            }
        }

        // by default, all in the empty buffer pool
        reset();
    }

    // ------------- EMPTY buffers -------------

    public Segment takeEmpty() throws InterruptedException
    {
        return mEmptyBuffers.take();
    }

    public void putEmpty(Segment segment)
    {
        segment.clear();
        mEmptyBuffers.offer(segment);
    }

    public void putEmpty(int id)
    {
        // Ids outside the pool are ignored.
        if (id >= 0 && id < mSegmentPool.length)
        {
            putEmpty(mSegmentPool[id]);
        }
    }

    public void reset()
    {
        // Every segment, including one a caller still holds, is cleared and queued as empty again.
        mEmptyBuffers.clear();
        mFilledBuffers.clear();

        // all buffers now empty
        for (int i = 0; i < mSegmentPool.length; ++i)
        {
            mSegmentPool[i].clear();
            mEmptyBuffers.offer(mSegmentPool[i]);
        }
    }

    // ------------- FILLED buffers -------------

    public Segment takeFilled() throws InterruptedException
    {
        return mFilledBuffers.take();
    }

    public boolean putFilled(Segment segment)
    {
        // Returns false without blocking when the filled queue is already full.
        return mFilledBuffers.offer(segment);
    }

    public int getFilledCount()
    {
        return mFilledBuffers.size();
    }

    public int getEmptyCount()
    {
        return mEmptyBuffers.size();
    }

    public Segment peekFilled()
    {
        // null when no filled buffer is queued
        return !mFilledBuffers.isEmpty() ? mFilledBuffers.peek() : null;
    }

    public Segment[] asReadOnlyBuffers()
    {
        Segment[] buffers = new Segment[mSegmentPool.length];

        for (int i = 0; i < buffers.length; ++i)
        {
            // Each view shares the segment's current bytes but has its own position and limit, and
            // it stays on the old buffer if the segment later grows.
            buffers[i] = mSegmentPool[i].asReadOnly();
        }

        return buffers;
    }

    public int getBufferSize()
    {
        return mSegmentPool[0].buffer().capacity();
    }

    public int getCapacity()
    {
        return mSegmentPool.length;
    }
}
