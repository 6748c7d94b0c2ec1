package com.torterex.media.loader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the stream chunk by chunk into a buffer.
 */
public interface IChunkReader {

    void open() throws IOException;

    void close() throws IOException;

    /**
     * @return bytes of the buffer taken by this read, 0 when nothing was there
     */
    int read(ByteBuffer readBuffer) throws IOException;
}
