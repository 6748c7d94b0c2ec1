/*
 * Checks how push messages and the device token reach the app. A message delivered through
 * StandInPush must appear on the main screen as a dialog whose positive button opens the message's
 * url. RegistrationService must keep a token locally and upload it to StandInWebService only once
 * an email and a name are saved, only once, and again after the token rotates. RegistrationTest's
 * static helpers are reused to start the main screen, find dialogs and run the looper while other
 * threads work. A web service is started before each test and stopped after it.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.telnonex.stubs.StandInPush;
import com.telnonex.stubs.StandInWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInWebService mWebService;

    @Before
    public void startWebService() throws Exception {
        mWebService = StandInWebService.start(0);
    }

    @After
    public void stopWebService() {
        mWebService.stop();
    }

    @Test
    public void pushedMessageShowsOnMainScreenAndOpensItsLink() {
        RegistrationTest.startMainScreen(mApp);
        Bundle notification = new Bundle();
        notification.putString("title", "New firmware");
        notification.putString("body", "Update your lights today");
        Bundle data = new Bundle();
        // Title and body sit in a nested notification bundle, while the url is at the top level of
        // the data.
        data.putBundle("notification", notification);
        data.putString("url", "https://lights.example/firmware");
        StandInPush.deliverMessage(mApp, "/topics/lume_cube", data);

        AlertDialog shown = RegistrationTest.waitForDialog("New firmware");
        assertEquals("Update your lights today", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Zero duration runs only what is already due, enough for the button's click to start the
        // viewing intent.
        RegistrationTest.idle(Duration.ZERO);
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://lights.example/firmware", open.getDataString());
    }

    @Test
    public void tokenIsUploadedOnceEmailAndNameAreKnownOnlyOnceAndAgainWhenRotated() {
        mApp.startService(new Intent(mApp, RegistrationService.class));
        // On the first run no email or name is saved, so the token is stored locally but nothing
        // may be uploaded.
        RegistrationTest.waitUntil(PushMessageTest::registrationServiceDone);
        String token = LCGlobalPreferences.getDeviceToken(mApp);
        assertNotNull(token);
        assertTrue(mWebService.getTokens().isEmpty());

        LCGlobalPreferences.saveUserEmailAddress(mApp, "ann@example.com");
        LCGlobalPreferences.saveUserName(mApp, "Ann");
        mApp.startService(new Intent(mApp, RegistrationService.class));
        // The upload-state flag becoming true marks the point where the web service must hold the
        // token and email.
        RegistrationTest.waitUntil(() -> LCGlobalPreferences.getDeviceTokenUploadState(mApp));
        Map<String, String> stored = mWebService.getTokens().get(0);
        assertEquals(token, stored.get("token"));
        assertEquals("ann@example.com", stored.get("email"));

        // On a run after the token is already uploaded, the test waits for the service to finish
        // plus a second of looper time, and still expects only one upload.
        mApp.startService(new Intent(mApp, RegistrationService.class));
        RegistrationTest.waitUntil(PushMessageTest::registrationServiceDone);
        RegistrationTest.idle(Duration.ofSeconds(1));
        assertEquals(1, mWebService.getTokens().size());

        // After rotation the second upload must carry a new token, and the same token must now be
        // the one stored locally.
        StandInPush.refreshToken(mApp);
        RegistrationTest.waitUntil(() -> mWebService.getTokens().size() == 2);
        assertNotEquals(token, mWebService.getTokens().get(1).get("token"));
        assertEquals(LCGlobalPreferences.getDeviceToken(mApp), mWebService.getTokens().get(1).get("token"));
    }

    /** The service's worker thread ends once it has handled every intent and stopped itself. */
    private static boolean registrationServiceDone() {
        // IntentService names its worker thread "IntentService[" plus the name it was given, so no
        // live thread of that name means every queued intent has been handled.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[RegistrationService]"));
    }
}
