/*
 * Checks the request each sender builds for each control command, using a fake IHttpClient that
 * records request paths instead of connecting. It covers gpControl Wi-Fi paths, commands that fail
 * without any request, power-on routed to a BLE sender through CommandSenderManager, and legacy
 * URLs whose values are sent as escaped hex.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandResult;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleConstants;
import com.torterex.wsdk.domain.camera.network.ble.BlePacket;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.setting.ChangeSettingCommand;
import com.torterex.wsdk.domain.camera.sender.CommandSenderManager;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.status.RadioInfoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpControlCommandsTest {

    /** Records what the senders ask for and answers every request with success. */
    private final List<String> mRequests = new ArrayList<>();
    /**
     * send throws, so a command that went through it would fail the test. GET requests are
     * recorded by URI and answered with an empty body and status 200; sendToBoss records only the
     * command.
     */
    private final IHttpClient mClient = new IHttpClient() {
        @Override
        public <T> HttpResponse<T> send(String uri, int connectTimeout, int readTimeout, IHttpResponseHandler<T> handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Pair<byte[], Integer> sendGETHttpResponse(String uri, int timeout) {
            mRequests.add(uri);
            return new Pair<>(new byte[0], 200);
        }

        @Override
        public void sendToBoss(String host, String command, int connectTimeout, int readTimeout) {
            mRequests.add(command);
        }
    };
    @Test
    public void gpControlCommandsSendTheCameraPathsAndValues() {
        GpControlHttpCommandSender sender = new GpControlHttpCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", "mac", mClient);
        // Only Burst has a mode value, (2, 0), and only the Photo group has a group value, 1;
        // everything else gets -1.
        ICameraModeMapper mapper = new ICameraModeMapper() {
            @Override
            public CameraModes readModeFromValues(int groupValue, int modeValue) {
                return CameraModes.Unknown;
            }

            @Override
            public Pair<Integer, Integer> getModeValue(CameraModes mode) {
                return mode == CameraModes.Burst ? new Pair<>(2, 0) : new Pair<>(-1, -1);
            }

            @Override
            public CameraModes.ModeGroup getModeGroup(CameraModes mode) {
                return CameraModes.ModeGroup.None;
            }

            @Override
            public int getGroupValue(CameraModes.ModeGroup modeGroup) {
                return modeGroup == CameraModes.ModeGroup.Photo ? 1 : -1;
            }
        };
        assertTrue(sender.process(new GpControlGateway.ShutterCommand(true)).isSuccess());
        sender.process(new GpControlGateway.ShutterCommand(false));
        // The Burst pair (2, 0) becomes the mode and sub_mode parameters.
        sender.process(new GpControlGateway.ChangeModeCommand(mapper, CameraModes.Burst));
        sender.process(new ChangeModeGroupCommand(mapper, CameraModes.ModeGroup.Photo));
        // Preview on restarts the stream; preview off stops it.
        sender.process(new GpControlGateway.PreviewCommand(true));
        sender.process(new GpControlGateway.PreviewCommand(false));
        // Power off over Wi-Fi becomes the sleep command.
        sender.process(new CameraPowerCommand(false));
        // The option's path and value 1 give /setting/2/1.
        sender.process(new ChangeSettingCommand(new SettingOption("", 1, "/setting/2")));
        // The gpControl sender records paths without host or port.
        assertEquals(Arrays.asList(
                "/gp/gpControl/command/shutter?p=1",
                "/gp/gpControl/command/shutter?p=0",
                "/gp/gpControl/command/sub_mode?mode=2&sub_mode=0",
                "/gp/gpControl/command/mode?p=1",
                "/gp/gpControl/execute?p1=gpStream&c1=restart",
                "/gp/gpControl/execute?p1=gpStream&c1=stop",
                "/gp/gpControl/command/system/sleep",
                "/gp/gpControl/setting/2/1"), mRequests);

        // a mode the camera lacks, and power-on over Wi-Fi, fail without a request
        assertFalse(sender.process(new GpControlGateway.ChangeModeCommand(mapper, CameraModes.Night)).isSuccess());
        assertFalse(sender.process(new CameraPowerCommand(true)).isSuccess());
        // Still 8 requests, so neither failing command reached the client.
        assertEquals(8, mRequests.size());
    }

    @Test
    public void powerOnReachesTheBleSenderAsACommandWhileTheRadioIsAsleep() {
        List<byte[]> written = new ArrayList<>();
        // Captures the written command bytes and answers with an encoded POWER_RESPONSE packet.
        BleCommandSender ble = new BleCommandSender(null) {
            @Override
            public BleCommandResult sendControlCommand(String requestType, byte[] commandData) {
                written.add(commandData);
                return new BleCommandResult.Builder().setSuccess(
                        new BlePacket.Encoder(false).setData(BleConstants.POWER_RESPONSE).encode()).build();
            }
        };
        CommandSenderManager manager = new CommandSenderManager(RuntimeEnvironment.getApplication(),
                GpNetworkType.BLE, ble, Collections.singleton("GPCAMERA_POWER_ID"), Collections.<String>emptySet(),
                new RadioInfoState(EnumSet.of(GpNetworkType.BLE)));
        assertTrue(manager.process(new CameraPowerCommand(true)).isSuccess());
        assertEquals(1, written.size());
        // Power-on was written as the POWER_ON bytes through the BLE sender.
        assertArrayEquals(BleConstants.POWER_ON, written.get(0));
        // Finishes the manager the test created.
        manager.finish();
    }

    @Test
    public void legacyCommandsSendValuesAsEscapedHexBytes() {
        LegacyCameraCommandSender legacy = new LegacyCameraCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", 80, mClient);
        // Value 12 is sent as the hex byte %0c; the shutter's 1 is sent as %01.
        legacy.process(new ChangeSettingCommand(new SettingOption("", 12, "camera/VV")));
        legacy.process(new GpControlGateway.ShutterCommand(true));
        // JUnit creates a new test instance for each test, so mRequests holds only this test's two
        // full URLs with host and port.
        assertEquals(Arrays.asList(
                "http://127.0.0.1:80/camera/VV?p=%0c",
                "http://127.0.0.1:80/bacpac/SH?p=%01"), mRequests);
    }
}
