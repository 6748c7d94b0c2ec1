/*
 * Wires one preview stream from the network to the players at build time. A downloader,
 * UdpDownloader over LTP or otherwise HlsDownloader, fills segments of a shared ByteBufferPool.
 * Each video PID gets a DemuxFilter feeding its own PreviewSampleSource, which an
 * ExoPlayerController plays, and an optional PassThroughDemuxFilter hands raw segments to a
 * transport stream listener. The getters expose these parts, and starting or stopping them is up
 * to the caller.
 */
package com.torterex.wsdk.streaming;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.media.container.ts.TsParser;
import com.torterex.media.demux.DemuxFilter;
import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.loader.PreviewSampleSource;
import com.torterex.media.player.ExoPlayerController;
import com.torterex.media.player.IBufferListener;
import com.torterex.media.player.contract.IDownloader;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.media.util.ByteBufferPool;
import com.torterex.media.util.RefCountedBufferDescriptor;
import com.torterex.wsdk.domain.streaming.downloader.HlsDownloader;
import com.torterex.wsdk.domain.streaming.downloader.NetworkDatagramReader;
import com.torterex.wsdk.domain.streaming.downloader.UdpDownloader;
import com.torterex.wsdk.internal.GpConfiguration;
import com.torterex.wsdk.service.streaming.PassThroughDemuxFilter;

/**
 * The parts of a camera preview stream: the downloader (UDP/LTP on port 8554 or HLS), its segment
 * pool, one demux filter, sample source and player per video PID, and a pass-through filter when
 * a transport stream listener is set.
 */
public class StreamerPipeline {

    private static final int UDP_PORT = 8554;
    private static final int DOWNLOAD_BUFFER_COUNT = 8;
    /** Datagram slots per download segment. */
    private static final int DATAGRAMS_PER_SEGMENT = 32;
    private static final int HLS_SEGMENT_SIZE = TsParser.PACKET_SIZE * 2048;
    private static final int SAMPLE_BUFFER_COUNT = 16;

    private final IDownloader mDownloader;
    private final ByteBufferPool mDownloadBufferPool;
    private final IDemuxFilter[] mDemuxFilters;
    private final ExoPlayerController[] mPlayers;

    private StreamerPipeline(Builder builder) {
        // Without a handler, callbacks go to the main thread; the same handler serves the default
        // renderer factory and every player.
        Handler handler = builder.mHandler != null ? builder.mHandler : new Handler(Looper.getMainLooper());
        // EMPTY is treated like null, so a caller passing the no-op factory still gets MediaCodec
        // rendering through DefaultVideoRendererFactory.
        IVideoRendererFactory rendererFactory =
                (builder.mVideoRendererFactory == null || builder.mVideoRendererFactory == IVideoRendererFactory.EMPTY)
                        ? new DefaultVideoRendererFactory(handler) : builder.mVideoRendererFactory;

        // Segment size follows the transport. With LTP, a 1500-byte maximum datagram, for example,
        // gives 1500 * 32 = 48000 bytes per segment; with HLS each segment holds 2048 transport
        // packets.
        mDownloadBufferPool = new ByteBufferPool.Builder()
                .setBufferCount(DOWNLOAD_BUFFER_COUNT)
                .setBufferSize(builder.mUseLtp ? builder.mMaxLtpDatagramSize * DATAGRAMS_PER_SEGMENT : HLS_SEGMENT_SIZE)
                .build();

        if (builder.mUseLtp) {
            mDownloader = new UdpDownloader(
                    new NetworkDatagramReader(Uri.parse("udp://" + builder.mIpAddress + ":" + UDP_PORT)),
                    builder.mIpAddress, builder.mPlaybackReadyListener);
        } else {
            mDownloader = new HlsDownloader(builder.mIpAddress, builder.mPlaybackReadyListener);
        }

        int[] pids = builder.mVideoPids;
        boolean passThrough = builder.mTransportStreamListener != null;
        // One slot per PID plus one for the pass-through filter; e.g. one PID with a listener
        // gives two filters, and no PIDs without a listener give an empty array.
        mDemuxFilters = new IDemuxFilter[pids.length + (passThrough ? 1 : 0)];
        // every filter releases each segment once; the last release frees it
        RefCountedBufferDescriptor[] releasePills = new RefCountedBufferDescriptor[DOWNLOAD_BUFFER_COUNT];
        for (int i = 0; i < releasePills.length; i++) {
            // Each descriptor stands for pool buffer i and starts with the filter count, so the
            // count must be known before any filter exists; that is why the filter array is sized
            // first.
            releasePills[i] = new RefCountedBufferDescriptor(mDownloadBufferPool, i, mDemuxFilters.length);
        }

        // Players pair with PIDs by index; the pass-through slot has no player.
        mPlayers = new ExoPlayerController[pids.length];
        // Read once and applied to every sample source of this pipeline.
        boolean multipleVclSlices = GpConfiguration.getInstance().isPreviewStreamMultipleVclSlicesEnabled();
        for (int i = 0; i < pids.length; i++) {
            // the filter parses and the extractor copies on different threads: each gets its own
            // views of the segments
            PreviewSampleSource sampleSource = new PreviewSampleSource.Builder(
                    mDownloadBufferPool.asReadOnlyBuffers(), SAMPLE_BUFFER_COUNT, builder.mBufferingThresholdUs)
                    .setMultipleVclSlicesEnabled(multipleVclSlices)
                    .build();
            mDemuxFilters[i] = new DemuxFilter(pids[i], sampleSource, mDownloadBufferPool.asReadOnlyBuffers(),
                    releasePills);
            // With PIDs {a, b} and one listener, the second player gets null; listeners beyond the
            // PID count are ignored.
            IVideoSizeListener sizeListener = i < builder.mVideoSizeListeners.length
                    ? builder.mVideoSizeListeners[i] : null;
            // All players share one handler and one renderer factory; each reads only from its own
            // sample source.
            mPlayers[i] = new ExoPlayerController(sampleSource, sizeListener, null, rendererFactory, handler);
        }
        if (passThrough) {
            // Takes the last slot, after the PID filters, and shares the same descriptors, so it
            // counts toward each segment's release like any other filter.
            mDemuxFilters[pids.length] = new PassThroughDemuxFilter(mDownloadBufferPool.asReadOnlyBuffers(),
                    releasePills, builder.mTransportStreamListener);
        }
    }

