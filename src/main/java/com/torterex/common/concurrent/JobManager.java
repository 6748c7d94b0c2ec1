package com.torterex.common.concurrent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Runs jobs on an executor and keeps the ones not yet finished, so they can be cancelled by id.
 */
public class JobManager<T extends JobBase>
{

    private final ExecutorService mExecutor;
    private final Map<Long, T> mJobs = new LinkedHashMap<>();

    public JobManager(ExecutorService executor)
    {
        mExecutor = executor;
    }

    public void enqueueJob(final T job)
    {
        synchronized (mJobs)
        {
            mJobs.put(job.id(), job);
        }
        job.setFuture(mExecutor.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try
                {
                    return job.call();
                }
                finally
                {
                    synchronized (mJobs)
                    {
                        if (mJobs.get(job.id()) == job)
                        {
                            mJobs.remove(job.id());
                        }
                    }
                }
            }
        }));
    }

    /**
     * Cancels the job with the id; returns it, or null when no such job is pending.
     */
    public T cancelJob(long id)
    {
        T job;
        synchronized (mJobs)
        {
            job = mJobs.remove(id);
        }
        if (job != null)
        {
            job.cancel();
        }
        return job;
    }

    public void cancelAll()
    {
        ArrayList<T> jobs;
        synchronized (mJobs)
        {
            jobs = new ArrayList<>(mJobs.values());
            mJobs.clear();
        }
        for (T job : jobs)
        {
            job.cancel();
        }
    }
}
