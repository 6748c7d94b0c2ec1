/*
 * Follows the registration form that the main screen shows for a newly discovered light, using
 * StandInLights and StandInWebService. A valid form is posted to the web service, after which the
 * light is connected. A bad email keeps OK disabled, a serial the service refuses ends in a
 * failure dialog, cancelling moves on to the next light, and with no network a different dialog
 * takes the form's place. The static helpers startMainScreen, waitForDialog, waitUntil and idle
 * are shared with PushMessageTest. Waiting is done by polling: the main looper's clock advances in
 * 100 ms steps while real time passes, so both looper tasks and other threads make progress.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCBluetoothServiceTest;
import com.telnonex.stubs.StandInLights;
import com.telnonex.stubs.StandInWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInWebService mWebService;
    private LCBluetoothService mBluetoothService;

    @Before
    public void startStandIns() throws Exception {
        mWebService = StandInWebService.start(0);
        // No light is given a database row here, so the first discovered light gets the
        // registration form.
        StandInLights.install(mApp);
    }

    @After
    public void stopWebService() {
        mWebService.stop();
    }

    @Test
    public void newLightIsRegisteredWithTheServiceAndConnected() {
        mBluetoothService = startMainScreen(mApp);
        AlertDialog form = waitForDialog("Congratulations! TelnoNex01 discovered");
        // A null serial leaves the serial field as the form filled it in.
        fill(form, null, "ann@example.com", "Ann");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForDialog("Registration Successful");
        // The toast confirms the app moves on to connecting once the success dialog shows.
        assertEquals(mApp.getString(R.string.registration_connecting), ShadowToast.getTextOfLatestToast());
        Map<String, String> stored = mWebService.getRegistrations().get(0);
        assertEquals("TelnoNex01", stored.get("serial"));
        assertEquals("ann@example.com", stored.get("email"));
        assertEquals("Ann", stored.get("name"));
        assertEquals("1", stored.get("consent"));
        // The connection follows registration asynchronously, so the test waits for it.
        waitUntil(() -> !mBluetoothService.getConnectedPeripherals().isEmpty());
        assertEquals("TelnoNex01", mBluetoothService.getConnectedPeripherals().get(0).getBluetoothDeviceName());
    }

    @Test
    public void formLeftWithTheBackKeyGoesOnToTheNextLight() {
        startMainScreen(mApp);
        // Cancelling, as the back key does, must bring up the next light's form instead of ending
        // registration.
        waitForDialog("Congratulations! TelnoNex01 discovered").cancel();
        waitForDialog("Congratulations! TelnoNexV201 discovered");
    }

    @Test
    public void badEmailKeepsOkDisabledAndNothingIsSent() {
        startMainScreen(mApp);
        AlertDialog form = waitForDialog("Congratulations! TelnoNex01 discovered");
        Button ok = form.getButton(AlertDialog.BUTTON_POSITIVE);
        // Three invalid shapes: no at sign, nothing after it, and a space with no at sign; each
        // must leave OK disabled as soon as the fields change.
        for (String bad : new String[] {"ann", "ann@", "ann example.com"}) {
            fill(form, null, bad, "Ann");
            assertFalse(bad, ok.isEnabled());
        }
        // A second of looper time shows that nothing gets sent later either.
        idle(Duration.ofSeconds(1));
        assertTrue(mWebService.getRegistrations().isEmpty());
        fill(form, null, "ann@example.com", "Ann");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void refusedRegistrationShowsFailureDialog() {
        startMainScreen(mApp);
        AlertDialog form = waitForDialog("Congratulations! TelnoNex01 discovered");
        // The serial field is overwritten with text the web service refuses, so nothing may be
        // stored.
        fill(form, "not a serial!", "ann@example.com", "Ann");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForDialog("Registration Failed");
        assertTrue(mWebService.getRegistrations().isEmpty());
    }

    @Test
    public void withoutNetworkTheNetworkDialogShowsInsteadOfTheForm() {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing both network types leaves the app with no connection before the main screen
        // starts.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        startMainScreen(mApp);

        waitForDialog("Congratulations on your new light!");
        // None of the shown dialogs may be a discovery form.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).contains("discovered"));
        }
    }

    private static void fill(AlertDialog form, String serial, String email, String name) {
        // The form's view is a LinearLayout whose first three children are the serial, email and
        // name fields, in that order.
        LinearLayout fields = (LinearLayout) shadowOf(form).getView();
        if (serial != null) {
            ((EditText) fields.getChildAt(0)).setText(serial);
        }
        ((EditText) fields.getChildAt(1)).setText(email);
        ((EditText) fields.getChildAt(2)).setText(name);
    }

    /**
     * Opens the main screen as the launcher would, with its Bluetooth service bound and location
     * allowed, so that it scans for lights; returns the bound service.
     */
    static LCBluetoothService startMainScreen(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(TelnoNexMainActivity.class).setup();
        AtomicReference<LCBluetoothService> service = new AtomicReference<>();
        // The service is bound only after the activity is set up, and the bound instance is
        // returned to the caller.
        LCBluetoothServiceTest.bind(app, service);
        return service.get();
    }

    static AlertDialog waitForDialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        // Only a showing AlertDialog whose title matches exactly counts; the one-element array
        // carries the match out of the lambda.
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the main looper (and its clock) while background tasks and the stand-in server work,
     * until the condition holds or thirty seconds have passed.
     */
    static void waitUntil(BooleanSupplier condition) {
        // The 30-second limit uses the wall clock, because each pass moves the looper's clock by
        // 100 ms whether or not anything happens.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short real sleep gives background threads and the web service time to run
                // between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
        fail("Condition not reached in time");
    }

    static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs the tasks due by then;
        // Duration.ZERO runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

}
