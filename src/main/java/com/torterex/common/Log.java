/*
 * Static wrappers that pass each tag, message and optional Throwable unchanged to the
 * android.util.Log method of the same level and return its result, so SDK code logs through one
 * class. The private constructor keeps the class from being instantiated.
 */
package com.torterex.common;

/**
 * SDK logging front; forwards every call to android.util.Log.
 */
public final class Log
{

    private Log()
    {
    }

    public static int v(String tag, String msg)
    {
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg)
    {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg)
    {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr)
    {
        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg)
    {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        return android.util.Log.e(tag, msg, tr);
    }
}
