package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the password a HERO4 gave at Wi-Fi pairing, per camera SSID, for later logins.
 */
public class Hero4PasswordProvider {

    private static final String PREFS_NAME = "hero4_passwords";

    private final SharedPreferences mPreferences;

    public Hero4PasswordProvider(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putPassword(String ssid, String password) {
        mPreferences.edit().putString(ssid, password).apply();
    }
}
