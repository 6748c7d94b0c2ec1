package com.torterex.media.container.ts;

import com.torterex.media.demux.BaseDemux;
import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.util.Segment;

import java.io.IOException;

/**
 * Demux for plain TS chunks (HLS segments): the whole segment is a run of 188-byte packets.
 */
public class TsChunkDemux extends BaseDemux {

    public TsChunkDemux(IDemuxFilter[] filters) {
        super(filters);
    }

    @Override
    protected void parse(Segment buffer) throws IllegalArgumentException, IOException, InterruptedException {
        parseTs(buffer, buffer.buffer().remaining());
    }
}
