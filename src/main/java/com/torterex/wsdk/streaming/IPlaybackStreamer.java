/*
 * Describes a stream player. Setters supply the surface holder, size and metadata listeners, the
 * readiness listener and the renderer factories; start takes a StreamConfiguration and stop ends
 * playback. EMPTY is a null object whose methods do nothing, so a holder can keep a non-null
 * streamer field before a real one exists.
 */
package com.torterex.wsdk.streaming;

import android.graphics.SurfaceTexture;

import com.torterex.media.player.contract.IAudioRendererFactory;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.media.view.SurfaceTextureHolder;

/**
 * Plays a camera stream, as configured, into a surface texture.
 */
public interface IPlaybackStreamer {

    /**
     * Plays nothing.
     */
    IPlaybackStreamer EMPTY = new IPlaybackStreamer() {
        // Ignores the configuration: starting EMPTY plays nothing, and since its setters keep
        // nothing, no listener is ever called.
        @Override
        public void start(StreamConfiguration streamConfiguration) {
        }

        @Override
        public void stop() {
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            // Holders of EMPTY get null here, so a caller asking for the surface texture must
            // handle the case where no real streamer is set.
            return null;
        }

        @Override
        public void setSurfaceTextureHolder(SurfaceTextureHolder surfaceTextureHolder) {
        }

        @Override
        public void setVideoSizeListener(IVideoSizeListener videoSizeListener) {
        }

        @Override
        public void setMetadataConsumer(IMetaDataConsumer metaDataConsumer) {
        }

        @Override
        public void setPlaybackReadyListener(OnPlaybackReadyListener playbackReadyListener) {
        }

        @Override
        public void setVideoRendererFactory(IVideoRendererFactory videoRendererFactory) {
        }

        @Override
        public void setAudioRendererFactory(IAudioRendererFactory audioRendererFactory) {
        }
    };

    void start(StreamConfiguration streamConfiguration);

    void stop();

    SurfaceTexture getSurfaceTexture();

    void setSurfaceTextureHolder(SurfaceTextureHolder surfaceTextureHolder);

    void setVideoSizeListener(IVideoSizeListener videoSizeListener);

    void setMetadataConsumer(IMetaDataConsumer metaDataConsumer);

    void setPlaybackReadyListener(OnPlaybackReadyListener playbackReadyListener);

    void setVideoRendererFactory(IVideoRendererFactory videoRendererFactory);

    void setAudioRendererFactory(IAudioRendererFactory audioRendererFactory);
}
