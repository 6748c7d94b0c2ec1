package com.telnonex.lumex;

import android.support.v7.app.AppCompatActivity;

/**
 * Common superclass of the app's AppCompat screens.
 */
public abstract class LCBaseAppCompatActivity extends AppCompatActivity {
}
