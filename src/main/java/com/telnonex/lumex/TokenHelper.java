/*
 * Uploads the device token to a web service at most once, through a process-wide singleton that
 * holds the application context. sendDeviceTokenToServer returns early if an upload is in
 * progress, if one has already succeeded, or if email, name or token is missing from
 * LCGlobalPreferences. Otherwise it runs a network check, and only on a connected result starts
 * the upload task, whose success is persisted so later calls stop early.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.util.Log;

public class TokenHelper {

    private static final String TAG = TokenHelper.class.getSimpleName();

    private static Context sContext;
    private static TokenHelper sTokenHelper;
    private boolean mCurrentlyUploadingToken;

    private TokenHelper(Context context) {
        sContext = context;
    }

    public static synchronized TokenHelper getInstance(Context context) {
        if (sTokenHelper == null) {
            // The application context is stored in the static field, so the singleton does not
            // keep the caller's context alive.
            sTokenHelper = new TokenHelper(context.getApplicationContext());
        }
        return sTokenHelper;
    }

    public void sendDeviceTokenToServer() {
        if (mCurrentlyUploadingToken) {
            return;
        }
        // Once a successful upload has been saved as true, every later call ends here.
        if (LCGlobalPreferences.getDeviceTokenUploadState(sContext)) {
            return;
        }
        final String email = LCGlobalPreferences.getUserEmailAddress(sContext);
        final String name = LCGlobalPreferences.getUserName(sContext);
        final String token = LCGlobalPreferences.getDeviceToken(sContext);
        // If any of the three values is missing, nothing is sent, and a later call can try again
        // once they exist.
        if (email == null || name == null || token == null) {
            return;
        }
        NetworkCheckAsyncTask networkCheckTask = new NetworkCheckAsyncTask();
        networkCheckTask.setNetworkListener(new NetworkCheckAsyncTask.NetworkListener() {
            @Override
            public void connectionStatus(Boolean connected) {
                if (connected) {
                    sendTokenViaWebServiceWithEmailAndName(token, email, name);
                }
            }
        });
        networkCheckTask.execute("network-check.example");
    }

    private void sendTokenViaWebServiceWithEmailAndName(String token, String email, String name) {
        Log.i(TAG, "Email: " + email + " Username: " + name);
        // The flag is set before the task starts, so repeated calls return at the first check
        // until the listener clears it.
        mCurrentlyUploadingToken = true;
        LCWebServiceTokenAsyncTask tokenServiceAsyncTask = new LCWebServiceTokenAsyncTask();
        tokenServiceAsyncTask.setLcRegistrationListener(new LCWebServiceTokenAsyncTask.LCRegistrationListener() {
            @Override
            public void registrationCompleted(Boolean isDone) {
                if (isDone) {
                    Log.i(TAG, "Token uploaded successfully");
                    LCGlobalPreferences.saveDeviceTokenUploadState(sContext, true);
                }
                // The flag is cleared on success and on failure, so after a failed upload the
                // saved state stays false and the next call retries.
                mCurrentlyUploadingToken = false;
            }
        });
        tokenServiceAsyncTask.execute(token, email, name);
    }
}
