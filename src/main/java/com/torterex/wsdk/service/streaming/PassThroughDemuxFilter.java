package com.torterex.wsdk.service.streaming;

import android.support.annotation.WorkerThread;
import android.util.Log;

import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.player.IBufferListener;
import com.torterex.media.util.RefCountedBufferDescriptor;
import com.torterex.media.util.Segment;

import java.nio.ByteBuffer;

/**
 * Implementation of {@link IDemuxFilter} to pass data read from the camera to the client.
 *
 */
public class PassThroughDemuxFilter implements IDemuxFilter {
    /** Tag for logging */
    public static final String TAG = PassThroughDemuxFilter.class.getSimpleName();

    /**
     * Read-only views share content with the segments but keep their own position and limit.
     * Moving them never moves the segment buffers, and the listener cannot write into the
     * segments.
     */
    private final ByteBuffer[] mClientBuffers;
    private final RefCountedBufferDescriptor[] mReleasePills;
    private IBufferListener mBufferListener = IBufferListener.EMPTY;

    /**
     * Constructs {@link PassThroughDemuxFilter}
     *
     * @param segments client buffers for returning TS data read from the camera
     * @param releasePills released when a client buffer is finished
     * @param bufferListener callback that receives the TS data of each buffer
     */
    public PassThroughDemuxFilter(
            final Segment[] segments,
            final RefCountedBufferDescriptor[] releasePills,
            final IBufferListener bufferListener) {
        Log.d(TAG, "ctor");

        mClientBuffers = new ByteBuffer[segments.length];
        for (int i = 0; i < mClientBuffers.length; i++) {
            mClientBuffers[i] = segments[i].buffer().asReadOnlyBuffer();
        }
        mReleasePills = releasePills;
        mBufferListener = bufferListener;
    }

    @Override
    public int getPid() {
        return -2;
    }

    @Override
    @WorkerThread
    public void processSample() throws InterruptedException {
        // no-op
    }

    @Override
    public void onTsBuffer(int bufferId, int offset, int size) throws InterruptedException {
        if (bufferId >= mClientBuffers.length) {
            Log.w(TAG, "invalid bufferId," + bufferId);
            return;
        }

        final ByteBuffer buffer = mClientBuffers[bufferId];
        // Limit is set before position because position may not exceed limit. With offset 188 and
        // size 376, the listener sees bytes 188 to 563.
        buffer.limit(offset+size).position(offset);
        mBufferListener.onBuffer(buffer);
    }

    @Override
    public void onTsBufferFinished(int bufferId) throws InterruptedException {
        // Releases the pill at the same index as the finished client buffer.
        mReleasePills[bufferId].release();
    }
}
