/*
 * Callback contract for video status: frames drawn to a surface, dropped frame counts, and decoder
 * start or failure to start. EMPTY ignores every call and can stand in where no listener is
 * wanted.
 */
package com.torterex.media.player.contract;

import android.view.Surface;

/**
 * Told about frames drawn or dropped and about the decoder's start.
 */
public interface IVideoStatusListener {

    /**
     * Shared stateless instance; all four method bodies are empty, so it is safe to call from any
     * thread.
     */
    IVideoStatusListener EMPTY = new IVideoStatusListener() {
        @Override
        public void onDrawnToSurface(Surface surface) {
        }

        @Override
        public void onDroppedFrames(int count, long elapsed) {
        }

        @Override
        public void onDecoderInitializationError(Throwable e, String feature, String parentCauseFeature, String parentCauseName) {
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        }
    };

    void onDrawnToSurface(Surface surface);

    void onDroppedFrames(int count, long elapsed);

    void onDecoderInitializationError(Throwable e, String feature, String parentCauseFeature, String parentCauseName);

    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
}
