/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

import java.util.List;

public class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String mimeType;
    public final int width;
    public final int height;

    private MediaFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int width, int height, List<byte[]> initializationData) {
        return new MediaFormat(mimeType, width, height);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + mimeType + "," + width + "x" + height + ")";
    }
}
