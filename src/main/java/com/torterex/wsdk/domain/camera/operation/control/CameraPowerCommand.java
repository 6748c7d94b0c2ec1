package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

/**
 * Puts the camera to sleep, or wakes it. Over Wi-Fi only sleep can be sent: a sleeping camera
 * does not answer HTTP.
 */
public class CameraPowerCommand extends CameraCommandBase<Void> {

    private static final String GPCONTROL_SLEEP = "/command/system/sleep";

    private final boolean mPowerOn;

    public CameraPowerCommand(boolean powerOn) {
        mPowerOn = powerOn;
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
        if (mPowerOn) {
            return new CameraCommandResult<>("Power on is not supported over Wi-Fi");
        }
        return new CameraCommandResult<>(sender.sendCommand(GPCONTROL_SLEEP));
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_POWER_ID";
    }
}
