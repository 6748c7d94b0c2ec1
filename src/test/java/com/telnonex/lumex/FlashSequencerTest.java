/*
 * Checks FlashSequencer against two lights that StandInLights provides and the listener connects
 * as they are discovered. Written acknowledgements are forwarded from the listener to whichever
 * sequencer fire created last, unless a test switches that off. One test checks the red-eye
 * pre-flash timing and the plain sync flash, the other checks when the completion callback runs,
 * with acknowledgements and without them.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;

import com.telnonex.lumecubesdk.LCBluetoothListener;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCBluetoothServiceTest;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.stubs.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FlashSequencerTest {

    /**
     * Only these names are connected on discovery; setup requires exactly two connected
     * peripherals.
     */
    private static final String[] LIGHTS = {"TelnoNex01", "TelnoNexV201"};

    private Application mApp;
    private StandInLights mLights;
    private ServiceConnection mConnection;
    private LCBluetoothService mService;
    private FlashSequencer mSequencer;
    /**
     * Cleared to withhold acknowledgements, so completion can only come from the timeout.
     */
    private boolean mForwardAcknowledgements = true;
    /**
     * Counts completion callbacks; reset by hand between fires.
     */
    private int mCompletions;

    @Before
    public void connectTwoLights() {
        mApp = RuntimeEnvironment.getApplication();
        mLights = StandInLights.install(mApp);
        AtomicReference<LCBluetoothService> service = new AtomicReference<>();
        mConnection = LCBluetoothServiceTest.bind(mApp, service);
        mService = service.get();
        mService.setBluetoothListener(new LCBluetoothListener() {
            public void telnoNexLightDiscovered(LCPeripheral p) {
                for (String name : LIGHTS) {
                    if (name.equals(p.getBluetoothDeviceName())) {
                        mService.connectTelnoNexPeripheral(p);
                    }
                }
            }
            public void telnoNexLightWritten(LCPeripheral p, boolean success) {
                if (mForwardAcknowledgements && mSequencer != null) {
                    // Every successful or failed write counts as one acknowledgement for the
                    // current sequencer.
                    mSequencer.setLumeLightWritten();
                }
            }
            public void telnoNexLightReady(LCPeripheral p) { }
            public void telnoNexLightBatteryLevelUpdated(int level, LCPeripheral p) { }
            public void telnoNexLightConnected(LCPeripheral p) { }
            public void telnoNexLightDisconnected(LCPeripheral p) { }
            public void telnoNexLightSignalStrengthUpdated(int rssi, LCPeripheral p) { }
            public void bluetoothPoweredOff() { }
        });
        assertTrue(mService.initializeBluetooth());
        assertTrue(mService.startScan());
        idleFor(3000);
        assertEquals(2, mService.getConnectedPeripherals().size());
        // The saved brightness of 60 is what the lights show in video mode after a plain fire.
        LCGlobalPreferences.saveCameraFlashBrightness(mApp, 60);
    }

    @After
    public void unbindService() {
        mApp.unbindService(mConnection);
    }

    @Test
    public void redEyeFiresTwoPreFlashesBeforeTheSyncFlashAndPlainSyncFlashNone() {
        fire(false);
        for (String name : LIGHTS) {
            assertEquals(0, mLights.getLight(name).getFlashCount());
            // Without red-eye no flash fires, and each light ends in video mode at the saved
            // brightness.
            assertEquals(StandInLights.Mode.Video, mLights.getLight(name).getMode());
            assertEquals(60, mLights.getLight(name).getBrightness());
        }

        fire(true);
        // With red-eye the first pre-flash fires at once, the second after 400 ms, and after
        // another 400 ms the lights are back in video mode.
        assertFlashes(1, StandInLights.Mode.Flash);
        idleFor(400);
        assertFlashes(2, StandInLights.Mode.Flash);
        idleFor(400);
        assertFlashes(2, StandInLights.Mode.Video);
    }

    @Test
    public void sequenceCompletesAfterAllAcknowledgementsOrElseAtTheTimeout() {
        fire(false);
        assertEquals(0, mCompletions);
        // With acknowledgements forwarded, the sequence completes within 500 ms and never calls
        // back a second time.
        idleFor(500);
        assertEquals(1, mCompletions);
        idleFor(3000);
        assertEquals(1, mCompletions);

        mForwardAcknowledgements = false;
        mCompletions = 0;
        fire(false);
        // Without acknowledgements, completion comes only at the timeout: none by 2900 ms, one by
        // 3000 ms.
        idleFor(2900);
        assertEquals(0, mCompletions);
        idleFor(100);
        assertEquals(1, mCompletions);
    }

    private void fire(boolean redEye) {
        LCGlobalPreferences.saveRedEyeState(mApp, redEye);
        // A new sequencer for each fire, so state from an earlier sequence does not carry over.
        mSequencer = new FlashSequencer(mService, mApp, true);
        mSequencer.setFlashSequencerCallback(new FlashSequencer.FlashSequencerCallback() {
            @Override
            public void flashSequenceCompleted() {
                mCompletions++;
            }
        });
        mSequencer.fireFlashSequenceOnAllLights();
        // Runs work posted by the fire without advancing time, so later idles count from the
        // moment of firing.
        idleFor(0);
    }

    private void assertFlashes(int count, StandInLights.Mode mode) {
        for (String name : LIGHTS) {
            assertEquals(name, count, mLights.getLight(name).getFlashCount());
            assertEquals(name, mode, mLights.getLight(name).getMode());
        }
    }

    /**
     * Advances the clock and then runs anything the due tasks posted; 0 only runs pending work.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
