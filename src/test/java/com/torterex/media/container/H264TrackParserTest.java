/*
 * Checks that H264TrackParser reads picture width and height from an SPS built by
 * PreviewStreamSender. A later sample without an SPS resets the size to 0, and a truncated SPS
 * raises IOException.
 */
package com.torterex.media.container;

import static org.junit.Assert.assertEquals;

import com.telnonex.stubs.PreviewStreamSender;
import com.torterex.media.container.h264.H264TrackParser;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264TrackParserTest {

    private static String size(byte[] sample) throws IOException {
        H264TrackParser parser = new H264TrackParser();
        parser.parse(ByteBuffer.wrap(sample));
        return parser.getWidth() + "x" + parser.getHeight();
    }

    /**
     * Puts the four-byte start code 00 00 00 01 in front of a bare NAL unit; for example, a
     * 10-byte NAL becomes 14 bytes.
     */
    private static byte[] annexB(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    @Test
    public void spsGivesWidthAndHeightWithCroppingAndHighProfile() throws IOException {
        // accessUnit output is parsed as it is, with no prefix added.
        assertEquals("640x480", size(PreviewStreamSender.accessUnit(640, 480, 0)));
        // 1080 lines are 68 macroblocks cropped by 8
        assertEquals("1920x1080", size(annexB(PreviewStreamSender.sps(1920, 1080, false))));
        assertEquals("1280x720", size(annexB(PreviewStreamSender.sps(1280, 720, true))));
        // 176x144 is exactly 11 by 9 macroblocks, so no cropping is involved.
        assertEquals("176x144", size(annexB(PreviewStreamSender.sps(176, 144, false))));
    }

    @Test
    public void sampleWithoutSpsGivesZeroSizeEvenAfterOneWithSps() throws IOException {
        H264TrackParser parser = new H264TrackParser();
        parser.parse(ByteBuffer.wrap(PreviewStreamSender.accessUnit(640, 480, 0)));
        // A three-byte start code followed by a NAL header of type 5, a slice, so this sample
        // carries no SPS.
        parser.parse(ByteBuffer.wrap(new byte[]{0, 0, 1, 0x65, (byte) 0x88, 0x40, 0x41}));
        assertEquals(0, parser.getWidth());
        assertEquals(0, parser.getHeight());
    }

    @Test(expected = IOException.class)
    public void truncatedSpsIsAnError() throws IOException {
        byte[] sps = PreviewStreamSender.sps(640, 480, false);
        // Keeps only the first five bytes of the SPS, so parsing runs out of data.
        byte[] cut = new byte[5];
        System.arraycopy(sps, 0, cut, 0, cut.length);
        size(annexB(cut));
    }
}
