package com.torterex.media.player.contract;

import com.torterex.media.util.Segment;

import java.io.IOException;

/**
 * Source of stream bytes: each fill call writes the next chunk into a segment.
 */
public interface IDownloader {

    /**
     * Downloads nothing; fill leaves the segment empty.
     */
    IDownloader EMPTY = new IDownloader() {
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void fill(Segment buffer) {
        }
    };

    void start();

    void stop();

    void fill(Segment buffer) throws IOException, IllegalStateException, InterruptedException;
}
