/*
 * Obtains a push token for the app's sender id on the IntentService worker thread, stores it,
 * subscribes it to each topic and asks TokenHelper to send it to the server. When the token
 * differs from the stored one, or none is stored, the new token is saved and its upload state is
 * reset to false. An IOException from getting the token or from subscribing skips the remaining
 * steps and only prints a stack trace.
 */
package com.telnonex.lumex;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationService extends IntentService {

    private static final String TAG = RegistrationService.class.getSimpleName();
    private static final String[] TOPICS = {"lume_cube"};
    public RegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            // getToken is a blocking network call, which is allowed here because onHandleIntent
            // runs off the main thread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "PUSH Token: " + token);

            String oldToken = LCGlobalPreferences.getDeviceToken(this);
            // Example: with no stored token, or a different one, the token is saved and marked not
            // uploaded. When the token is unchanged, the upload state is left as it was.
            if (oldToken == null || !oldToken.equals(token)){
                LCGlobalPreferences.saveDeviceToken(this, token);
                LCGlobalPreferences.saveDeviceTokenUploadState(this, false);
            }

            // Subscribe to Topic Notifications
            subscribeToTopics(token);

            // Send Device Token to Server
            TokenHelper.getInstance(this).sendDeviceTokenToServer();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS){
            // Each topic name gets the "/topics/" prefix, so "lume_cube" becomes
            // "/topics/lume_cube".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
