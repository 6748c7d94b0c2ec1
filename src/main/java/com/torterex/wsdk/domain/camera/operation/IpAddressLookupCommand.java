package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * Looks up the camera's IP address from the Wi-Fi sender that would talk to it. Nothing is sent.
 */
public class IpAddressLookupCommand extends CameraCommandBase<String> {

    @Override
    public CameraCommandResult<String> execute(GpControlHttpCommandSender sender) {
        return new CameraCommandResult<>(true, sender.getIpAddress());
    }

    @Override
    public CameraCommandResult<String> execute(LegacyCameraCommandSender sender) {
        return new CameraCommandResult<>(true, sender.getIpAddress());
    }

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }
}
