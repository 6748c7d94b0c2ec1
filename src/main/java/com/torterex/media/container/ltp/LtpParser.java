package com.torterex.media.container.ltp;

import java.nio.ByteBuffer;

/**
 * Reads the 12-byte LTP datagram header: byte 0 version, byte 1 payload type, bytes 2-3 sequence
 * number, bytes 4-7 timestamp, bytes 8-9 reserved, bytes 10-11 payload size (big-endian). The
 * payload follows the header.
 */
public class LtpParser {

    public static final int HEADER_SIZE = 12;
    /** The payload is a run of 188-byte TS packets. */
    public static final int PAYLOAD_TYPE_TS = 0;
    /** The payload is a metadata block. */
    public static final int PAYLOAD_TYPE_METADATA = 1;

    private LtpParser() {
    }

    /**
     * Reads the header at the buffer's position and moves past it.
     */
    public static void parseHeader(ByteBuffer bb, Header header) {
        int start = bb.position();
        header.payloadType = bb.get(start + 1) & 0xFF;
        header.payloadSize = ((bb.get(start + 10) & 0xFF) << 8) | (bb.get(start + 11) & 0xFF);
        bb.position(start + HEADER_SIZE);
    }

    public static class Header {
        public int payloadType;
        public int payloadSize;
    }
}
