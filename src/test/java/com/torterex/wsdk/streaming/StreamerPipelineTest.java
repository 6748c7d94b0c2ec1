/*
 * Builds a StreamerPipeline for local LTP preview, then a MultiProgramStreamer fed with the
 * pipeline's downloader, buffer pool, demux filters and players. The pipeline must therefore be
 * built first. The same maximum datagram size goes to both builders. The test sends preview
 * datagrams to port 8554 until the pipeline's video-size listener reports, within 15 seconds, and
 * expects 640x480. The streamer is torn down whether or not a size arrived.
 */
package com.torterex.wsdk.streaming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.os.Handler;
import android.os.Looper;

import com.telnonex.stubs.PreviewStreamSender;
import com.torterex.media.player.MultiProgramStreamer;
import com.torterex.media.player.contract.IVideoSizeListener;
import com.torterex.wsdk.internal.GpConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamerPipelineTest {

    @Test
    public void previewDatagramsOnPort8554ReportTheStreamsVideoSize() throws Exception {
        final AtomicReference<String> size = new AtomicReference<>();
        int datagramSize = GpConfiguration.getInstance().getMaxLtpDatagramSize();
        // built as PreviewWindowV19Delegate builds it, without a renderer factory
        StreamerPipeline pipeline = new StreamerPipeline.Builder()
                .setUseLtp(true)
                .setIpAddress("127.0.0.1")
                .setMaxLtpDatagramSize(datagramSize)
                .setVideoPids(4113)
                .setVideoSizeListeners(new IVideoSizeListener() {
                    @Override
                    public void onVideoSizeChanged(int width, int height, int rotation, float ratio) {
                        size.set(width + "x" + height);
                    }
                })
                .setBufferingThresholdUs(500000)
                .setHandler(new Handler(Looper.getMainLooper()))
                .build();
        MultiProgramStreamer streamer = new MultiProgramStreamer.Builder()
                .setUseLtp(true)
                .setDownloader(pipeline.getDownloader())
                .setMaxDatagramSize(datagramSize)
                .setDownloadBuffers(pipeline.getDownloadBufferPool())
                .setDemuxFilters(pipeline.getDemuxFilters())
                .setPlayers(pipeline.getPlayers())
                .build();
        streamer.resume("owner");
        try {
            long deadline = System.currentTimeMillis() + 15000;
            // Each pass sends a 640x480 preview, waits 100 ms of real time and then runs whatever
            // the main looper has queued. The loop stops at the first reported size or at the
            // deadline.
            while (size.get() == null && System.currentTimeMillis() < deadline) {
                // resent until the receiving socket is bound
                PreviewStreamSender.send(8554, 640, 480, 4);
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            streamer.teardown();
        }
        // If the deadline passed with no report, size is still null and this assertion fails.
        assertEquals("640x480", size.get());
    }
}
