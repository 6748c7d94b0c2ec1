/*
 * Stand-in for Google Play services' GcmPubSub (topic subscription): not the real library. It
 * checks the call as the service would (a token, a "/topics/" name) and keeps each token's
 * topics in the app's own preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String PREFERENCES = "com.google.android.gms.gcm.stand-in";

    private final SharedPreferences mPreferences;

    private GcmPubSub(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token");
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9_.~%-]+")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(mPreferences.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        mPreferences.edit().putStringSet(registrationToken, topics).commit();
    }
}
