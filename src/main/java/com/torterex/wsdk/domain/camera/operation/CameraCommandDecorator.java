/*
 * Forwards every overload and the command key to the wrapped command, so a subclass overrides only
 * the transports whose behaviour it changes; toString is not forwarded.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * Wraps a command; by default everything is passed to the wrapped command.
 */
public abstract class CameraCommandDecorator<T> implements ICameraCommand<T> {

    /**
     * Protected so subclasses can call the wrapped command around their own steps; a null command
     * is only noticed on the first call.
     */
    protected final ICameraCommand<T> mCommand;

    protected CameraCommandDecorator(ICameraCommand<T> command) {
        mCommand = command;
    }

    @Override
    public CameraCommandResult<T> execute(GpControlHttpCommandSender sender) {
        return mCommand.execute(sender);
    }

    @Override
    public CameraCommandResult<T> execute(LegacyCameraCommandSender sender) {
        return mCommand.execute(sender);
    }

    @Override
    public CameraCommandResult<T> execute(BleCommandSender sender) {
        return mCommand.execute(sender);
    }

    @Override
    public String getCommandKey() {
        return mCommand.getCommandKey();
    }
}
