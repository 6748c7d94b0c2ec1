/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

/**
 * A renderer the player prepares, enables and gives work to on its playback thread.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** @return false while the source is not ready yet */
    abstract boolean prepare(long positionUs) throws ExoPlaybackException;

    abstract void enable(long positionUs) throws ExoPlaybackException;

    abstract void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    abstract boolean isEnded();

    abstract void seekTo(long positionUs) throws ExoPlaybackException;

    abstract void disable() throws ExoPlaybackException;

    abstract void release();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // no messages by default
    }
}
