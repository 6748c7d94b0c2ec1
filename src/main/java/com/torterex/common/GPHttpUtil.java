/*
 * Builds a User-Agent string from the app's package, version name and device build, and classifies
 * HTTP status codes.
 */
package com.torterex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * HTTP helpers.
 */
public final class GPHttpUtil
{

    private GPHttpUtil()
    {
    }

    /**
     * "package/versionName (Linux; Android release; model)".
     */
    public static String getHeaderUserAgent(Context context)
    {
        String version = "unknown";
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A failed lookup leaves version as "unknown", so a header string is still returned.
            Log.w("GPHttpUtil", "getHeaderUserAgent: " + e.getMessage());
        }
        return context.getPackageName() + "/" + version
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * True for any 2xx status.
     */
    public static boolean isSuccess(int responseCode)
    {
        // Integer division keeps the hundreds digit: 204 / 100 is 2, while 404 / 100 is 4.
        return responseCode / 100 == 2;
    }
}
