package com.torterex.wsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.telnonex.lumex.ActionCameraTest;
import com.telnonex.lumex.GoProCameraManager;
import com.telnonex.stubs.StandInActionCamera;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.operation.media.ScreennailUrlCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class C2ServiceTest {

    private Application mApp;
    private StandInActionCamera mCamera;
    private GoProCameraManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mCamera = StandInActionCamera.start(mApp);
        mManager = GoProCameraManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        mCamera.stop();
        mManager.disconnectCamera();
    }

    @Test
    public void settingLocateDateAndSleepReachTheCamera() throws Exception {
        GoProCamera camera = ActionCameraTest.connectReadyCamera(mManager);
        String guid = camera.getGuid();

        // Keeps the last option whose value is 9. If no option has that value it stays null.
        SettingOption option1080 = null;
        for (SettingOption option : camera.findSetting("2").getOptions()) {
            option1080 = option.getValue() == 9 ? option : option1080;
        }
        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetSettingOptionCommand(mApp, guid, option1080)));
        assertEquals(9, mCamera.getSetting("2"));
        ActionCameraTest.await(() -> camera.findSetting("2").getSelectedValue() == 9);

        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetLocateOn(mApp, guid, true)));
        assertTrue(mCamera.isLocateOn());

        // C2Service has no date/time command: the setup gateway sets the clock
        assertTrue(camera.getSetupGateway().setDateTime(new Date()).isSuccess());
        assertNotEquals("%00%00%00%00%00%00", mCamera.getDateTime());

        Uri thumbnail = camera.process(new ScreennailUrlCommand("100GOPRO/GOPR0001.JPG", true)).getData();
        assertEquals("http://127.0.0.1:8080/gp/gpMediaMetadata?p=/100GOPRO/GOPR0001.JPG", thumbnail.toString());

        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetPowerCommand(mApp, guid, true)));
        assertTrue(mCamera.isSleeping());
        // A guid that names no connected camera yields RESULT_FAIL rather than no result, so run
        // still returns.
        assertEquals(C2Service.RESULT_FAIL, run(C2Service.newSetLocateOn(mApp, "no such camera", true)));
    }

    /** Starts the command as the app does and waits for its result code. */
    private int run(Intent command) throws InterruptedException {
        AtomicInteger code = new AtomicInteger();
        // A ResultReceiver with a null handler runs onReceiveResult on whatever thread sends the
        // result. The AtomicInteger makes that code visible to the waiting test thread.
        mApp.startService(C2Service.withResult(command, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code.set(resultCode);
            }
        }));
        ActionCameraTest.await(() -> code.get() != 0);
        return code.get();
    }
}
