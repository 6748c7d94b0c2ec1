package com.torterex.media.container.ltp;

import com.torterex.common.Log;
import com.torterex.media.demux.BaseDemux;
import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Demux for LTP datagrams: the segment holds one datagram per slot of the maximum datagram size,
 * each a 12-byte LTP header then its payload. TS payloads go to the filters, metadata payloads to
 * the metadata queue when there is one.
 */
public class LtpDemux extends BaseDemux {

    private static final String TAG = LtpDemux.class.getSimpleName();

    private final int mMaxDatagramSize;
    private final BlockingQueue<byte[]> mMetaDataQueue;
    private final LtpParser.Header mHeader = new LtpParser.Header();

    public LtpDemux(int maxDatagramSize, IDemuxFilter[] filters, BlockingQueue<byte[]> metaDataQueue) {
        super(filters);
        mMaxDatagramSize = maxDatagramSize;
        mMetaDataQueue = metaDataQueue;
    }

    /**
     * Parses the datagram slot at the buffer's position and always ends at the next slot.
     */
    @Override
    protected void parse(Segment buffer) throws IllegalArgumentException, IOException, InterruptedException {
        ByteBuffer bb = buffer.buffer();
        int slotStart = bb.position();
        int slotEnd = Math.min(bb.limit(), slotStart + mMaxDatagramSize);
        try {
            if (slotEnd - slotStart < LtpParser.HEADER_SIZE) {
                Log.w(TAG, "short datagram slot, " + (slotEnd - slotStart));
                return;
            }
            LtpParser.parseHeader(bb, mHeader);
            int payloadSize = mHeader.payloadSize;
            if (payloadSize > slotEnd - bb.position()) {
                // not an LTP datagram, or cut short: drop the slot
                Log.w(TAG, "bad payload size/slot, " + payloadSize + "," + (slotEnd - slotStart));
                return;
            }
            if (mHeader.payloadType == LtpParser.PAYLOAD_TYPE_TS) {
                parseTs(buffer, payloadSize);
            } else if (mHeader.payloadType == LtpParser.PAYLOAD_TYPE_METADATA) {
                if (mMetaDataQueue != null) {
                    byte[] data = new byte[payloadSize];
                    bb.get(data);
                    // a full queue drops the block rather than stall the video
                    mMetaDataQueue.offer(data);
                }
            } else {
                Log.w(TAG, "unknown payload type, " + mHeader.payloadType);
            }
        } finally {
            bb.position(slotEnd);
        }
    }
}
