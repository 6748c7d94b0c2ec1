/*
 * Feeds TS packets for three frames, with an extra PAT packet inserted, through TsChunkDemux into
 * a DemuxFilter for the video PID. It then reads the reassembled samples back from the
 * PreviewSampleSource. The pool's single buffer carries the segment; after processing it must be
 * back in the pool. The source must be prepared and enabled before the first readData, which
 * returns the format, then one sample per completed frame.
 */
package com.torterex.media.demux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.telnonex.stubs.PreviewStreamSender;
import com.torterex.media.container.ts.TsChunkDemux;
import com.torterex.media.loader.PreviewSampleSource;
import com.torterex.media.util.ByteBufferPool;
import com.torterex.media.util.RefCountedBufferDescriptor;
import com.torterex.media.util.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemuxFilterTest {

    @Test
    public void pesPacketsSpanningTsPacketsAreReassembledIntoSamplesWithTheirPts() throws Exception {
        // One buffer holding 64 TS packets, 12032 bytes.
        ByteBufferPool pool = new ByteBufferPool.Builder().setBufferCount(1).setBufferSize(188 * 64).build();
        PreviewSampleSource source = new PreviewSampleSource.Builder(pool.asReadOnlyBuffers(), 4, 1000000).build();
        DemuxFilter filter = new DemuxFilter(PreviewStreamSender.VIDEO_PID, source, pool.asReadOnlyBuffers(),
                new RefCountedBufferDescriptor[]{new RefCountedBufferDescriptor(pool, 0, 1)});

        // three frames; a PAT packet (PID 0) in between belongs to no filter
        List<byte[]> packets = PreviewStreamSender.tsPackets(640, 480, 3);
        byte[] pat = new byte[188];
        // 0x47 is the TS sync byte; 0x40 sets payload-unit-start and leaves the PID at 0.
        pat[0] = 0x47;
        pat[1] = 0x40;
        // Inserting at index 2 places the PAT between the video packets.
        packets.add(2, pat);
        Segment segment = pool.takeEmpty();
        for (byte[] p : packets) {
            segment.buffer().put(p);
        }
        // Flips the buffer so the demuxer reads what was just written.
        segment.buffer().flip();
        new TsChunkDemux(new IDemuxFilter[]{filter}).process(segment);
        // Two more calls than there are packets make sure all queued filter work is drained.
        for (int i = 0; i < packets.size() + 2; i++) {
            filter.processSample();
        }
        // the pill returned the segment to the pool
        assertEquals(1, pool.getEmptyCount());

        source.prepare(0);
        source.enable(0, 0);
        MediaFormatHolder format = new MediaFormatHolder();
        SampleHolder sample = new SampleHolder(64 * 1024);
        // The first read yields the format, taken from the SPS in the first frame.
        assertEquals(SampleSource.FORMAT_READ, source.readData(0, 0, format, sample));
        assertEquals(640, format.format.width);
        assertEquals(480, format.format.height);
        // the third frame is still open: only two samples are complete
        for (int frame = 0; frame < 2; frame++) {
            // Clears the buffer before each read so the sample starts at position 0.
            sample.data.clear();
            assertEquals(SampleSource.SAMPLE_READ, source.readData(0, 0, format, sample));
            byte[] expected = PreviewStreamSender.accessUnit(640, 480, frame);
            byte[] actual = new byte[sample.size];
            // Flips so exactly the bytes written by readData are copied out.
            sample.data.flip();
            sample.data.get(actual);
            assertArrayEquals(expected, actual);
        }
        // 3000 ticks of 90 kHz between the frames
        assertEquals(33333, sample.timeUs);
        // The open third frame yields nothing until a later packet closes it.
        assertEquals(SampleSource.NOTHING_READ, source.readData(0, 0, format, sample));
    }
}
