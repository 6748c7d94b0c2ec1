package com.torterex.media.player;

import com.torterex.common.Log;
import com.torterex.media.demux.IDemux;
import com.torterex.media.util.ByteBufferPool;

import java.util.concurrent.Callable;

/**
 * Hands each filled segment to the demux until the thread is interrupted. The segments go back to
 * the pool through the filters' release pills, not here.
 */
class DemuxTask implements Callable<Void> {

    private static final String TAG = DemuxTask.class.getSimpleName();

    private final IDemux mDemux;
    private final ByteBufferPool mBufferPool;

    DemuxTask(IDemux demux, ByteBufferPool bufferPool) {
        mDemux = demux;
        mBufferPool = bufferPool;
    }

    @Override
    public Void call() throws Exception {
        Log.d(TAG, "DemuxTask start");
        try {
            while (!Thread.currentThread().isInterrupted()) {
                mDemux.process(mBufferPool.takeFilled());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
