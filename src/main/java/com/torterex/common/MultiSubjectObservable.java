package com.torterex.common;

import com.torterex.common.contract.ICompletable;

import java.util.HashSet;
import java.util.Set;

/**
 * Gate over named tasks: registered observers are told once the last outstanding task
 * completes. Completing a task that is not outstanding changes nothing and fires nothing.
 */
public class MultiSubjectObservable extends SafeStateObservable<ICompletable>
{

    public static final String TAG = MultiSubjectObservable.class.getSimpleName();

    private final Set<String> mOutstanding = new HashSet<>();
    private final boolean mDebugLog;

    public MultiSubjectObservable(boolean debugLog)
    {
        mDebugLog = debugLog;
    }

    public void register(ICompletable completable)
    {
        registerObserver(completable);
    }

    public void unregister(ICompletable completable)
    {
        unregisterObserver(completable);
    }

    /**
     * Marks a task outstanding; the gate stays closed until it completes.
     */
    public void registerTask(String subject)
    {
        synchronized (mOutstanding)
        {
            mOutstanding.add(subject);
        }
        if (mDebugLog)
        {
            Log.d(TAG, "registerTask: " + subject);
        }
    }

    public void taskCompleted(String subject)
    {
        synchronized (mOutstanding)
        {
            if (!mOutstanding.remove(subject))
            {
                return;
            }
            if (mDebugLog)
            {
                Log.d(TAG, "taskCompleted: " + subject + ", outstanding=" + mOutstanding);
            }
            if (!mOutstanding.isEmpty())
            {
                return;
            }
        }
        for (ICompletable completable : getObservers())
        {
            completable.onComplete();
        }
    }
}
