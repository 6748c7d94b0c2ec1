/*
 * Launches the app through SplashActivity and checks that the main screen starts
 * LCBluetoothService while in the foreground and stops it once stopped.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telnonex.lumecubesdk.LCBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainScreenAndServiceRunsOnlyInForeground() {
        // SplashActivity finishes in onCreate, so a launcher destroys it without starting it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertTrue(splash.get().isFinishing());
        // The next activity is read before destroy, while the splash's shadow still holds it.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.destroy();
        assertEquals(TelnoNexMainActivity.class.getName(), next.getComponent().getClassName());

        // setup takes the main screen through create, start and resume with the intent the splash
        // sent.
        ActivityController<TelnoNexMainActivity> main = Robolectric.buildActivity(TelnoNexMainActivity.class, next).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The main screen also starts RegistrationService; the lights' service is among the started.
        Intent started = app.getNextStartedService();
        // Drains started services until LCBluetoothService turns up; if it never does, started
        // ends as null and the next assertion fails.
        while (started != null && !LCBluetoothService.class.getName().equals(started.getComponent().getClassName())) {
            started = app.getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(LCBluetoothService.class.getName(), started.getComponent().getClassName());

        main.pause().stop();
        // One second of looper time lets any delayed work after stop run before reading the
        // stopped services.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The first stopped service must be the lights' service.
        Intent stopped = app.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(LCBluetoothService.class.getName(), stopped.getComponent().getClassName());
    }
}
