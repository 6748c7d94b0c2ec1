/*
 * Takes metadata blocks from a blocking queue on its own thread and hands each one, in arrival
 * order, to the consumer until interrupted.
 */
package com.torterex.media.player;

import com.torterex.media.player.contract.IMetaDataConsumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * Passes each metadata block from the demux to the consumer until the thread is interrupted.
 */
class MetadataTask implements Callable<Void> {

    private final BlockingQueue<byte[]> mQueue;
    private final IMetaDataConsumer mConsumer;

    MetadataTask(BlockingQueue<byte[]> queue, IMetaDataConsumer consumer) {
        mQueue = queue;
        mConsumer = consumer;
    }

    @Override
    public Void call() throws Exception {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // take waits while the queue is empty, so an interrupt during that wait usually
                // ends the loop.
                mConsumer.handleMetaData(mQueue.take());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the thrown exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
