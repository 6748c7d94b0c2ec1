package com.torterex.media.player.contract;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Builds the audio renderer of a player from its sample source.
 */
public interface IAudioRendererFactory {

    TrackRenderer createAudioRenderer(SampleSource sampleSource, MediaCodecTrackRenderer.EventListener eventListener)
            throws IVideoRendererFactory.CreateException;
}
