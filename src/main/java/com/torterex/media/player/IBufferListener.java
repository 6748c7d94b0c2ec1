package com.torterex.media.player;

import java.nio.ByteBuffer;

/**
 * Receives transport stream bytes as they are demuxed; the buffer is read-only and only valid
 * during the call.
 */
public interface IBufferListener {

    IBufferListener EMPTY = new IBufferListener() {
        @Override
        public void onBuffer(ByteBuffer buffer) {
        }
    };

    void onBuffer(ByteBuffer buffer);
}
