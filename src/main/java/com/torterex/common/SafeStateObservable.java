package com.torterex.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Observer list that tolerates registering twice and unregistering an unknown observer; readers
 * get a copy, so observers may (un)register while being notified.
 */
public class SafeStateObservable<T>
{

    /**
     * Guarded by itself.
     */
    protected final ArrayList<T> mObservers = new ArrayList<>();

    public void registerObserver(T observer)
    {
        if (observer == null)
        {
            return;
        }
        synchronized (mObservers)
        {
            if (!mObservers.contains(observer))
            {
                mObservers.add(observer);
            }
        }
    }

    public void unregisterObserver(T observer)
    {
        synchronized (mObservers)
        {
            mObservers.remove(observer);
        }
    }

    public void unregisterAll()
    {
        synchronized (mObservers)
        {
            mObservers.clear();
        }
    }

    public List<T> getObservers()
    {
        synchronized (mObservers)
        {
            return new ArrayList<>(mObservers);
        }
    }
}
