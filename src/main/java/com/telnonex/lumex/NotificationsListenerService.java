/*
 * Turns each incoming GCM message into an LCNotification and rebroadcasts it inside the app
 * through LocalBroadcastManager. The broadcast's action and extra key are both
 * "push_notification". Title and body come from a nested "notification" bundle when present, and
 * each falls back to fixed text when missing. The url comes from the top-level data with its own
 * default.
 */
package com.telnonex.lumex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class NotificationsListenerService extends GcmListenerService {

    private static final String TAG = NotificationsListenerService.class.getSimpleName();
    private static final String PUSH_NOTIFICATION = "push_notification";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Bundle notification;

        String title = "Lume-X Notification";
        String body = "Incoming push notification";
        String url = data.getString("url", "https://www.telnonex.com/");

        if ((notification = data.getBundle("notification")) != null) {
            title = notification.getString("title", "Lume-X Notification");
            body = notification.getString("body", "Incoming push notification");
        }

        LCNotification lcNotification = new LCNotification(title, body, url);

        // Receivers register for this action and read the notification back under the same key.
        Intent intent = new Intent(PUSH_NOTIFICATION);
        intent.putExtra(PUSH_NOTIFICATION, lcNotification);

        // Send broadcast to listeners within this app
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
