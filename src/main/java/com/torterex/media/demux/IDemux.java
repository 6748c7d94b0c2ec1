package com.torterex.media.demux;

import com.torterex.media.util.Segment;

/**
 * Splits one downloaded segment into packets and hands them to its filters.
 */
public interface IDemux {

    void process(Segment buffer);
}
