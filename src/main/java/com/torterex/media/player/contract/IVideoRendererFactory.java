package com.torterex.media.player.contract;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Builds the video renderer of a player from its sample source.
 */
public interface IVideoRendererFactory {

    /**
     * Builds nothing: asking it for a renderer fails, so the player stays without one.
     */
    IVideoRendererFactory EMPTY = new IVideoRendererFactory() {
        @Override
        public TrackRenderer createVideoRenderer(SampleSource sampleSource, MediaCodecVideoTrackRenderer.EventListener eventListener)
                throws CreateException {
            throw new CreateException("no video renderer factory");
        }
    };

    TrackRenderer createVideoRenderer(SampleSource sampleSource, MediaCodecVideoTrackRenderer.EventListener eventListener)
            throws CreateException;

    class CreateException extends Exception {
        public CreateException(String message) {
            super(message);
        }
    }
}
