package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telnonex.stubs.StandInActionCamera;
import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GoProCameraStatusTest {

    private StandInActionCamera mStandIn;
    private Application mApp;
    private GoProCamera mCamera;
    /**
     * Id returned by startStatusUpdating; stopStatusUpdating needs the same id in teardown.
     */
    private String mStatusGuid;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mStandIn = StandInActionCamera.start(mApp);
        // The listener ignores every callback, since the connection result is checked directly.
        GpConnectionResponse response = new GpCameraConnector(mApp).connectOnCurrentWifiNetwork(new IConnectionListener() {
            public void onConnectionStatusChanged(int status) { }
            public void onWifiPairingNeeded(IWifiPairingHelper pairHelper, int algorithmId) { }
        });
        assertTrue(response.isSuccess());
        mCamera = response.getCamera();
        mStatusGuid = mCamera.startStatusUpdating();
        // Polling runs on other threads, so readiness is awaited rather than expected at once.
        await(20, mCamera::isCameraReady);
    }

    @After
    public void tearDown() {
        mCamera.stopStatusUpdating(mStatusGuid);
        mCamera.finish();
        mStandIn.stop();
    }

    /**
     * Polls up to seconds * 10 times, advancing the main looper by 100 ms and sleeping 100 ms of
     * real time for each poll. For example, 20 seconds allows 200 polls. The final assert fails if
     * the condition never became true.
     */
    private static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void statusJsonSetsCameraFields() throws Exception {
        assertTrue(mCamera.getControlGateway().setShutter(true).isSuccess());
        // The shutter state only changes after the next status poll, so it is awaited.
        await(5, mCamera::isShutterOn);
        assertTrue(mCamera.isCameraBusy());
        assertEquals(CameraModes.Video, mCamera.getMode());
        assertEquals(100, mCamera.getCameraBatteryLevelFineGrained());
        assertEquals(1000000L, mCamera.getRemainingSpace());
        assertFalse(mCamera.isSdError() || mCamera.isSdFull() || mCamera.isSdMissing() || mCamera.isSdBusy());
    }

    @Test
    public void commandTheCameraDoesNotListIsNotSent() {
        // The SDK can send GPCAMERA_TAG_MOMENT, but the stand-in's settings JSON does not list it.
        CameraCommandResult<Void> result = mCamera.process(new CameraCommandBase<Void>() {
            @Override
            public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
                return new CameraCommandResult<>(sender.sendCommand("/command/shutter", "1"));
            }

            @Override
            public String getCommandKey() {
                return "GPCAMERA_TAG_MOMENT";
            }
        });
        assertFalse(result.isSuccess());
        assertFalse(mStandIn.isRecording());
    }

    @Test
    public void timeoutsTurnCameraOffOnlyOnTheCameraNetwork() throws Exception {
        // Joins a Wi-Fi network whose BSSID is not the camera's.
        StandInActionCamera.joinWifi(mApp, "00:11:22:33:44:55");
        // From here on each status request times out.
        mStandIn.setNotAnswering(true);
        // Three timeouts of 5 s each on another network leave the camera on.
        Thread.sleep(17500);
        assertTrue(mCamera.isCameraOn());
        // Back on the camera's network, the next timeout in the same run turns it off.
        StandInActionCamera.joinWifi(mApp, StandInActionCamera.BSSID);
        // Rejoining the camera's BSSID lets the next timeout turn the camera off within 8 seconds.
        await(8, () -> !mCamera.isCameraOn());
    }
}
