package com.torterex.wsdk.streaming;

import com.torterex.media.player.IBufferListener;

/**
 * A streamer that also hands out the raw transport stream.
 */
public interface ITsStreamer {

    void setTsBufferListener(IBufferListener bufferListener);
}
