package com.torterex.media.container.ts;

/**
 * Where the elementary stream bytes of one TS packet lie, and the PTS of the PES packet they
 * belong to; filled by {@link PesParser#parseHeader}.
 */
public class PesHeader {

    /** PTS in 90 kHz ticks; kept from the PES start for the packets that continue it. */
    public long pts;

    /** Absolute buffer index of the first elementary stream byte. */
    public int esStart;

    /** Elementary stream bytes in this TS packet. */
    public int esSize;
}
