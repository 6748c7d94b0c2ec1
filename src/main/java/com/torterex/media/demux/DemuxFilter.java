/*
 * Records, for one PID, where each elementary stream payload lies in the shared segment buffers,
 * for a sample extractor on a worker thread. The demux thread calls onTsBuffer, which parses TS
 * and PES headers and queues a CopyDescriptor for each packet carrying PES. It also calls
 * onTsBufferFinished, which queues that segment's release pill behind them. processSample drains
 * the same queue, so descriptors and pills are handled in arrival order, and the producer blocks
 * once 300 entries are pending.
 */
package com.torterex.media.demux;

import android.support.annotation.WorkerThread;
import android.util.Log;

import com.torterex.media.container.ts.PesHeader;
import com.torterex.media.container.ts.PesParser;
import com.torterex.media.container.ts.TsHeader;
import com.torterex.media.container.ts.TsParser;
import com.torterex.media.loader.ISampleExtractor;
import com.torterex.media.util.CopyDescriptor;
import com.torterex.media.util.RefCountedBufferDescriptor;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Filter for a single PID: parses TS and PES headers and queues copy descriptors
 * that are handed to the sample extractor.
 */
public class DemuxFilter implements IDemuxFilter {
    public static final String TAG = DemuxFilter.class.getSimpleName();
    private static final int PES_HEADER_FIELD_OFFSET_PTS_FLAG = 7;

    private final BlockingQueue<CopyDescriptor> mCopyQueue = new ArrayBlockingQueue<>(300);
    /**
     * Indexed by segment id; the same id selects the release pill in mReleasePills.
     */
    private final Segment[] mBuffers;
    private final RefCountedBufferDescriptor[] mReleasePills;
    private final TsHeader mTsHeader = new TsHeader();
    private final PesHeader mPesHeader = new PesHeader();
    private final ISampleExtractor mSampleExtractor;
    private final int mPid;
    /**
     * -1 means no counter has been seen yet, so the first check always passes.
     */
    private int mContinuityCounter = -1;

    public DemuxFilter(int pid,
                       ISampleExtractor sampleExtractor,
                       Segment[] buffers,
                       RefCountedBufferDescriptor[] releasePills) {
        mPid = pid;
        mSampleExtractor = sampleExtractor;
        mBuffers = buffers;
        mReleasePills = releasePills;
    }

    @Override
    public int getPid() {
        return mPid;
    }

    @Override
    public void onTsBuffer(int segmentId, int bufferOffset, int len) throws InterruptedException, IOException {
        parseTs(segmentId, bufferOffset, len);
    }

    @Override
    public void onTsBufferFinished(int segmentId) throws InterruptedException {
        mCopyQueue.put(mReleasePills[segmentId]);
    }

    @Override
    @WorkerThread
    public void processSample() throws InterruptedException {
        // Pills at the head belong to segments with nothing left to copy, so they are released
        // before waiting for data.
        for (CopyDescriptor cp = mCopyQueue.peek(); cp != null && cp.isReleasePill(); cp = mCopyQueue.peek()) {
            mCopyQueue.take().release();
        }
        boolean copyComplete = false;
        while (!copyComplete) {
            // Waits at most 5 ms so the worker returns when nothing arrives; a pill ends the call
            // once its segment's descriptors have been written.
            CopyDescriptor cp = mCopyQueue.poll(5, TimeUnit.MILLISECONDS);
            if (cp == null) {
                return;
            } else if (cp.isReleasePill()) {
                cp.release();
                return;
            } else {
                // The loop keeps handing descriptors to the extractor until write returns true.
                copyComplete = mSampleExtractor.write(cp);
            }
        }
    }

    public boolean checkContinuityCounter(int cc) {
        if (mContinuityCounter != -1) {
            // The expected value is the last one plus one, wrapping after 15: stored 15 with cc 0
            // passes, while stored 3 with cc 5 fails and resyncs to 5.
            if (++mContinuityCounter > 15) {
                mContinuityCounter = 0;
            }
            if (mContinuityCounter != cc) {
                mContinuityCounter = cc;
                return false;
            }
        }
        mContinuityCounter = cc;
        return true;
    }

    /**
     * DO NOT catch InterruptedException here, must propagate the exception to parent
     */
    private void parseTs(int segmentId, int bufferOffset, int len) throws IOException, InterruptedException {
        try {
            ByteBuffer bb = mBuffers[segmentId].buffer();
            // Confines the shared segment buffer to this range; the limit is left there after
            // return.
            bb.limit(bufferOffset + len);
            bb.position(bufferOffset);
            int remaining = len;
            while (remaining >= TsParser.PACKET_SIZE) {
                int pos = bb.position();
                parseTsPacket(segmentId, bb);
                pos += TsParser.PACKET_SIZE;
                bb.position(pos);
                remaining -= TsParser.PACKET_SIZE;
            }
            // Only a range shorter than one packet is logged and skipped by moving to the limit.
            if (len > 0 && len < TsParser.PACKET_SIZE) {
                Log.w(TAG, "malformed last packet segid/pos/rem, " + segmentId + "," + bb.position() + "," + bb.remaining());
                bb.position(bb.limit());
            }
        } catch (IllegalArgumentException e) {
            // Offsets outside the buffer, e.g. a range past its capacity, are logged and the whole
            // range is dropped.
            Log.w(TAG, "parseTs", e);
        }
    }

    private void parseTsPacket(int segmentId, ByteBuffer bb) throws InterruptedException {
        try {
            TsParser.parseHeader(bb, mTsHeader);
            if (mTsHeader.hasPes) {
                PesParser.parseHeader(bb, mTsHeader.pesSize, mTsHeader.startIndicator, mPesHeader);
                // PTS counts 90 kHz ticks, so times 1000 divided by 90 gives microseconds: 90000
                // ticks become 1000000 µs.
                long timeUs = (mPesHeader.pts * 1000L) / 90L;
                CopyDescriptor cp = new CopyDescriptor(segmentId,
                                                       mPesHeader.esStart,
                                                       mPesHeader.esSize,
                                                       mTsHeader.startIndicator,
                                                       timeUs);
                // put blocks while the queue is full, holding back the demux thread until the
                // worker catches up; an interruption propagates to the caller.
                mCopyQueue.put(cp);
            }
        } catch (TsParser.ParseException | PesParser.ParseException e) {
            // A bad TS or PES header drops only this packet.
            e.printStackTrace();
        }
    }
}
