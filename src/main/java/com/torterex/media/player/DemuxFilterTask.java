/*
 * Runs as a worker that calls processSample on each demux filter in array order, pass after pass,
 * until its thread is interrupted.
 */
package com.torterex.media.player;

import android.util.Log;

import com.torterex.media.demux.IDemuxFilter;

import java.util.concurrent.Callable;

class DemuxFilterTask implements Callable<Void>
{
    private static final String TAG = DemuxFilterTask.class.getSimpleName();

    private final IDemuxFilter[] mFilters;

    DemuxFilterTask(IDemuxFilter[] filters)
    {
        mFilters = filters;
    }

    @Override
    public Void call() throws Exception
    {
        Log.d(TAG, "DemuxFilterTask start");
        // The interrupt flag is checked only before each full pass over the filters.
        while(!Thread.currentThread().isInterrupted())
        {
            for(int i = 0;i<mFilters.length;i++)
            {
                mFilters[i].processSample();
            }
        }
        return null;
    }
}
