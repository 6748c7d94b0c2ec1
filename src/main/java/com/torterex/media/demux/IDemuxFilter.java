package com.torterex.media.demux;

import java.io.IOException;

/**
 * Receives the TS packets of one PID (or all of them for PID -2) from a demux, by segment id and
 * range, and processes them on its own thread.
 */
public interface IDemuxFilter {

    /**
     * Matches no PID and ignores everything.
     */
    IDemuxFilter EMPTY = new IDemuxFilter() {
        @Override
        public int getPid() {
            return -1;
        }

        @Override
        public void onTsBuffer(int segmentId, int bufferOffset, int len) {
        }

        @Override
        public void onTsBufferFinished(int segmentId) {
        }

        @Override
        public void processSample() {
        }
    };

    int getPid();

    void onTsBuffer(int segmentId, int bufferOffset, int len) throws InterruptedException, IOException;

    void onTsBufferFinished(int segmentId) throws InterruptedException;

    void processSample() throws InterruptedException;
}
