package com.torterex.common;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Small shared contracts and helpers.
 */
public final class GPCommon
{

    private static final String TAG = GPCommon.class.getSimpleName();

    private GPCommon()
    {
    }

    public interface IPrintDelegate<T>
    {
        String print(T t);
    }

    public interface Filter<T>
    {
        boolean shouldInclude(T t);
    }

    /**
     * Items the filter accepts, in their order; a null collection gives an empty list.
     */
    public static <T> ArrayList<T> select(Collection<T> items, Filter<T> filter)
    {
        ArrayList<T> result = new ArrayList<>();
        if (items != null)
        {
            for (T item : items)
            {
                if (filter.shouldInclude(item))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Unregisters a receiver, ignoring one that is null or not registered.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver)
    {
        if (context == null || receiver == null)
        {
            return;
        }
        try
        {
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "safeUnregisterReceiver: not registered: " + receiver);
        }
    }
}
