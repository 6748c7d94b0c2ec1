package com.torterex.media.player;

import com.torterex.common.Log;
import com.torterex.media.player.contract.IDownloader;
import com.torterex.media.util.ByteBufferPool;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Fills empty segments from the downloader and queues them, flipped for reading, as filled until
 * the thread is interrupted; the downloader is started here and stopped on the way out.
 */
class DownloaderTask implements Callable<Void> {

    private static final String TAG = DownloaderTask.class.getSimpleName();

    private final IDownloader mDownloader;
    private final ByteBufferPool mBufferPool;

    DownloaderTask(IDownloader downloader, ByteBufferPool bufferPool) {
        mDownloader = downloader;
        mBufferPool = bufferPool;
    }

    @Override
    public Void call() throws Exception {
        Log.d(TAG, "DownloaderTask start");
        mDownloader.start();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Segment segment = mBufferPool.takeEmpty();
                try {
                    mDownloader.fill(segment);
                } catch (IOException e) {
                    // the source is gone (e.g. the socket could not be opened): stop downloading
                    Log.w(TAG, "fill", e);
                    mBufferPool.putEmpty(segment);
                    break;
                }
                if (segment.size() > 0) {
                    segment.buffer().flip();
                    if (!mBufferPool.putFilled(segment)) {
                        mBufferPool.putEmpty(segment);
                    }
                } else {
                    mBufferPool.putEmpty(segment);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mDownloader.stop();
            Log.d(TAG, "DownloaderTask end");
        }
        return null;
    }
}
