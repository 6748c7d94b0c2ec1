/*
 * Wraps local-broadcast unregistration so callers can pass a null context or receiver without
 * checking first; the class has only static members and cannot be instantiated.
 */
package com.torterex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Local broadcast helpers.
 */
public final class GPBroadcastUtils
{

    private GPBroadcastUtils()
    {
    }

    /**
     * Unregisters a local receiver; null arguments are ignored.
     */
    public static void safeUnregisterLocalBroadcastReceiver(Context context, BroadcastReceiver receiver)
    {
        if (context == null || receiver == null)
        {
            return;
        }
        // The receiver is removed from the LocalBroadcastManager instance obtained for this
        // context.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
