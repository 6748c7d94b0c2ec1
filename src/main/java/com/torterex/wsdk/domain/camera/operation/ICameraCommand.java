package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * A camera command. The sender that processes it calls the overload of its own type, so the
 * command runs in that transport's form.
 */
public interface ICameraCommand<T> {

    CameraCommandResult<T> execute(GpControlHttpCommandSender sender);

    CameraCommandResult<T> execute(LegacyCameraCommandSender sender);

    CameraCommandResult<T> execute(BleCommandSender sender);

    /**
     * @return the key the camera's command list uses for this command
     */
    String getCommandKey();
}
