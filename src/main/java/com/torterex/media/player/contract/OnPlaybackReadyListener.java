package com.torterex.media.player.contract;

/**
 * Told when the first stream data arrived, or that the stream failed.
 */
public interface OnPlaybackReadyListener {

    OnPlaybackReadyListener EMPTY = new OnPlaybackReadyListener() {
        @Override
        public void onPlaybackReady() {
        }

        @Override
        public void onError() {
        }
    };

    void onPlaybackReady();

    void onError();
}
