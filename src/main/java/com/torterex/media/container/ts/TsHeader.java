package com.torterex.media.container.ts;

/**
 * Fields of one 188-byte TS packet header, filled by {@link TsParser#parseHeader}.
 */
public class TsHeader {

    /** Payload unit start indicator: the payload begins a PES packet. */
    public boolean startIndicator;

    /** The packet carries payload bytes. */
    public boolean hasPes;

    /** Payload bytes after the header and adaptation field. */
    public int pesSize;
}
