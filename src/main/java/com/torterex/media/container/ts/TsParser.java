package com.torterex.media.container.ts;

import java.nio.ByteBuffer;

/**
 * Reads MPEG-TS packet headers: sync byte 0x47, PID, payload unit start, adaptation field.
 */
public class TsParser {

    public static final int PACKET_SIZE = 188;
    private static final int SYNC_BYTE = 0x47;
    private static final int HEADER_SIZE = 4;

    private TsParser() {
    }

    /**
     * Reads the PID of the packet at the buffer's position, moving past the first 3 bytes.
     */
    public static int parsePid(ByteBuffer bb) throws ParseException {
        checkSync(bb.get());
        return ((bb.get() & 0x1F) << 8) | (bb.get() & 0xFF);
    }

    /**
     * Reads the header of the packet at the buffer's position and leaves the position at its
     * payload.
     */
    public static void parseHeader(ByteBuffer bb, TsHeader header) throws ParseException {
        int start = bb.position();
        checkSync(bb.get());
        int b1 = bb.get() & 0xFF;
        bb.get();
        int b3 = bb.get() & 0xFF;
        header.startIndicator = (b1 & 0x40) != 0;
        int adaptationFieldControl = (b3 >> 4) & 0x3;
        if ((adaptationFieldControl & 0x2) != 0) {
            int adaptationLength = bb.get() & 0xFF;
            if (adaptationLength > PACKET_SIZE - HEADER_SIZE - 1) {
                throw new ParseException("adaptation field length " + adaptationLength);
            }
            bb.position(bb.position() + adaptationLength);
        }
        header.pesSize = PACKET_SIZE - (bb.position() - start);
        header.hasPes = (adaptationFieldControl & 0x1) != 0 && header.pesSize > 0;
    }

    private static void checkSync(byte b) throws ParseException {
        if ((b & 0xFF) != SYNC_BYTE) {
            throw new ParseException("no sync byte: 0x" + Integer.toHexString(b & 0xFF));
        }
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
}
