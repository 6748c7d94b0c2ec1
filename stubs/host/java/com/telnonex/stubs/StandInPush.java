/*
 * Stand-in for the push messaging system's side on the device: not the real service. It does what
 * that system does when a message arrives or it rotates the app's token: finds the app's service
 * declared in the manifest for the action and starts it with the message's data.
 */
package com.telnonex.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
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
     * Rotates the app's token (the one InstanceID keeps is dropped, so the next fetch makes a new
     * one) and tells the app its token must be fetched again.
     */
    public static void refreshToken(Context context) {
        context.getSharedPreferences(InstanceID.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        start(context, new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH));
    }

    private static void start(Context context, Intent intent) {
        if (context.startService(intent.setPackage(context.getPackageName())) == null) {
            throw new IllegalStateException("The manifest declares no service for " + intent.getAction());
        }
    }
}
