/*
 * Stand-in for the push messaging system's side on the device: not the real service. It does what
 * that system does when a message or a token refresh arrives: finds the app's service declared in
 * the manifest for the action and starts it with the message's data.
 */
package com.telnonex.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

public class StandInPush {

    /**
     * Delivers one message from the sender; data holds its keys as the app reads them.
     */
    public static void deliverMessage(Context context, String from, Bundle data) {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtras(data);
        start(context, intent.putExtra(GcmListenerService.EXTRA_FROM, from));
    }

    /**
     * Tells the app its token must be fetched again.
     */
    public static void refreshToken(Context context) {
        start(context, new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH));
    }

    private static void start(Context context, Intent intent) {
        if (context.startService(intent.setPackage(context.getPackageName())) == null) {
            throw new IllegalStateException("The manifest declares no service for " + intent.getAction());
        }
    }
}
