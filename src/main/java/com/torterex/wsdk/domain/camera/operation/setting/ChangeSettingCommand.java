package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.Locale;

/**
 * Selects a setting option: the option's operation (e.g. "/setting/2" or the legacy "camera/VV")
 * is sent with the option's value.
 */
public class ChangeSettingCommand extends CameraCommandBase<Void> {

    private final SettingOption mOption;

    public ChangeSettingCommand(SettingOption option) {
        mOption = option;
    }

    /**
     * The value is the last path segment, e.g. "/setting/2/1".
     */
    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
        return new CameraCommandResult<>(sender.sendCommand(mOption.getOperation() + "/" + mOption.getValue()));
    }

    /**
     * The value is sent as one escaped hex byte, e.g. 5 as "%05".
     */
    @Override
    public CameraCommandResult<Void> execute(LegacyCameraCommandSender sender) {
        String value = String.format(Locale.US, "%%%02x", mOption.getValue());
        return new CameraCommandResult<>(sender.sendCommand(mOption.getOperation(), value, ParameterFlag.FLAG_NONE));
    }

    @Override
    public CameraCommandResult<Void> execute(BleCommandSender sender) {
        byte[] command = BleCommandSender.getSettingCommandValue(mOption.getOperation(), mOption.getValue());
        if (command == null) {
            return new CameraCommandResult<>("Invalid setting for BLE: " + mOption.getOperation());
        }
        return new CameraCommandResult<>(sender.sendSetSetting(command));
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_CHANGE_SETTING";
    }
}
