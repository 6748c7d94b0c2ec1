/*
 * Wraps setup actions as commands processed by the owning camera, so the choice of transport and
 * the command checks happen there; the gateway itself keeps only the camera.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Date;

/**
 * Setup operations of one camera: locate (the camera beeps and blinks) and its date and time.
 */
public class GpSetupGateway {

    private final GoProCamera mCamera;

    public GpSetupGateway(GoProCamera camera) {
        mCamera = camera;
    }

    public CameraCommandResult<Void> setLocate(boolean on) {
        return mCamera.process(new LocateCommand(on));
    }

    /**
     * Sets the camera's clock.
     */
    public CameraCommandResult<Void> setDateTime(Date date) {
        return mCamera.process(new SetDateTimeCommand(date));
    }

    /**
     * Has no BLE overload, so over BLE the base failure is returned; its key is listed only among
     * the Wi-Fi commands in CommandConfig.
     */
    static class LocateCommand extends CameraCommandBase<Void> {
        private final boolean mOn;

        LocateCommand(boolean on) {
            mOn = on;
        }

        @Override
        public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
            // GpControl takes the flag as a "1" or "0" parameter.
            return new CameraCommandResult<>(sender.sendCommand("/command/system/locate", mOn ? "1" : "0"));
        }

        @Override
        public CameraCommandResult<Void> execute(LegacyCameraCommandSender sender) {
            // Legacy takes the same flag as one escaped byte, "%01" for on and "%00" for off, with
            // no extra parameter flags.
            return new CameraCommandResult<>(sender.sendCommand("camera/LL", mOn ? "%01" : "%00", ParameterFlag.FLAG_NONE));
        }

        @Override
        public String getCommandKey() {
            return "GPCAMERA_LOCATE_ID";
        }
    }
}
