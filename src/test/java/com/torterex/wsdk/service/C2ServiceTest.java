package com.torterex.wsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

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

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class C2ServiceTest {

    private Application mApp;
    private StandInActionCamera mCamera;
    private GoProCameraManager mManager;

    @Before
    public void setUp() throws Exception {
        mCamera = StandInActionCamera.start();
        mApp = RuntimeEnvironment.getApplication();
        // the phone is on the camera's access point (a camera maker's OUI), which a scan also finds
        WifiManager wifi = (WifiManager) mApp.getSystemService(Application.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid("d8:96:85:00:00:01")
                .setSsid("StandInCam".getBytes(StandardCharsets.UTF_8)).build());
        ScanResult result = new ScanResult();
        result.BSSID = "d8:96:85:00:00:01";
        result.SSID = "StandInCam";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        Field instance = GoProCameraManager.class.getDeclaredField("mGoProCameraManager");
        instance.setAccessible(true);
        instance.set(null, null);
        mManager = GoProCameraManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        mCamera.stop();
        mManager.disconnectCamera();
    }

    @Test
    public void settingLocateDateAndSleepReachTheCamera() throws Exception {
        AtomicReference<GoProCamera> ready = new AtomicReference<>();
        mManager.setGoProCameraManagerListener(new GoProCameraManager.GoProCameraManagerListener() {
            public void goProCameraNotFound() { }
            public void goProCameraConnected(GoProCamera camera) { }
            public void goProCameraDisconnected(GoProCamera camera) { }
            public void goProCameraConnectionRequestFailed() { }
            public void goProCameraReady(GoProCamera camera) { ready.set(camera); }
        });
        mManager.startScanning();
        await(() -> ready.get() != null);
        GoProCamera camera = ready.get();
        String guid = camera.getGuid();

        SettingOption option1080 = null;
        for (SettingOption option : camera.findSetting("2").getOptions()) {
            option1080 = option.getValue() == 9 ? option : option1080;
        }
        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetSettingOptionCommand(mApp, guid, option1080)));
        assertEquals(9, mCamera.getSetting("2"));
        await(() -> camera.findSetting("2").getSelectedValue() == 9);

        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetLocateOn(mApp, guid, true)));
        assertTrue(mCamera.isLocateOn());

        // C2Service has no date/time command: the setup gateway sets the clock
        assertTrue(camera.getSetupGateway().setDateTime(new Date()).isSuccess());
        assertNotEquals("%00%00%00%00%00%00", mCamera.getDateTime());

        Uri thumbnail = camera.process(new ScreennailUrlCommand("100GOPRO/GOPR0001.JPG", true)).getData();
        assertEquals("http://127.0.0.1:8080/gp/gpMediaMetadata?p=/100GOPRO/GOPR0001.JPG", thumbnail.toString());

        assertEquals(C2Service.RESULT_OK, run(C2Service.newSetPowerCommand(mApp, guid, true)));
        assertTrue(mCamera.isSleeping());
    }

    /** Starts the command as the app does and waits for its result code. */
    private int run(Intent command) throws InterruptedException {
        AtomicInteger code = new AtomicInteger();
        mApp.startService(C2Service.withResult(command, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code.set(resultCode);
            }
        }));
        await(() -> code.get() != 0);
        return code.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
