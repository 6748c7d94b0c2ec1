/*
 * Tests LCBluetoothService under Robolectric against the lights that StandInLights installs. Setup
 * binds the service, sets a listener that records each callback as an "event name" string, then
 * initializes Bluetooth and scans. Each test then connects lights through helpers that read those
 * recorded events. The first test covers commands sent through LCFlashControl and the closing of
 * the GATT on unbind, and the second covers reconnecting after a dropped link. Discovery must come
 * before any connect, because peripherals are only known from the events the listener records.
 */
package com.telnonex.lumecubesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.telnonex.stubs.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LCBluetoothServiceTest {

    private static final String LIGHT = "TelnoNexV201";

    /**
     * Synchronized because battery and signal events arrive from the service's own timer thread
     * while the test thread reads the list in waitFor.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled only by record, keyed by device name, so a light must have raised a callback before
     * connect can find it; an unknown name yields null.
     */
    private final Map<String, LCPeripheral> mPeripherals = new HashMap<>();
    private StandInLights mLights;
    private ServiceConnection mConnection;
    private LCBluetoothService mService;

    @Before
    public void startServiceAndScan() {
        // Installed before binding so the lights exist by the time the service scans.
        mLights = StandInLights.install(RuntimeEnvironment.getApplication());
        AtomicReference<LCBluetoothService> service = new AtomicReference<>();
        mConnection = bind(RuntimeEnvironment.getApplication(), service);
        // bind idles the main looper before returning, so onServiceConnected has already set the
        // reference.
        mService = service.get();
        mService.setBluetoothListener(new LCBluetoothListener() {
            public void telnoNexLightDiscovered(LCPeripheral p) { record("discovered", p); }
            public void telnoNexLightReady(LCPeripheral p) { record("ready", p); }
            public void telnoNexLightBatteryLevelUpdated(int level, LCPeripheral p) { record("battery " + level, p); }
            public void telnoNexLightConnected(LCPeripheral p) { record("connected", p); }
            public void telnoNexLightDisconnected(LCPeripheral p) { record("disconnected", p); }
            public void telnoNexLightSignalStrengthUpdated(int rssi, LCPeripheral p) { record("rssi " + rssi, p); }
            public void telnoNexLightWritten(LCPeripheral p, boolean success) { record("written " + success, p); }
            public void bluetoothPoweredOff() { mEvents.add("off"); }
        });
        assertTrue(mService.initializeBluetooth());
        assertTrue(mService.startScan());
        // Advances the main looper clock three seconds so scan results are delivered and each
        // light's "discovered" event is recorded.
        idle(3);
    }

    @After
    public void unbindService() {
        // Null when a test has already unbound, as the first test does, so the connection is not
        // unbound twice.
        if (mConnection != null) {
            RuntimeEnvironment.getApplication().unbindService(mConnection);
        }
    }

    /**
     * Binds the service as the app's screens do: the host creates it, and destroys it once the
     * returned connection is unbound.
     */
    public static ServiceConnection bind(Context context, AtomicReference<LCBluetoothService> service) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for the service's LocalBinder; any other binder throws
                // ClassCastException.
                service.set(((LCBluetoothService.LocalBinder) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(context, LCBluetoothService.class), connection, Context.BIND_AUTO_CREATE);
        // Runs the queued bind on the main looper so the service is set when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    @Test
    public void discoveredLightConnectsAndTakesCommandsFromFlashControl() {
        for (String name : StandInLights.LIGHT_NAMES) {
            // Exactly once per name, so a light seen by more than one scan result is reported a
            // single time.
            assertEquals(name, 1, Collections.frequency(mEvents, "discovered " + name));
        }
        LCPeripheral peripheral = connect(LIGHT);

        assertTrue(LCFlashControl.turnOnStrobeLightOnTelnoNex(mService, peripheral, 40, StrobeFrequency.FiveHertz));
        idle(0);
        StandInLights.Light light = mLights.getLight(LIGHT);
        assertEquals(StandInLights.Mode.Strobe, light.getMode());
        assertEquals(40, light.getBrightness());
        // The light keeps the strobe timing as the frequency's ordinal, while brightness stays the
        // percent passed in (40).
        assertEquals(StrobeFrequency.FiveHertz.ordinal(), light.getTiming());
        assertTrue(mEvents.contains("written true " + LIGHT));

        LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mService, peripheral, FlashBrightness.HalfBrightness, FlashDuration.SixtiethSecond);
        LCFlashControl.enableOptoTriggerOnTelnoNex(mService, peripheral);
        LCFlashControl.enableDiveModeOnTelnoNex(mService, peripheral);
        // No idle runs between these writes and the assertions, so each command is expected to
        // reach the light during the call itself.
        assertEquals(1, light.getFlashCount());
        // After a flash the light holds brightness as the FlashBrightness ordinal, not as a
        // percent.
        assertEquals(FlashBrightness.HalfBrightness.ordinal(), light.getBrightness());
        assertTrue(light.isOptoTrigger() && light.isDiveMode());
        LCFlashControl.disableOptoTriggerOnTelnoNex(mService, peripheral);
        LCFlashControl.turnOffVideoLightOnTelnoNex(mService, peripheral);
        assertFalse(light.isOptoTrigger());
        // Disabling the opto trigger leaves dive mode as it was; turning off the video light sets
        // the mode to Off.
        assertTrue(light.isDiveMode());
        assertEquals(StandInLights.Mode.Off, light.getMode());

        // These events come from the service's real-time polling, not from the looper clock, so
        // they are awaited rather than idled for.
        waitFor("battery 90 " + LIGHT);
        waitFor("rssi -60 " + LIGHT);

        // Taken before unbinding, since unbinding destroys the service; clearing mConnection keeps
        // the @After method from unbinding again.
        BluetoothGatt gatt = peripheral.getBluetoothGatt();
        RuntimeEnvironment.getApplication().unbindService(mConnection);
        mConnection = null;
        idle(0);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void droppedLightReconnectsButUserDisconnectedLightStaysDisconnected() {
        LCPeripheral peripheral = connect(LIGHT);
        LCPeripheral other = connect("TelnoNexL01");
        StandInLights.Light light = mLights.getLight(LIGHT);

        // An unexpected drop must produce one "disconnected" and a second "ready", the second
        // being the automatic reconnect.
        light.drop();
        idle(0);
        assertEquals(1, Collections.frequency(mEvents, "disconnected " + LIGHT));
        assertEquals(2, Collections.frequency(mEvents, "ready " + LIGHT));
        assertEquals(LCPeripheral.STATE_READY, peripheral.getConnectionState());
        assertTrue(light.isConnected());

        mService.disconnectTelnoNexPeripheral(peripheral);
        // Three seconds give any reconnect time to happen; a user disconnect must leave the light
        // down and must not rediscover it.
        idle(3);
        assertEquals(LCPeripheral.STATE_DISCONNECTED_BY_USER, peripheral.getConnectionState());
        assertFalse(light.isConnected());
        assertEquals(1, Collections.frequency(mEvents, "discovered " + LIGHT));
        assertEquals(1, mService.getConnectionCount());
        // The light left connected is still polled.
        mEvents.clear();
        waitFor("battery 90 TelnoNexL01");

        // Only an explicit connect brings the user-disconnected light back, and the other light
        // stays ready throughout.
        mService.connectTelnoNexPeripheral(peripheral);
        idle(0);
        assertEquals(LCPeripheral.STATE_READY, peripheral.getConnectionState());
        assertTrue(light.isConnected());
        assertEquals(LCPeripheral.STATE_READY, other.getConnectionState());
    }

    private LCPeripheral connect(String name) {
        LCPeripheral peripheral = mPeripherals.get(name);
        assertTrue(mService.connectTelnoNexPeripheral(peripheral));
        idle(0);
        assertTrue(mEvents.contains("connected " + name));
        assertTrue(mEvents.contains("ready " + name));
        assertEquals(LCPeripheral.STATE_READY, peripheral.getConnectionState());
        return peripheral;
    }

    private void record(String event, LCPeripheral peripheral) {
        // Each callback overwrites the entry, so the map holds the latest object reported for that
        // name.
        mPeripherals.put(peripheral.getBluetoothDeviceName(), peripheral);
        mEvents.add(event + " " + peripheral.getBluetoothDeviceName());
    }

    /**
     * idleFor runs tasks due within the advanced time, and idle then runs anything those tasks
     * posted at the new time; idle(0) only runs pending work.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service polls on its own timer thread in real time, every 5 s. */
    private void waitFor(String event) {
        // Seven seconds covers one five-second poll with two seconds to spare.
        long end = System.currentTimeMillis() + 7000;
        while (!mEvents.contains(event) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Lets any work posted to the main looper run, so events it delivers get recorded.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The event string is the failure message, naming what never arrived.
        assertTrue(event, mEvents.contains(event));
    }
}
