/*
 * Drives GoProCameraManager against StandInActionCamera as the app does: scan, wait for a ready
 * camera, then switch modes, record and take a picture. Each step sets a one-shot listener, calls
 * the manager, awaits the callback, and checks both the camera's own state and the GoProCamera
 * object. connectReadyCamera and await are public and static so other tests can reuse them.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnonex.stubs.StandInActionCamera;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActionCameraTest {

    private StandInActionCamera mCamera;
    private GoProCameraManager mManager;

    @Before
    public void setUp() throws Exception {
        mCamera = StandInActionCamera.start(RuntimeEnvironment.getApplication());
        mManager = GoProCameraManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mCamera.stop();
        // Stops the camera first, then disconnects the manager, so no connection is left for the
        // next test.
        mManager.disconnectCamera();
    }

    /** Finds and connects the stand-in camera through the manager, as the app does, until it is ready. */
    public static GoProCamera connectReadyCamera(GoProCameraManager manager) throws InterruptedException {
        AtomicReference<GoProCamera> ready = new AtomicReference<>();
        // Only the ready callback is captured; not-found or a failed request shows up as await
        // running out of time.
        manager.setGoProCameraManagerListener(new GoProCameraManager.GoProCameraManagerListener() {
            public void goProCameraNotFound() { }
            public void goProCameraConnected(GoProCamera camera) { }
            public void goProCameraDisconnected(GoProCamera camera) { }
            public void goProCameraConnectionRequestFailed() { }
            public void goProCameraReady(GoProCamera camera) { ready.set(camera); }
        });
        manager.startScanning();
        await(() -> ready.get() != null);
        return ready.get();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the main looper 100 ms of virtual time and sleeping
        // 50 ms of real time: about 10 s real and 20 s virtual before giving up, so work on both
        // the looper and background threads can finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Re-evaluates the condition, so a timeout fails here.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void findsConnectsAndDrivesTheCamera() throws Exception {
        GoProCamera camera = connectReadyCamera(mManager);

        AtomicReference<Boolean> videoMode = new AtomicReference<>();
        mManager.setGoProVideoModeListener(videoMode::set);
        mManager.setVideoMode();
        // Each result listener gets a Boolean; null means not yet called, so the test awaits
        // non-null and then requires true.
        await(() -> videoMode.get() != null);
        assertTrue(videoMode.get());
        // The camera reports mode group 0 for video; photo mode gives 1 below.
        assertEquals(0, mCamera.getModeGroup());
        // The GoProCamera object updates its mode after the callback, so this waits rather than
        // asserting at once.
        await(() -> camera.getMode() == CameraModes.Video);

        AtomicReference<Boolean> started = new AtomicReference<>();
        mManager.setGoProStartRecordListener(started::set);
        mManager.startRecording();
        await(() -> started.get() != null);
        assertTrue(started.get());
        assertTrue(mCamera.isRecording());
        // The shutter state on the camera object also lags the recording callback.
        await(() -> camera.isShutterOn());

        AtomicReference<Boolean> stopped = new AtomicReference<>();
        mManager.setGoProStopRecordListener(stopped::set);
        mManager.stopRecording();
        await(() -> stopped.get() != null);
        assertTrue(stopped.get());
        assertFalse(mCamera.isRecording());
        await(() -> !camera.isShutterOn());

        AtomicReference<Boolean> photoMode = new AtomicReference<>();
        mManager.setGoProPhotoModeListener(photoMode::set);
        mManager.setPhotoMode();
        await(() -> photoMode.get() != null);
        assertTrue(photoMode.get());
        assertEquals(1, mCamera.getModeGroup());

        AtomicReference<Boolean> taken = new AtomicReference<>();
        mManager.setGoProTakePictureListener(taken::set);
        mManager.takePicture();
        await(() -> taken.get() != null);
        assertTrue(taken.get());
        assertEquals(1, mCamera.getPhotosTaken());
    }
}
