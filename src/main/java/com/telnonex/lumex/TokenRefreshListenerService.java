/*
 * Reacts to instance ID token refreshes from Google Play services by starting RegistrationService
 * with a plain intent that carries no extras.
 */
package com.telnonex.lumex;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenRefreshListenerService extends InstanceIDListenerService {

    private static final String TAG = TokenRefreshListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Start RegistrationService to handle the refreshed token.
        Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
    }
}
