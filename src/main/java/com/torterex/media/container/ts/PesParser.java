package com.torterex.media.container.ts;

import java.nio.ByteBuffer;

/**
 * Reads the PES header at the start of a PES packet (prefix 00 00 01, stream id, length, flags,
 * optional PTS) and locates the elementary stream bytes of each TS payload.
 */
public class PesParser {

    private static final int FIXED_HEADER_SIZE = 9;
    private static final int PTS_FLAG = 0x80;

    private PesParser() {
    }

    /**
     * The buffer's position is at the TS payload of pesSize bytes. A payload that does not start
     * a PES packet is all elementary stream and keeps the PTS already in the header.
     */
    public static void parseHeader(ByteBuffer bb, int pesSize, boolean startIndicator, PesHeader header)
            throws ParseException {
        int start = bb.position();
        if (!startIndicator) {
            header.esStart = start;
            header.esSize = pesSize;
            return;
        }
        if (pesSize < FIXED_HEADER_SIZE) {
            throw new ParseException("PES header cut short, " + pesSize);
        }
        if (bb.get(start) != 0 || bb.get(start + 1) != 0 || bb.get(start + 2) != 1) {
            throw new ParseException("no PES start code");
        }
        int flags = bb.get(start + 7) & 0xFF;
        int headerDataLength = bb.get(start + 8) & 0xFF;
        int headerSize = FIXED_HEADER_SIZE + headerDataLength;
        if (headerSize > pesSize) {
            throw new ParseException("PES header length " + headerSize + " > payload " + pesSize);
        }
        if ((flags & PTS_FLAG) != 0) {
            if (headerDataLength < 5) {
                throw new ParseException("PTS flag without PTS");
            }
            header.pts = readPts(bb, start + FIXED_HEADER_SIZE);
        }
        header.esStart = start + headerSize;
        header.esSize = pesSize - headerSize;
        bb.position(header.esStart);
    }

    /**
     * 33-bit PTS spread over 5 bytes with marker bits.
     */
    private static long readPts(ByteBuffer bb, int i) {
        return (((long) bb.get(i) & 0x0E) << 29)
                | ((bb.get(i + 1) & 0xFFL) << 22)
                | (((bb.get(i + 2) & 0xFFL) >> 1) << 15)
                | ((bb.get(i + 3) & 0xFFL) << 7)
                | ((bb.get(i + 4) & 0xFFL) >> 1);
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
}
