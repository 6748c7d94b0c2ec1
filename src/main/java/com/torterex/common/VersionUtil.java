/*
 * Reports whether the running device's API level, from Build.VERSION.SDK_INT, is Lollipop or
 * higher.
 */
package com.torterex.common;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class VersionUtil
{

    private VersionUtil()
    {
    }

    public static boolean hasLollipop()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
