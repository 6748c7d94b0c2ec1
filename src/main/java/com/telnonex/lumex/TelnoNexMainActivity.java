package com.telnonex.lumex;

import android.os.Bundle;
import android.util.Log;

/**
 * The main screen, opened by SplashActivity.
 */
public class TelnoNexMainActivity extends LCBaseAppCompatActivity {

    private static final String TAG = TelnoNexMainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnonex_main_activity);
        Log.i(TAG, "Main screen created");
    }
}
