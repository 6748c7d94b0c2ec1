/*
 * Launch screen that starts TelnoNexMainActivity and finishes at once, so it does not stay on the
 * back stack.
 */
package com.telnonex.lumex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start TelnoNexMainActivity
        Intent telnoNexMainIntent = new Intent(this, TelnoNexMainActivity.class);
        startActivity(telnoNexMainIntent);

        // End Activity
        finish();
    }
}
