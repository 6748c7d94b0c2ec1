package com.torterex.media.player.contract;

import android.view.Surface;

/**
 * A streaming pipeline that can be resumed and paused by an owner id and renders into surfaces.
 */
public interface IStreamer {

    /**
     * Inert streamer, used before a real one is built and after teardown.
     */
    IStreamer EMPTY = new IStreamer() {
        @Override
        public void resume(String id) {
        }

        @Override
        public void pause(String id) {
        }

        @Override
        public void teardown() {
        }

        @Override
        public void setSurface(int renderIndex, Surface surface) {
        }
    };

    void resume(String id);

    void pause(String id);

    void teardown();

    void setSurface(int renderIndex, Surface surface);
}
