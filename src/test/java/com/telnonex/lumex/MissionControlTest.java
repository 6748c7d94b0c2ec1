/*
 * Exercises the Mission Control screen, PeripheralListActivity, with lights from StandInLights and
 * the app's LCBluetoothService started and bound in setUp. Lights first get rows in the settings
 * database through register. They are then found by a scan and connected, either by the main
 * screen or directly through the service, after which the list's view holders are read and driven.
 * The checks cover switching a light on, a brightness drag reaching both the light and the
 * database, the grouping order of the list, marking lights disconnected when the screen stops, and
 * the mode each light duration sends. Time moves only through idle, which advances the main
 * looper's clock.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.telnonex.lumecubesdk.LCBluetoothListener;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCBluetoothServiceTest;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;
import com.telnonex.stubs.StandInLights;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tall screen lets every list row be laid out at once, so findViewHolderForAdapterPosition
 * finds rows without scrolling; one test overrides it with a short screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class MissionControlTest {

    /**
     * Device names the scan reports; the list test expects these three in three separate groups,
     * in this order.
     */
    private static final String CUBE = "TelnoNex01";
    private static final String CUBE_V2 = "TelnoNexV201";
    private static final String AIR = "TelnoNexL01";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInLights mLights;
    private LCBluetoothService mService;

    @Before
    public void setUp() throws Exception {
        // Location permission and an enabled GPS provider are what scanning needs; the other
        // permissions let the main screen open without prompting.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLights = StandInLights.install(mApp);
        // As the app does when it comes to the foreground; the host then hands binders to this service.
        mApp.startService(new Intent(mApp, LCBluetoothService.class));
        // bind fills the reference with the bound service, which the helpers below use to scan and
        // connect without any screen.
        AtomicReference<LCBluetoothService> service = new AtomicReference<>();
        LCBluetoothServiceTest.bind(mApp, service);
        mService = service.get();
    }

    @Test
    public void missionControlFromMainScreenSwitchesLightOnAndSavesNewBrightness() {
        // Every light gets a database row first, so the main screen treats each one as already
        // registered.
        for (String name : StandInLights.LIGHT_NAMES) {
            register(name);
        }
        ActivityController<TelnoNexMainActivity> main = Robolectric.buildActivity(TelnoNexMainActivity.class).setup();
        // Two seconds of looper time let the scan and the connections finish.
        idle(2);
        assertTrue(mLights.getLight(CUBE).isConnected());

        main.get().findViewById(R.id.mission_control_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped before Mission Control is built, as when one
        // screen replaces another.
        main.pause().stop();
        ActivityController<PeripheralListActivity> missionControl = Robolectric.buildActivity(PeripheralListActivity.class, intent).setup();
        idle(1);

        // The first row of the first group is the cube, shown expanded.
        LumeLightRecyclerViewAdapter.LCViewHolder row = row(missionControl.get(), 1);
        assertEquals(CUBE, row.light.getLumeLightIdentifier());
        row.onOffButton.performClick();
        idle(0);
        // Mode and brightness are read from StandInLights' model of the cube, to check which
        // command actually reached it.
        StandInLights.Light cube = mLights.getLight(CUBE);
        assertEquals(StandInLights.Mode.Video, cube.getMode());
        assertEquals(75, cube.getBrightness());
        assertEquals(LightStatus.Connected_ON, row.light.getStatus());

        // Dragging to 30% of the track moves the progress away from 75; the new value must reach
        // both the light and the stored flash brightness.
        drag(row.brightnessSlider, 0.3f);
        idle(0);
        // The expected value is read back from the slider, so the check does not depend on the
        // slider's range.
        int brightness = row.brightnessSlider.getProgress();
        assertNotEquals(75, brightness);
        assertEquals(brightness, cube.getBrightness());
        assertEquals(brightness, LCDatabaseManager.getInstance(mApp).getLumeLightForIdentifier(CUBE).getFlashBrightness());

        // A new Mission Control shows the stored brightness.
        missionControl.pause().stop().destroy();
        // The same intent is reused; the fresh activity can only show the new brightness by
        // loading it from the database.
        missionControl = Robolectric.buildActivity(PeripheralListActivity.class, intent).setup();
        idle(1);
        assertEquals(brightness, row(missionControl.get(), 1).brightnessSlider.getProgress());
    }

    @Test
    public void listKeepsCubesThenV2ThenAirWhateverOrderTheyConnectIn() {
        // Lights are found by the service alone, so they can connect before any list exists.
        Map<String, LCPeripheral> found = scanWithoutScreen();
        connect(found.get(AIR));
        connect(found.get(CUBE_V2));
        // TelnoNexS01 is connected too but does not appear among the six expected rows.
        connect(found.get("TelnoNexS01"));
        ActivityController<PeripheralListActivity> missionControl = Robolectric.buildActivity(PeripheralListActivity.class).setup();
        idle(1);
        // The cube connects last, after the screen is up, yet is still expected in the first
        // group.
        connect(found.get(CUBE));

        RecyclerView list = (RecyclerView) missionControl.get().findViewById(R.id.peripheral_list);
        assertEquals(6, list.getAdapter().getItemCount());
        // Each null marks a section header position; only the first header's text is checked,
        // against the lume_cube string.
        String[] order = {mApp.getString(R.string.lume_cube), CUBE, null, CUBE_V2, null, AIR};
        for (int position = 0; position < order.length; position++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof LumeLightRecyclerViewAdapter.LCViewHolder) {
                assertEquals(order[position], ((LumeLightRecyclerViewAdapter.LCViewHolder) holder).light.getLumeLightIdentifier());
            } else {
                assertTrue(holder instanceof LumeLightRecyclerViewAdapter.SectionHeaderViewHolder);
            }
        }
        assertEquals(order[0], ((LumeLightRecyclerViewAdapter.SectionHeaderViewHolder) list.findViewHolderForAdapterPosition(0)).sectionHeaderText.getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void stoppingMarksLightsScrolledOutOfViewDisconnectedToo() {
        Map<String, LCPeripheral> found = scanWithoutScreen();
        connect(found.get(CUBE));
        connect(found.get(CUBE_V2));
        connect(found.get(AIR));
        ActivityController<PeripheralListActivity> missionControl = Robolectric.buildActivity(PeripheralListActivity.class).setup();
        idle(1);
        RecyclerView list = (RecyclerView) missionControl.get().findViewById(R.id.peripheral_list);
        // On the short screen, scrolling to the end and back recycles row 5, so no holder is bound
        // to it when the screen stops.
        list.scrollToPosition(5);
        idle(0);
        // The LumeLight is kept from the holder while it is visible, because it cannot be reached
        // through the list once scrolled away.
        LumeLight air = row(missionControl.get(), 5).light;
        list.scrollToPosition(0);
        idle(0);
        assertNull(list.findViewHolderForAdapterPosition(5));

        // As when the app goes to the background: the service then drops every light.
        missionControl.pause().stop();
        // The air light is marked Disconnected although no holder shows it, so stopping must not
        // rely on the visible rows alone.
        assertEquals(LightStatus.Disconnected, air.getStatus());
    }

    @Test
    public void eachDurationTurnsTheLightOnWithItsVideoOrStrobeCommand() {
        Map<String, LCPeripheral> found = scanWithoutScreen();
        connect(found.get(CUBE));
        PeripheralListActivity missionControl = Robolectric.buildActivity(PeripheralListActivity.class).setup().get();
        idle(1);
        LumeLight light = row(missionControl, 1).light;
        // Distinct video (40) and flash (70) brightness values reveal which one each duration
        // sends.
        light.setVideoBrightness(40);
        light.setFlashBrightness(70);
        StandInLights.Light cube = mLights.getLight(CUBE);

        // Each row gives the duration to set and the expected mode, brightness and timing; timing
        // is compared as the enum's ordinal.
        Object[][] cases = {
                // duration, mode, brightness, timing
                {LightDuration.Constant, StandInLights.Mode.Video, 40, VideoDuration.AlwaysOn.ordinal()},
                {LightDuration.TwentyMinutes, StandInLights.Mode.Video, 40, VideoDuration.AlwaysOn.ordinal()},
                {LightDuration.Flash, StandInLights.Mode.Video, 70, VideoDuration.AlwaysOn.ordinal()},
                {LightDuration.Strobe1, StandInLights.Mode.Strobe, 40, StrobeFrequency.TwoHertz.ordinal()},
                {LightDuration.Strobe2, StandInLights.Mode.Strobe, 40, StrobeFrequency.FiveHertz.ordinal()},
                {LightDuration.HalfHertz, StandInLights.Mode.Strobe, 40, StrobeFrequency.HalfHertz.ordinal()},
                {LightDuration.TenHertz, StandInLights.Mode.Strobe, 40, StrobeFrequency.TenHertz.ordinal()},
        };
        for (Object[] c : cases) {
            light.setDuration((LightDuration) c[0]);
            // lumeLightTurnedOn is called directly instead of through the button, so each case
            // sends exactly one command.
            missionControl.lumeLightTurnedOn(light);
            // The duration name is the assertion message, so a failure names its case.
            assertEquals(c[0].toString(), c[1], cube.getMode());
            assertEquals(c[0].toString(), c[2], cube.getBrightness());
            assertEquals(c[0].toString(), c[3], cube.getTiming());
        }

        // Optical durations light constantly at the flash step's share of full power: step 5 is 1/4.
        light.setDuration(LightDuration.OneEighthSecond);
        light.setFlashBrightness(5);
        missionControl.lumeLightTurnedOn(light);
        assertEquals(StandInLights.Mode.Video, cube.getMode());
        // The expected 25 is a quarter of 100, in line with the comment above.
        assertEquals(25, cube.getBrightness());
        assertEquals(LightStatus.Connected_ON, light.getStatus());

        missionControl.lumeLightTurnedOff(light);
        assertEquals(StandInLights.Mode.Off, cube.getMode());
        assertEquals(LightStatus.Connected_OFF, light.getStatus());
    }

    /** What registration leaves behind for a light: its row in the database. */
    private void register(String name) {
        // Only the name matters; the row is created only if missing, so calling this again for an
        // already registered light still leaves one row.
        LCDatabaseManager.getInstance(mApp).getOrCreateLumeLightForPeripheral(new LCPeripheral(name, "unused"));
    }

    /** Scans with the service alone and returns the lights it reports, as a screen's listener would see them. */
    private Map<String, LCPeripheral> scanWithoutScreen() {
        final Map<String, LCPeripheral> found = new HashMap<>();
        // Only discovery is recorded, keyed by device name; the other callbacks are left empty.
        mService.setBluetoothListener(new LCBluetoothListener() {
            public void telnoNexLightDiscovered(LCPeripheral p) { found.put(p.getBluetoothDeviceName(), p); }
            public void telnoNexLightReady(LCPeripheral p) { }
            public void telnoNexLightBatteryLevelUpdated(int level, LCPeripheral p) { }
            public void telnoNexLightConnected(LCPeripheral p) { }
            public void telnoNexLightDisconnected(LCPeripheral p) { }
            public void telnoNexLightSignalStrengthUpdated(int rssi, LCPeripheral p) { }
            public void telnoNexLightWritten(LCPeripheral p, boolean success) { }
            public void bluetoothPoweredOff() { }
        });
        // Bluetooth must be initialized before the scan can start, and each call must report
        // success.
        assertTrue(mService.initializeBluetooth());
        assertTrue(mService.startScan());
        idle(2);
        return found;
    }

    private void connect(LCPeripheral peripheral) {
        register(peripheral.getBluetoothDeviceName());
        assertTrue(mService.connectTelnoNexPeripheral(peripheral));
        idle(1);
        // The peripheral must reach STATE_READY within one second of looper time for a test to use
        // it.
        assertEquals(LCPeripheral.STATE_READY, peripheral.getConnectionState());
    }

    /**
     * Returns null when the position is not laid out; the cast assumes a light row, not a section
     * header.
     */
    private static LumeLightRecyclerViewAdapter.LCViewHolder row(PeripheralListActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.peripheral_list);
        return (LumeLightRecyclerViewAdapter.LCViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** A finger put on the slider and moved to the given share of its width, then lifted. */
    private static void drag(SeekBar slider, float share) {
        // All three events share one down time. x maps the share across the track between the
        // paddings: on a 200 px bar with 10 px padding on each side, share 0.3 gives 10 + 0.3 ×
        // 180 = 64.
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        float x = slider.getPaddingLeft() + share * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(int seconds) {
        // idleFor advances the clock and runs the tasks due within that time; idle then runs
        // whatever those tasks posted for the new time. With 0 seconds, only pending work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