    public IDownloader getDownloader() {
        return mDownloader;
    }

    public ByteBufferPool getDownloadBufferPool() {
        return mDownloadBufferPool;
    }

    /**
     * Returns the internal array, not a copy: PID filters first, the pass-through filter last when
     * present.
     */
    public IDemuxFilter[] getDemuxFilters() {
        return mDemuxFilters;
    }

    public ExoPlayerController[] getPlayers() {
        return mPlayers;
    }

    /**
     * Renders into the player's surface; used when the caller gives no renderer factory.
     */
    private static class DefaultVideoRendererFactory implements IVideoRendererFactory {
        private final Handler mHandler;

        DefaultVideoRendererFactory(Handler handler) {
            mHandler = handler;
        }

        @Override
        public TrackRenderer createVideoRenderer(SampleSource sampleSource,
                MediaCodecVideoTrackRenderer.EventListener eventListener) {
            // Renderer events go to the pipeline's handler.
            return new MediaCodecVideoTrackRenderer(sampleSource, mHandler, eventListener);
        }
    }

    /**
     * Defaults: LTP on, the configured maximum LTP datagram size, no PIDs, no listeners.
     */
    public static class Builder {
        private boolean mUseLtp = true;
        private String mIpAddress;
        /**
         * Read from GpConfiguration when the builder is created.
         */
        private int mMaxLtpDatagramSize = GpConfiguration.getInstance().getMaxLtpDatagramSize();
        private OnPlaybackReadyListener mPlaybackReadyListener;
        private IBufferListener mTransportStreamListener;
        private int[] mVideoPids = {};
        private IVideoSizeListener[] mVideoSizeListeners = {};
        private long mBufferingThresholdUs;
        private IVideoRendererFactory mVideoRendererFactory;
        private Handler mHandler;

        public Builder setUseLtp(boolean useLtp) {
            mUseLtp = useLtp;
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            mIpAddress = ipAddress;
            return this;
        }

        public Builder setMaxLtpDatagramSize(int maxLtpDatagramSize) {
            mMaxLtpDatagramSize = maxLtpDatagramSize;
            return this;
        }

        public Builder setPlaybackReadyListener(OnPlaybackReadyListener listener) {
            mPlaybackReadyListener = listener;
            return this;
        }

        public Builder setTransportStreamListener(IBufferListener listener) {
            mTransportStreamListener = listener;
            return this;
        }

        /**
         * Kept by reference, not copied; its length decides how many filters and players are
         * built.
         */
        public Builder setVideoPids(int... pids) {
            mVideoPids = pids;
            return this;
        }

        /**
         * One listener per video PID, in the same order.
         */
        public Builder setVideoSizeListeners(IVideoSizeListener... listeners) {
            mVideoSizeListeners = listeners;
            return this;
        }

        public Builder setBufferingThresholdUs(long bufferingThresholdUs) {
            mBufferingThresholdUs = bufferingThresholdUs;
            return this;
        }

        public Builder setVideoRendererFactory(IVideoRendererFactory factory) {
            mVideoRendererFactory = factory;
            return this;
        }

        public Builder setHandler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public StreamerPipeline build() {
            return new StreamerPipeline(this);
        }
    }
}
