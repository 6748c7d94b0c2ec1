/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
