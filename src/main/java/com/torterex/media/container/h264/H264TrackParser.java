/*
 * Reads the coded picture size of an H.264 stream from one Annex-B sample. parse walks the NAL
 * units by their 00 00 01 start codes, stops at the first sequence parameter set, strips emulation
 * prevention bytes from its payload and decodes the SPS fields in order with the exp-Golomb
 * BitReader, skipping those that do not bear on size. Width and height come from the macroblock
 * counts, doubled in height for field coding and reduced by the cropping window.
 */
package com.torterex.media.container.h264;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Finds the sequence parameter set (NAL type 7) in an Annex-B H.264 sample and reads the picture
 * width and height from it. A sample without SPS gives 0x0.
 */
public class H264TrackParser {

    private static final int NAL_TYPE_SPS = 7;

    private int mWidth;
    private int mHeight;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Scans the sample from its position to its limit; the position ends at the limit.
     *
     * @throws IOException if an SPS is found but cannot be read
     */
    public void parse(ByteBuffer sample) throws IOException {
        // Reset first, so a sample with no SPS, or one whose SPS throws, leaves 0x0 rather than
        // the previous sample's size.
        mWidth = 0;
        mHeight = 0;
        int limit = sample.limit();
        int nalStart = findStartCode(sample, sample.position(), limit);
        while (nalStart >= 0 && nalStart < limit) {
            int next = findStartCode(sample, nalStart, limit);
            // A NAL runs up to the 3 start-code bytes of the next one, or to the limit for the
            // last NAL.
            int nalEnd = next < 0 ? limit : next - 3;
            // The low five bits of the NAL header byte give the type; the header byte itself is
            // left out of the unescaped payload.
            if ((sample.get(nalStart) & 0x1F) == NAL_TYPE_SPS) {
                parseSps(unescape(sample, nalStart + 1, nalEnd));
                break;
            }
            nalStart = next;
        }
        sample.position(limit);
    }

    /**
     * @return index just after the next 00 00 01 at or after from, or -1
     */
    private static int findStartCode(ByteBuffer bb, int from, int limit) {
        for (int i = from; i + 2 < limit; i++) {
            if (bb.get(i) == 0 && bb.get(i + 1) == 0 && bb.get(i + 2) == 1) {
                return i + 3;
            }
        }
        return -1;
    }

    /**
     * Drops the emulation prevention byte of each 00 00 03 sequence.
     */
    private static byte[] unescape(ByteBuffer bb, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        int n = 0;
        int zeros = 0;
        for (int i = from; i < to; i++) {
            byte b = bb.get(i);
            // In 00 00 03 01 the 03 is dropped, giving 00 00 01; the zero count restarts so a
            // later 00 00 03 is handled the same way.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = (b == 0) ? zeros + 1 : 0;
            out[n++] = b;
        }
        byte[] rbsp = new byte[n];
        System.arraycopy(out, 0, rbsp, 0, n);
        return rbsp;
    }

    private void parseSps(byte[] rbsp) throws IOException {
        BitReader r = new BitReader(rbsp);
        int profileIdc = r.bits(8);
        r.bits(16); // constraint flags, level
        r.ue(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Only these profiles carry chroma format, bit depth and scaling matrix fields; for all
        // others chroma format stays 1 (4:2:0).
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
            chromaFormatIdc = r.ue();
            if (chromaFormatIdc == 3) {
                separateColourPlane = r.bit();
            }
            r.ue(); // bit_depth_luma_minus8
            r.ue(); // bit_depth_chroma_minus8
            r.bit(); // qpprime_y_zero_transform_bypass_flag
            if (r.bit()) { // seq_scaling_matrix_present_flag
                // Chroma format 3 has 12 scaling lists, the others 8; the first six are 4x4 lists
                // of 16 entries, the rest 8x8 lists of 64.
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (r.bit()) {
                        skipScalingList(r, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        r.ue(); // log2_max_frame_num_minus4
        int picOrderCntType = r.ue();
        if (picOrderCntType == 0) {
            r.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            r.bit(); // delta_pic_order_always_zero_flag
            r.se(); // offset_for_non_ref_pic
            r.se(); // offset_for_top_to_bottom_field
            int cycle = r.ue();
            for (int i = 0; i < cycle; i++) {
                r.se();
            }
        }
        r.ue(); // max_num_ref_frames
        r.bit(); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = r.ue() + 1;
        int heightInMapUnits = r.ue() + 1;
        boolean frameMbsOnly = r.bit();
        if (!frameMbsOnly) {
            r.bit(); // mb_adaptive_frame_field_flag
        }
        r.bit(); // direct_8x8_inference_flag
        int width = widthInMbs * 16;
        // Field-coded streams count map units per field, so their height doubles. Example:
        // width_in_mbs_minus1 119 and height_in_map_units_minus1 67 with frame_mbs_only set give
        // 1920x1088.
        int height = (frameMbsOnly ? 1 : 2) * heightInMapUnits * 16;
        if (r.bit()) { // frame_cropping_flag
            int left = r.ue();
            int right = r.ue();
            int top = r.ue();
            int bottom = r.ue();
            int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
            int cropUnitX = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
            // For 4:2:0 a crop unit is 2 pixels each way, and field coding doubles the vertical
            // one; a bottom offset of 4 at 4:2:0 trims 8 rows, 1088 to 1080.
            int cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (frameMbsOnly ? 1 : 2);
            width -= (left + right) * cropUnitX;
            height -= (top + bottom) * cropUnitY;
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("bad SPS size " + width + "x" + height);
        }
        mWidth = width;
        mHeight = height;
    }

    private static void skipScalingList(BitReader r, int size) throws IOException {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                // Each delta_scale is added modulo 256; once the next scale is 0, no more deltas
                // are read for the rest of the list.
                next = (last + r.se() + 256) % 256;
            }
            last = (next == 0) ? last : next;
        }
    }

    /**
     * Reads bits, exp-Golomb ue(v) and se(v) from an RBSP.
     */
    private static class BitReader {
        private final byte[] mData;
        private int mBit;

        BitReader(byte[] data) {
            mData = data;
        }

        boolean bit() throws IOException {
            if (mBit >= mData.length * 8) {
                throw new IOException("SPS cut short");
            }
            // Bits are read most significant first: bit index 10 is byte 1 shifted right by 5.
            boolean set = ((mData[mBit >> 3] >> (7 - (mBit & 7))) & 1) != 0;
            mBit++;
            return set;
        }

        int bits(int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 1) | (bit() ? 1 : 0);
            }
            return v;
        }

        int ue() throws IOException {
            int zeros = 0;
            while (!bit()) {
                // More than 31 leading zeros is rejected as malformed, which also bounds the loop
                // on a long run of zero bits.
                if (++zeros > 31) {
                    throw new IOException("bad exp-Golomb code");
                }
            }
            // The value is 2^zeros - 1 plus the next zeros bits: 00111 has two zeros, then suffix
            // 11 (3), giving 3 + 3 = 6.
            return (int) ((1L << zeros) - 1 + bits(zeros));
        }

        int se() throws IOException {
            int k = ue();
            // Maps codes 1, 2, 3, 4 to 1, -1, 2, -2; 0 stays 0.
            return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
