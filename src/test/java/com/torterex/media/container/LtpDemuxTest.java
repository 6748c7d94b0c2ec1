/*
 * Builds one segment of four fixed-size slots holding a keepalive, a TS datagram, a metadata
 * datagram and the same TS datagram again. It runs LtpDemux over the segment and checks that only
 * the TS packets of the TS slots reach the video filter. It also checks that the metadata payload
 * lands in the queue and that the whole buffer is consumed.
 */
package com.torterex.media.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telnonex.stubs.PreviewStreamSender;
import com.torterex.media.container.ltp.LtpDemux;
import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.util.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LtpDemuxTest {

    /**
     * 1328 is a 12-byte datagram header plus 7 TS packets of 188 bytes (12 + 1316).
     */
    private static final int SLOT = 1328;

    @Test
    public void tsPacketsOfValidSlotsReachTheFilterMetadataTheQueueAndOtherSlotsAreDropped() {
        // Two frames give enough packets for a full first datagram of seven.
        List<byte[]> ts = PreviewStreamSender.tsPackets(640, 480, 2);
        byte[] tsDatagram = PreviewStreamSender.ltpDatagrams(ts).get(0);
        byte[] metadata = PreviewStreamSender.ltp(1, 1, new byte[]{9, 8, 7});
        // the keepalive the downloader sends to port 8554 comes back to the same socket
        byte[] keepalive = "_GPHD_:0:0:2:0.000000\n".getBytes();

        ByteBuffer bb = ByteBuffer.allocate(SLOT * 4);
        byte[][] slots = {keepalive, tsDatagram, metadata, tsDatagram};
        for (int i = 0; i < slots.length; i++) {
            // Each datagram starts at the beginning of its slot; the rest of the slot stays zero.
            bb.position(i * SLOT);
            bb.put(slots[i]);
        }
        bb.position(0);
        bb.limit(SLOT * 4);

        final List<Integer> offsets = new ArrayList<>();
        final List<Integer> finished = new ArrayList<>();
        IDemuxFilter filter = new IDemuxFilter() {
            public int getPid() {
                return PreviewStreamSender.VIDEO_PID;
            }

            public void onTsBuffer(int segmentId, int bufferOffset, int len) {
                offsets.add(bufferOffset);
                assertEquals(188, len);
            }

            public void onTsBufferFinished(int segmentId) {
                finished.add(segmentId);
            }

            public void processSample() {
            }
        };
        // Capacity 3 is more than the single metadata payload expected.
        BlockingQueue<byte[]> metaQueue = new ArrayBlockingQueue<>(3);
        new LtpDemux(SLOT, new IDemuxFilter[]{filter}, metaQueue).process(new Segment(5, bb));

        List<Integer> expected = new ArrayList<>();
        // Only slots 1 and 3 hold TS data. For example, packet 6 of slot 3 starts at 3 * 1328 + 12
        // + 6 * 188 = 5124.
        for (int slot : new int[]{1, 3}) {
            for (int p = 0; p < 7; p++) {
                expected.add(slot * SLOT + 12 + p * 188);
            }
        }
        assertEquals(expected, offsets);
        assertArrayEquals(new byte[]{9, 8, 7}, metaQueue.poll());
        // One finish call for the one segment, however many packets it held.
        assertEquals(1, finished.size());
        // Every slot is consumed, including the keepalive and metadata slots.
        assertEquals(0, bb.remaining());
    }
}
