/*
 * Robolectric tests that drive the main activity through its buttons, menu items and touch events,
 * then check the registered lights, saved preferences, the media folder and the focus overlay.
 * Setup registers each light name, grants permissions and enables GPS. It installs StandInLights
 * and StandInPhoneCamera before building the activity, then idles the main looper until every
 * light reports connected. Assertions read light state through mLights and count FileManager media
 * paths before and after an action. Scheduled work only runs when idle advances the main looper
 * clock, so waits are written as idle calls rather than sleeps.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.stubs.StandInLights;
import com.telnonex.stubs.StandInPhoneCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TelnoNexMainActivityTest {

    private Application mApp;
    /**
     * Handle returned by install; tests read each light's mode, brightness and timing from it by
     * name.
     */
    private StandInLights mLights;
    /**
     * Kept so teardown and the pause/resume test can move the activity through its lifecycle.
     */
    private ActivityController<TelnoNexMainActivity> mController;
    private TelnoNexMainActivity mActivity;

    @Before
    public void openMainScreenWithRegisteredLightsAndCamera() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        for (String name : StandInLights.LIGHT_NAMES) {
            // Runs before the activity is built, so a database row exists for every light name by
            // the time the activity is created.
            LCDatabaseManager.getInstance(mApp).getOrCreateLumeLightForIdentifier(name);
        }
        // Granted before the activity is built, so its start sees these permissions as already
        // held.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLights = StandInLights.install(mApp);
        StandInPhoneCamera.install(mApp);

        // setup() takes the activity through create, start, resume and visible in one call.
        mController = Robolectric.buildActivity(TelnoNexMainActivity.class).setup();
        mActivity = mController.get();
        // Called after setup, when the activity's views exist under the decor view.
        StandInPhoneCamera.showPreviews(mActivity.getWindow().getDecorView());
        // Three seconds of main-looper time let scheduled connection work run before the connected
        // checks below.
        idle(3);
        for (String name : StandInLights.LIGHT_NAMES) {
            // The light name is the failure message, so a failed setup shows which light did not
            // connect.
            assertTrue(name, mLights.getLight(name).isConnected());
        }
    }

    @After
    public void closeMainScreen() {
        // The lifecycle is unwound in order, so each test ends with the activity destroyed.
        mController.pause().stop().destroy();
    }

    @Test
    public void eachModesPopupSetsTheLightsAndSavesTheSetting() {
        click(R.id.light_adjust_button);
        // The popup opened by light_adjust_button is the most recently shown one, and this test
        // opens no other before it.
        PopupWindow camera = shadowOf(mApp).getLatestPopupWindow();
        camera.getContentView().findViewById(R.id.strobe_two_button).performClick();
        idle(0);
        // No brightness preference is set in this test, so 75 is what the lights hold after
        // strobe_two with the starting settings.
        assertLights(StandInLights.Mode.Strobe, 75);
        // The light stores the strobe frequency as the enum's ordinal.
        assertEquals(StrobeFrequency.FiveHertz.ordinal(), mLights.getLight("TelnoNex01").getTiming());
        assertEquals(LightDuration.Strobe2, LCGlobalPreferences.getCameraFlashDuration(mApp));
        camera.dismiss();

        click(R.id.mode_button);
        click(R.id.light_adjust_button);
        PopupWindow video = shadowOf(mApp).getLatestPopupWindow();
        assertFalse(video == camera);
        video.getContentView().findViewById(R.id.constant_button).performClick();
        idle(0);
        // Video brightness is compared with whatever the saved preference holds instead of a fixed
        // number.
        assertLights(StandInLights.Mode.Video, LCGlobalPreferences.getVideoLightBrightness(mApp));
        assertEquals(LightDuration.Constant, LCGlobalPreferences.getVideoLightDuration(mApp));
    }

    @Test
    public void shutterFiresTheFlashOnTheLightsThenSavesThePhoto() {
        LCGlobalPreferences.saveCameraFlashBrightness(mApp, 60);
        // Counting files first lets waitForNewMedia detect exactly one new file.
        int before = FileManager.getTelnoNexMediaPaths().length;

        click(R.id.shutter_button);
        idle(0);
        // While the shot is taken, the lights hold constant Video mode at the saved flash
        // brightness of 60.
        assertLights(StandInLights.Mode.Video, 60);

        File photo = waitForNewMedia(before);
        assertEquals("jpg", FileManager.getFileExtension(photo.getPath()));
        assertTrue(photo.length() > 0);
        // After the photo is saved, the lights are switched off again.
        assertLights(StandInLights.Mode.Off, 0);
    }

    @Test
    public void leavingWhileTheCameraOpensAndComingBackStillTakesPhotos() {
        // Pausing straight after resuming leaves the activity before the camera work started by
        // resume has finished.
        mController.pause().resume().pause();
        idle(1);
        mController.resume();
        idle(1);
        int before = FileManager.getTelnoNexMediaPaths().length;

        // If the camera did not recover from the interrupted open, no new file appears and
        // waitForNewMedia fails.
        click(R.id.shutter_button);
        assertTrue(waitForNewMedia(before).length() > 0);
    }

    @Test
    public void recordingLeavesAVideoInTheMediaFolderWithTheLightsOnMeanwhile() {
        LCGlobalPreferences.saveVideoLightBrightness(mApp, 40);
        int before = FileManager.getTelnoNexMediaPaths().length;
        // Switches to video mode, so the two shutter clicks below start and then stop a recording.
        click(R.id.mode_button);

        click(R.id.shutter_button);
        idle(0);
        // The lights stay at the saved video brightness of 40 while recording runs.
        assertLights(StandInLights.Mode.Video, 40);
        click(R.id.shutter_button);
        idle(0);

        File video = waitForNewMedia(before);
        assertEquals("mp4", FileManager.getFileExtension(video.getPath()));
        assertTrue(video.length() > 0);
        assertLights(StandInLights.Mode.Off, 0);
    }

    @Test
    public void tapShowsTheFocusBoxUntilItsTimerHidesIt() {
        FocusBoxHolderOverlayView overlay = (FocusBoxHolderOverlayView) mActivity.findViewById(R.id.focus_box_overlay);
        View preview = mActivity.findViewById(R.id.camera_preview);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at (100, 200).
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(overlay.isDisplayingFocusBox());

        // After 4 seconds the box is still shown; after 2 more it is gone, so the timer fires
        // between 4 and 6 seconds after the tap.
        idle(4);
        assertTrue(overlay.isDisplayingFocusBox());
        idle(2);
        assertFalse(overlay.isDisplayingFocusBox());
    }

    @Test
    public void importRestoresTheLightSettingsExportedBefore() {
        // Returns true when the activity handles the menu item; the toast confirms that the export
        // finished.
        assertTrue(mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.export_lights)));
        assertEquals(mApp.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
        LumeLight light = LCDatabaseManager.getInstance(mApp).getLumeLightForIdentifier("TelnoNex01");
        // Changes the stored brightness after the export, so the import below has something to
        // undo.
        light.setFlashBrightness(10);
        LCDatabaseManager.getInstance(mApp).saveLumeLight(light);
        assertEquals(10, LCDatabaseManager.getInstance(mApp).getLumeLightForIdentifier("TelnoNex01").getFlashBrightness());

        assertTrue(mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.import_lights)));
        assertEquals(mApp.getString(R.string.import_done), ShadowToast.getTextOfLatestToast());
        // The import brings back 75, the value the light had when it was exported.
        assertEquals(75, LCDatabaseManager.getInstance(mApp).getLumeLightForIdentifier("TelnoNex01").getFlashBrightness());
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    /**
     * Checks every registered light and names the light in any failure.
     */
    private void assertLights(StandInLights.Mode mode, int brightness) {
        for (String name : StandInLights.LIGHT_NAMES) {
            assertEquals(name, mode, mLights.getLight(name).getMode());
            assertEquals(name, brightness, mLights.getLight(name).getBrightness());
        }
    }

    /** The photo is written on the camera's background thread. */
    private File waitForNewMedia(int before) {
        // One second of looper time lets the capture start before wall-clock polling begins.
        idle(1);
        // Polls for up to five real seconds, every 20 ms, running main-looper tasks each time so
        // work posted back from the background thread can finish.
        long end = System.currentTimeMillis() + 5000;
        String[] paths = FileManager.getTelnoNexMediaPaths();
        while (paths.length == before && System.currentTimeMillis() < end) {
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            paths = FileManager.getTelnoNexMediaPaths();
        }
        // Exactly one new file must appear; two or none fail here.
        assertEquals(before + 1, paths.length);
        // The new file is taken to be the last entry of the path array.
        return new File(paths[paths.length - 1]);
    }

    /**
     * idleFor advances the looper clock and runs tasks due by then; idle() then runs anything
     * those tasks posted for now. idle(0) runs only what is pending.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
