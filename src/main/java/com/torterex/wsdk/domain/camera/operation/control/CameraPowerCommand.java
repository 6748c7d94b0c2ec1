/*
 * Sleep goes over GpControl HTTP or BLE, and wake only over BLE; the legacy overload is inherited,
 * so there it fails with the base message.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleConstants;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.CommandUtils;

/**
 * Puts the camera to sleep, or wakes it. Over Wi-Fi only sleep can be sent: a sleeping camera
 * does not answer HTTP. Over BLE both are sent.
 */
public class CameraPowerCommand extends CameraCommandBase<Void> {

    private static final String GPCONTROL_SLEEP = "/command/system/sleep";

    /**
     * GpControlGateway.sendPower passes !inSleep, so a sleep request arrives here as false.
     */
    private final boolean mPowerOn;

    public CameraPowerCommand(boolean powerOn) {
        mPowerOn = powerOn;
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
        // Refused before anything is sent, so a power-on request over Wi-Fi never reaches the
        // camera.
        if (mPowerOn) {
            return new CameraCommandResult<>("Power on is not supported over Wi-Fi");
        }
        return new CameraCommandResult<>(sender.sendCommand(GPCONTROL_SLEEP));
    }

    @Override
    public CameraCommandResult<Void> execute(BleCommandSender sender) {
        // Both directions share one expected reply, BleConstants.POWER_RESPONSE; for sleep, the
        // last argument reads "GPCAMERA_POWER_ID on=false".
        byte[] command = mPowerOn ? BleConstants.POWER_ON : BleConstants.POWER_SLEEP;
        return CommandUtils.sendCameraControlCommand(sender, getCommandKey(), command,
                BleConstants.POWER_RESPONSE, getCommandKey() + " on=" + mPowerOn);
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_POWER_ID";
    }
}
