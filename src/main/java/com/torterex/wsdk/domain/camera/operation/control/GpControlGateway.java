package com.torterex.wsdk.domain.camera.operation.control;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

/**
 * Control operations of one camera: shutter, mode, power and the live preview. Each builds a
 * command and runs it through the camera, so the camera's bouncer and senders apply.
 */
public class GpControlGateway {

    private final GoProCamera mCamera;
    private final ICameraModeMapper mCameraModeMapper;

    public GpControlGateway(GoProCamera camera, ICameraModeMapper cameraModeMapper) {
        mCamera = camera;
        mCameraModeMapper = cameraModeMapper;
    }

    /**
     * @param on true starts a capture (or recording), false stops it
     */
    public CameraCommandResult<Void> setShutter(boolean on) {
        return mCamera.process(new ShutterCommand(on));
    }

    public CameraCommandResult<Void> changeCameraMode(CameraModes mode) {
        return mCamera.process(new ChangeModeCommand(mCameraModeMapper, mode));
    }

    public CameraCommandResult<Void> changeCameraModeGroup(CameraModes.ModeGroup group) {
        return mCamera.process(new ChangeModeGroupCommand(mCameraModeMapper, group));
    }

    /**
     * @param inSleep true puts the camera to sleep, false wakes it
     */
    public CameraCommandResult<Void> sendPower(boolean inSleep) {
        return mCamera.process(new CameraPowerCommand(!inSleep));
    }

    /**
     * Starts or stops the camera's live preview stream.
     */
    public CameraCommandResult<Void> setPreviewEnabled(GoProCamera camera, boolean enabled) {
        return camera.process(new PreviewCommand(enabled));
    }

    /**
     * Presses or releases the shutter.
     */
    static class ShutterCommand extends CameraCommandBase<Void> {
        private final boolean mOn;

        ShutterCommand(boolean on) {
            mOn = on;
        }

        @Override
        public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
            return new CameraCommandResult<>(sender.sendCommand("/command/shutter", mOn ? "1" : "0"));
        }

        @Override
        public CameraCommandResult<Void> execute(LegacyCameraCommandSender sender) {
            return new CameraCommandResult<>(sender.sendCommand("bacpac/SH", mOn ? "%01" : "%00", ParameterFlag.FLAG_NONE));
        }

        @Override
        public String getCommandKey() {
            return "GPCAMERA_SHUTTER";
        }
    }

    /**
     * Selects a mode by its group and sub-mode values on this camera.
     */
    static class ChangeModeCommand extends CameraCommandBase<Void> {
        private final ICameraModeMapper mMapper;
        private final CameraModes mMode;

        ChangeModeCommand(ICameraModeMapper mapper, CameraModes mode) {
            mMapper = mapper;
            mMode = mode;
        }

        @Override
        public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
            Pair<Integer, Integer> value = mMapper.getModeValue(mMode);
            // -1 marks a mode this camera does not have: nothing is sent.
            if (value.first < 0 || value.second < 0) {
                return new CameraCommandResult<>("Invalid command input. " + mMode + " is not supported on this camera");
            }
            return new CameraCommandResult<>(sender.sendCommand(String.format(Locale.US,
                    "/command/sub_mode?mode=%d&sub_mode=%d", value.first, value.second)));
        }

        @Override
        public String getCommandKey() {
            return "GPCAMERA_MODE";
        }
    }

    /**
     * Restarts or stops the camera's preview stream.
     */
    static class PreviewCommand extends CameraCommandBase<Void> {
        private final boolean mEnabled;

        PreviewCommand(boolean enabled) {
            mEnabled = enabled;
        }

        @Override
        public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
            return new CameraCommandResult<>(sender.sendCommand("/execute?p1=gpStream&c1=" + (mEnabled ? "restart" : "stop")));
        }

        @Override
        public String getCommandKey() {
            return "GPCAMERA_PREVIEW_ENABLED";
        }
    }
}
