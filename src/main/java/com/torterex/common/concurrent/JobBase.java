/*
 * Job that runs as a Callable<Void> and is controlled through a Future attached by setFuture.
 * cancel and get act on that Future only once it is set; before then they just log, though cancel
 * still raises the flag.
 */
package com.torterex.common.concurrent;

import com.torterex.common.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for a task
 */
@Deprecated
public abstract class JobBase implements Callable<Void>
{
    private static final String TAG = JobBase.class.getSimpleName();

    private final long mId ;
    /**
     * Volatile so a cancel from another thread is seen by the thread running the job.
     */
    protected volatile boolean mCancelRequested;
    protected Future<Void> mTask;

    protected JobBase(long nodeId)
    {
        mId = nodeId;
    }

    public long id () { return mId; }

    public void cancel()
    {
        mCancelRequested = true;

        if (mTask == null)
        {
            Log.i(TAG, "null task, nothing to cancel");
        }
        else
        {
            // Passing true interrupts the job's thread if it has already started.
            mTask.cancel(true);
        }
    }

    public void get(long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException
    {
        if (mTask == null)
        {
            Log.i(TAG, "null task, nothing to get");
        }
        else
        {
            // The result is discarded; this only waits, rethrowing the job's failure or timing
            // out.
            mTask.get(timeout, timeUnit);
        }
    }

    void setFuture(Future<Void> task) { mTask = task; }
}
