/*
 * Stand-in for the action camera's preview stream: not a camera. Builds, by code, an LTP/TS
 * stream of a small H.264 video (SPS, PPS and an IDR slice per frame) and sends it as UDP
 * datagrams to a port on 127.0.0.1, for tests and the camera stand-in.
 */
package com.telnonex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class PreviewStreamSender {

    public static final int VIDEO_PID = 4113;
    public static final int TS_PACKETS_PER_DATAGRAM = 7;
    /** 90 kHz ticks per frame at 30 fps. */
    private static final long FRAME_TICKS = 3000;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private PreviewStreamSender() {
    }

    /**
     * Sends the datagrams of a stream of the given size and frame count to 127.0.0.1:port.
     */
    public static void send(int port, int width, int height, int frames) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            for (byte[] datagram : ltpDatagrams(tsPackets(width, height, frames))) {
                socket.send(new DatagramPacket(datagram, datagram.length, local, port));
            }
        }
    }

    /** The 188-byte TS packets (PID 4113) of a stream of the given size and frame count. */
    public static List<byte[]> tsPackets(int width, int height, int frames) {
        List<byte[]> packets = new ArrayList<>();
        int[] continuity = {0};
        for (int i = 0; i < frames; i++) {
            packets.addAll(pesToTs(pes(accessUnit(width, height, i), i * FRAME_TICKS), VIDEO_PID, continuity));
        }
        return packets;
    }

    /** TS packets grouped 7 to a datagram behind a 12-byte LTP header (payload type 0). */
    public static List<byte[]> ltpDatagrams(List<byte[]> tsPackets) {
        List<byte[]> datagrams = new ArrayList<>();
        for (int i = 0; i < tsPackets.size(); i += TS_PACKETS_PER_DATAGRAM) {
            int n = Math.min(TS_PACKETS_PER_DATAGRAM, tsPackets.size() - i);
            byte[] payload = new byte[n * 188];
            for (int j = 0; j < n; j++) {
                System.arraycopy(tsPackets.get(i + j), 0, payload, j * 188, 188);
            }
            datagrams.add(ltp(0, datagrams.size(), payload));
        }
        return datagrams;
    }

    /** One LTP datagram: version 1, payload type, sequence number, payload size, payload. */
    public static byte[] ltp(int payloadType, int sequence, byte[] payload) {
        byte[] datagram = new byte[12 + payload.length];
        datagram[0] = 1;
        datagram[1] = (byte) payloadType;
        datagram[2] = (byte) (sequence >> 8);
        datagram[3] = (byte) sequence;
        datagram[10] = (byte) (payload.length >> 8);
        datagram[11] = (byte) payload.length;
        System.arraycopy(payload, 0, datagram, 12, payload.length);
        return datagram;
    }

    /** Annex-B access unit: SPS, PPS and an IDR slice of a few hundred bytes. */
    public static byte[] accessUnit(int width, int height, int frameIndex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_CODE, 0, 4);
        byte[] sps = sps(width, height, false);
        out.write(sps, 0, sps.length);
        out.write(START_CODE, 0, 4);
        out.write(PPS, 0, PPS.length);
        out.write(START_CODE, 0, 4);
        out.write(0x65);
        out.write(0x88);
        for (int i = 0; i < 600; i++) {
            out.write(0x40 | ((i + frameIndex) & 0x3F));
        }
        return out.toByteArray();
    }

    /**
     * SPS NAL (with header byte 0x67 and emulation prevention) of a baseline, or with high true a
     * High profile, stream; sizes that are not whole macroblocks are cropped.
     */
    public static byte[] sps(int width, int height, boolean high) {
        int widthMbs = (width + 15) / 16;
        int heightMbs = (height + 15) / 16;
        int cropRight = widthMbs * 16 - width;
        int cropBottom = heightMbs * 16 - height;
        Bits b = new Bits();
        b.u(8, high ? 100 : 66);
        b.u(8, 0xC0);
        b.u(8, 30);
        b.ue(0); // sps id
        if (high) {
            b.ue(1); // chroma 4:2:0
            b.ue(0);
            b.ue(0);
            b.u(1, 0);
            b.u(1, 0); // no scaling matrix
        }
        b.ue(0); // log2_max_frame_num_minus4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(1, 0);
        b.ue(widthMbs - 1);
        b.ue(heightMbs - 1);
        b.u(1, 1); // frame_mbs_only
        b.u(1, 1); // direct_8x8_inference
        boolean crop = cropRight != 0 || cropBottom != 0;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0);
            b.ue(cropRight / 2);
            b.ue(0);
            b.ue(cropBottom / 2);
        }
        b.u(1, 0); // no VUI
        b.u(1, 1); // stop bit
        byte[] rbsp = b.toBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x67);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** PES packet of stream 0xE0 with a PTS. */
    public static byte[] pes(byte[] es, long pts) {
        byte[] pes = new byte[14 + es.length];
        pes[2] = 1;
        pes[3] = (byte) 0xE0;
        // length 0: unbounded video PES
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0E));
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) (0x01 | ((pts >> 14) & 0xFE));
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) (0x01 | ((pts << 1) & 0xFE));
        System.arraycopy(es, 0, pes, 14, es.length);
        return pes;
    }

    /** Splits a PES packet into TS packets; the last is padded with an adaptation field. */
    public static List<byte[]> pesToTs(byte[] pes, int pid, int[] continuity) {
        List<byte[]> packets = new ArrayList<>();
        int offset = 0;
        while (offset < pes.length) {
            byte[] p = new byte[188];
            int n = Math.min(184, pes.length - offset);
            p[0] = 0x47;
            p[1] = (byte) ((offset == 0 ? 0x40 : 0) | (pid >> 8));
            p[2] = (byte) pid;
            int cc = continuity[0]++ & 0xF;
            int header = 4;
            if (n < 184) {
                int adaptationLength = 183 - n;
                p[3] = (byte) (0x30 | cc);
                p[4] = (byte) adaptationLength;
                if (adaptationLength > 0) {
                    p[5] = 0;
                    for (int i = 6; i < 5 + adaptationLength; i++) {
                        p[i] = (byte) 0xFF;
                    }
                }
                header = 5 + adaptationLength;
            } else {
                p[3] = (byte) (0x10 | cc);
            }
            System.arraycopy(pes, offset, p, header, n);
            offset += n;
            packets.add(p);
        }
        return packets;
    }

    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        void u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
        }

        void ue(int value) {
            int x = value + 1;
            int bits = 32 - Integer.numberOfLeadingZeros(x);
            u(bits - 1, 0);
            u(bits, x);
        }

        byte[] toBytes() {
            while (mCount != 0) {
                u(1, 0);
            }
            return mOut.toByteArray();
        }
    }
}
