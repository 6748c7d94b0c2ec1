/*
 * Gives every command a failing default for each transport, so a command overrides only the
 * transports it can run over. getCommandKey stays abstract and must come from the subclass.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * Base for commands: a transport a command does not override fails with a message.
 */
public abstract class CameraCommandBase<T> implements ICameraCommand<T> {

    @Override
    public CameraCommandResult<T> execute(GpControlHttpCommandSender sender) {
        return unsupported("GpControl");
    }

    @Override
    public CameraCommandResult<T> execute(LegacyCameraCommandSender sender) {
        return unsupported("legacy");
    }

    @Override
    public CameraCommandResult<T> execute(BleCommandSender sender) {
        return unsupported("BLE");
    }

    private CameraCommandResult<T> unsupported(String transport) {
        // Uses the message-only constructor, so the result is a failure with no data, e.g.
        // "GPCAMERA_POWER_ID is not supported over legacy".
        return new CameraCommandResult<>(getCommandKey() + " is not supported over " + transport);
    }

    @Override
    public String toString() {
        // Reads e.g. "CameraPowerCommand[GPCAMERA_POWER_ID]".
        return getClass().getSimpleName() + "[" + getCommandKey() + "]";
    }
}
