/*
 * Runs a streaming pipeline made of a downloader, a demux feeding demux filters, and an optional
 * metadata consumer on a fixed worker pool. Alongside it, it drives a set of ExoPlayerController
 * outputs, keeping one surface per output index. Starting and stopping the workers are queued on
 * one setup thread, so the calling thread does not wait for them, and each start runs only after
 * any earlier shutdown has finished. resume starts the pipeline if it is not running, pause stops
 * it only for the id given to the last resume, and teardown also releases the players and ends the
 * setup thread. Builder supplies every setting.
 */
package com.torterex.media.player;

import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.torterex.media.container.ltp.LtpDemux;
import com.torterex.media.container.ts.TsChunkDemux;
import com.torterex.media.demux.IDemux;
import com.torterex.media.demux.IDemuxFilter;
import com.torterex.media.player.contract.IDownloader;
import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IStreamer;
import com.torterex.media.player.contract.IVideoStatusListener;
import com.torterex.media.util.ByteBufferPool;

import java.security.InvalidParameterException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultiProgramStreamer implements IStreamer {

    private static final String TAG = MultiProgramStreamer.class.getSimpleName();

    private static final int DEFAULT_LTP_PAYLOAD_SIZE = 1316;
    /**
     * Datagram size used by Builder unless setMaxDatagramSize overrides it.
     */
    private static final int DEFAULT_LTP_DATAGRAM_SIZE = 1328;
    /**
     * A start submits at most four tasks (downloader, demux, filter, metadata), so each gets its
     * own thread. This matters because DemuxFilterTask loops until interrupted.
     */
    private static final int THREAD_COUNT = 4;

    /**
     * Bound of the queue handed to the LTP demux and drained by MetadataTask.
     */
    private static final int CAPACITY_METADATA_QUEUE = 3;

    private final boolean mUseLtp;
    private final int mMaxDatagramSize;
    private final IDownloader mDownloader;
    private final IDemuxFilter[] mDemuxFilters;
    private final ExoPlayerController[] mPlayers;
    private final IMetaDataConsumer mMetaDataConsumer;
    private final ByteBufferPool mDownloadBufferPool;
    /**
     * Kept per output index and not cleared on stop, so startPipeline can reapply the surfaces on
     * every start.
     */
    private final Surface[] mSurfaces;

    /**
     * Id of the last resume. A pause carrying any other id is ignored.
     */
    private String mOnlyListeningTo = "";

    /**
     * A fresh pool is made on each start. stopPipeline nulls this field while ShutdownTask
     * finishes the old pool.
     */
    private ExecutorService mWorkerExecutor;

    private boolean mIsPipelineReady;


    // Dual thread approach for startup & shutdown; ensures main thread is not blocked due to
    // tasks submitted to worker thread.
    private final ExecutorService mSetupExecutor = Executors.newSingleThreadExecutor();

    private MultiProgramStreamer(Builder builder) {
        mUseLtp = builder.mUseLtp;
        mMaxDatagramSize = builder.mMaxDatagramSize;
        mDownloader = builder.mDownloader;
        mMetaDataConsumer = builder.mMetaDataConsumer;
        mDownloadBufferPool = builder.mDownloadBufferPool;
        mDemuxFilters = builder.mDemuxFilters;
        mPlayers = builder.mPlayers;
        // The players array is the same object passed to the Builder, not a copy.
        mSurfaces = new Surface[mPlayers.length];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append(": hash/ltp/bufsize/bufthresh/slices/metadata/numouts,")
                .append(Integer.toHexString(this.hashCode()))
                .append(",")
                .append(mUseLtp)
                .append(",")
                .append((mMetaDataConsumer != null)? "true" : "false")
                .append(",")
                .append(mPlayers.length);

        return sb.toString();
    }

    @Override
    @MainThread
    public final void resume(String id) {
        // The id is stored even when the pipeline is already running, so a later pause must use
        // this id.
        mOnlyListeningTo = id;
        Log.d(TAG, "resume mOnlyListeningTo " + (mOnlyListeningTo == null ? null
                : mOnlyListeningTo.substring(0, Math.min(4, mOnlyListeningTo.length()))));
        if(!mIsPipelineReady) {
            startPipeline();
        }
    }

    @Override
    @MainThread
    public final void pause(String id) {
        Log.d(TAG, "pause guid/mOnlyListeningTo," + id + "," + mOnlyListeningTo );
        // TextUtils.equals treats two nulls as equal.
        if(TextUtils.equals(mOnlyListeningTo, id)){
            stopPipeline();
        }
    }

    @Override
    @MainThread
    public void teardown() {
        Log.d(TAG, "teardown");
        // Order matters: shutdown on the setup executor still runs the ShutdownTask just queued by
        // stopPipeline before its thread ends.
        stopPipeline();
        releasePlayers();
        mSetupExecutor.shutdown();
    }

    @Override
    public void setSurface(int renderIndex, Surface surface) {
        // An index at or beyond the player count is logged and ignored. The surface is stored even
        // when that player has been released.
        if(renderIndex >= mSurfaces.length) {
            Log.w(TAG, "setSurface: idx >= length,"  + renderIndex + "," + mSurfaces.length);
            return;
        }
        mSurfaces[renderIndex] = surface;
        ExoPlayerController player = mPlayers[renderIndex];
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @MainThread
    private void startPipeline() {
        Log.i(TAG, "startPipeline");
        if(mWorkerExecutor != null) {
            Log.w(TAG, "mWorkerExecutor expected to be null," + mWorkerExecutor);
        }
        mWorkerExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
        // The single setup thread runs tasks in submission order. So this SetupTask starts only
        // after any ShutdownTask from an earlier stop has awaited the old pool and reset the
        // buffers.
        mSetupExecutor.submit(new SetupTask(mWorkerExecutor, mUseLtp, mMaxDatagramSize, mDownloadBufferPool,
                mDownloader, mMetaDataConsumer, mDemuxFilters));

        if(mPlayers.length > 0) {
            // Stored surfaces are applied first; then each player is prepared (recreating its
            // ExoPlayer) and resumed.
            for(int idx = 0;idx<mPlayers.length;idx++) {
                Surface surface = mSurfaces[idx];
                if(surface != null) {
                    mPlayers[idx].setSurface(surface);
                }
            }

            for(int idx = 0;idx<mPlayers.length;idx++) {
                mPlayers[idx].prepare();
                mPlayers[idx].resume();
            }
        }
        mIsPipelineReady = true;
    }

    @MainThread
    private void stopPipeline() {
        Log.d(TAG, "stopPipeline: begin");
        if(mWorkerExecutor != null) {
            // The old pool is handed to a ShutdownTask and the field is cleared at once, so the
            // next start creates a new pool.
            mSetupExecutor.submit(new ShutdownTask(mWorkerExecutor, mDownloadBufferPool));
        }
        mWorkerExecutor = null;

        for(int idx = 0;idx<mPlayers.length;idx++)
        {
            if(mPlayers[idx] != null)
            {
                // Players are only paused here; the next start prepares them again.
                mPlayers[idx].pause();
            }
        }
        mIsPipelineReady = false;
    }

    @MainThread
    private void releasePlayers() {
        Log.d(TAG, "releasePlayers");
        for(int idx = 0;idx<mPlayers.length;idx++)
        {
            if(mPlayers[idx] != null)
            {
                mPlayers[idx].pause();
                mPlayers[idx].release();
                // Nulling the slot writes into the array shared with the Builder. Later pause and
                // release calls skip this slot.
                mPlayers[idx] = null;
            }
        }
    }

    /**
     * Interrupts the worker threads, which ends the DemuxFilterTask loop, and waits for the pool
     * with no time limit. It resets the buffer pool in the finally block, so the reset happens
     * even if the wait is interrupted.
     */
    private static class ShutdownTask implements Callable<Void>
    {
        private final ExecutorService mExecutorToShutdown;
        private final ByteBufferPool mBufferPool;

        private ShutdownTask(ExecutorService executorToShutDown, ByteBufferPool bufferPool)
        {
            mExecutorToShutdown = executorToShutDown;
            mBufferPool = bufferPool;
        }

        @Override
        public Void call() throws Exception {
            Log.d(TAG, "ShutdownTask start");
            mExecutorToShutdown.shutdownNow();
            try {
                mExecutorToShutdown.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {

            } finally {
                mBufferPool.reset();
            }
            return null;
        }
    }

    /**
     * Carries a copy of the streamer's settings onto the setup thread and submits the worker tasks
     * to the pool given to it.
     */
    private static class SetupTask implements Callable<Void> {

        private final boolean mUseLtp;
        private final int mMaxDatagramSize;
        private final IDownloader mDownloader;
        private final IDemuxFilter[] mDemuxFilters;
        private final IMetaDataConsumer mMetaDataConsumer;
        private final ExecutorService mWorkerExecutor;
        private final ByteBufferPool mBufferPool;


        private SetupTask(ExecutorService workerExecutor,
                          boolean useLtp, int maxDatagramSize,
                          ByteBufferPool bufferPool, IDownloader downloader,
                          IMetaDataConsumer metaDataConsumer, IDemuxFilter[] demuxFilters) {
            mWorkerExecutor = workerExecutor;
            mUseLtp = useLtp;
            mMaxDatagramSize = maxDatagramSize;
            mBufferPool = bufferPool;
            mDownloader = downloader;
            mMetaDataConsumer = metaDataConsumer;
            mDemuxFilters = demuxFilters;
        }

        @Override
        public Void call() throws Exception {
            Log.d(TAG, "SetupTask start");

            // The downloader is always started. The demux, filter and metadata tasks are started
            // only when at least one filter exists.
            mWorkerExecutor.submit(new DownloaderTask(mDownloader, mBufferPool));
            if(mDemuxFilters.length>0)
            {
                // The queue exists only when a consumer is set; otherwise null is passed to the
                // demux.
                BlockingQueue<byte[]> metadataQueue = (mMetaDataConsumer == null) ? null :
                        new ArrayBlockingQueue<>(CAPACITY_METADATA_QUEUE);

                IDemux demux = createDemux(mDemuxFilters, metadataQueue);
                mWorkerExecutor.submit(new DemuxTask(demux, mBufferPool));
                mWorkerExecutor.submit(new DemuxFilterTask(mDemuxFilters));
                if (mMetaDataConsumer != null) {
                    mWorkerExecutor.submit(new MetadataTask(metadataQueue, mMetaDataConsumer));
                }
            }
            return null;
        }

        private IDemux createDemux(IDemuxFilter[] filter, BlockingQueue<byte[]> metaDataQueue)
        {
            // The LTP demux receives the datagram size, the filters and the metadata queue. The TS
            // chunk demux receives only the filters.
            return mUseLtp ?
                    new LtpDemux(mMaxDatagramSize, filter, metaDataQueue) :
                    new TsChunkDemux(filter);
        }
    }

    /**
     * Defaults are LTP on, the EMPTY downloader, the default datagram size, no filters, no
     * players, and a null consumer and buffer pool.
     */
    public static class Builder {
        private boolean mUseLtp = true;
        private IDownloader mDownloader = IDownloader.EMPTY;

        private int mMaxDatagramSize = DEFAULT_LTP_DATAGRAM_SIZE;

        private IDemuxFilter[] mDemuxFilters = new IDemuxFilter[]{};
        private IMetaDataConsumer mMetaDataConsumer;

        private ByteBufferPool mDownloadBufferPool;

        private ExoPlayerController[] mPlayers = {};

        public Builder setUseLtp(boolean useLtp) {
            mUseLtp = useLtp;
            return this;
        }

        public Builder setDownloader(IDownloader downloader) {
            mDownloader = downloader;
            return this;
        }

        public Builder setMaxDatagramSize(int maxDatagramSize) {
            mMaxDatagramSize = maxDatagramSize;
            return this;
        }

        public Builder setMetaDataConsumer(IMetaDataConsumer metaDataConsumer) {
            mMetaDataConsumer = metaDataConsumer;
            return this;
        }

        public Builder setDownloadBuffers(ByteBufferPool downloadBuffers) {
            mDownloadBufferPool = downloadBuffers;
            return this;
        }

        public Builder setDemuxFilters(IDemuxFilter[] filters) {
            mDemuxFilters = filters;
            return this;
        }

        public Builder setPlayers(ExoPlayerController[] players)
        {
            mPlayers = players;
            return this;
        }

        /**
         * The listeners are ignored; the builder is returned unchanged.
         */
        @Deprecated
        public Builder setVideoStatusListeners(IVideoStatusListener[] listeners)
        {
            return this;
        }

        public MultiProgramStreamer build() throws InvalidParameterException   {
            // The streamer uses the Builder's arrays directly rather than copies.
            return new MultiProgramStreamer(this);
        }
    }
}
