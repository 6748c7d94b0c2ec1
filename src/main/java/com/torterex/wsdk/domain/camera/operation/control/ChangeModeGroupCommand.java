package com.torterex.wsdk.domain.camera.operation.control;

import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.CommandUtils;

/**
 * Change camera modes by group group (ie. video, photo)
 * The group is a logical grouping of camera primary modes. See the mode enum definitions for discussion on what mode is vs. group.
 */
public class ChangeModeGroupCommand extends CameraCommandBase<Void> {
    private final ICameraModeMapper mCameraModeMapper;
    private final String GPCONTROL = "/command/mode";
    private final CameraModes.ModeGroup mGroup;

    /**
     * @param cameraModeMapper Used to map enumerated camera modes into hardware values and vice versa.
     * @param group            The group value to change.
     */
    public ChangeModeGroupCommand(ICameraModeMapper cameraModeMapper, CameraModes.ModeGroup group) {
        mCameraModeMapper = cameraModeMapper;
        mGroup = group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender gpControlSender) {
        // A negative value means the mapper has no hardware value for this group on this camera,
        // so nothing is sent.
        int value = mCameraModeMapper.getGroupValue(mGroup);
        if (value < 0) {
            return createInvalidInputResponse();
        }

        // The mapped group value is sent as the parameter of the mode command.
        return new CameraCommandResult<>(gpControlSender.sendCommand(GPCONTROL, String.valueOf(value)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CameraCommandResult<Void> execute(LegacyCameraCommandSender legacyCameraCommandSender) {
        // Always fails without contacting the camera.
        return new CameraCommandResult<>("Unsupported operation on Hero 3+ and older cameras");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CameraCommandResult<Void> execute(BleCommandSender bleCommandSender) {
        int value = mCameraModeMapper.getGroupValue(mGroup);
        if (value < 0) {
            return createInvalidInputResponse();
        }

        // The cast keeps only the low 8 bits of the mapped value, so the mapper must return 0 to
        // 255 for the value to arrive intact; 258 would be sent as 2.
        byte[] setCameraMode = new byte[]{0x02, 0x01, (byte) value};
        // Any reply other than exactly these two bytes is reported as a failure by
        // sendCameraControlCommand.
        byte[] setCameraModeResponse = new byte[]{0x02, 0x00};
        String commandMessage = getCommandKey() + " group=" + mGroup.toString();
        return CommandUtils.sendCameraControlCommand(bleCommandSender, getCommandKey(), setCameraMode, setCameraModeResponse, commandMessage);
    }

    @NonNull
    private CameraCommandResult<Void> createInvalidInputResponse() {
        String errorMsg = "Invalid command input. " + mGroup + " is not supported on this camera";
        return new CameraCommandResult<>(errorMsg);
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_MODE";
    }
}
