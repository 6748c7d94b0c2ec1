/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Source of media samples, read through the reader it registers.
 */
public interface SampleSource {

    int NOTHING_READ = -2;
    int SAMPLE_READ = -3;
    int FORMAT_READ = -4;
    int END_OF_STREAM = -1;

    SampleSourceReader register();

    interface SampleSourceReader {
        void maybeThrowError() throws IOException;

        boolean prepare(long positionUs);

        int getTrackCount();

        MediaFormat getFormat(int track);

        void enable(int track, long positionUs);

        boolean continueBuffering(int track, long positionUs);

        long readDiscontinuity(int track);

        int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder);

        void seekToUs(long positionUs);

        long getBufferedPositionUs();

        void disable(int track);

        void release();
    }
}
