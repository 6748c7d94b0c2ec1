package com.torterex.wsdk.domain.camera.sender;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

/**
 * Sends commands to a camera.
 */
public interface ICameraCommandSender {

    /**
     * @return true if this sender can send the command at all
     */
    boolean isCommandSupported(String commandKey);

    /**
     * @return true if this sender can send the command now
     */
    boolean isCommandAvailable(String commandKey);

    <T> CameraCommandResult<T> process(ICameraCommand<T> command);

    void restartCommandSender();

    void finish();

    /**
     * Sends nothing: every command fails.
     */
    ICameraCommandSender EMPTY = new ICameraCommandSender() {
        @Override
        public boolean isCommandSupported(String commandKey) {
            return false;
        }

        @Override
        public boolean isCommandAvailable(String commandKey) {
            return false;
        }

        @Override
        public <T> CameraCommandResult<T> process(ICameraCommand<T> command) {
            return new CameraCommandResult<>("No command sender for " + command.getCommandKey());
        }

        @Override
        public void restartCommandSender() {
            // nothing to restart
        }

        @Override
        public void finish() {
            // nothing to finish
        }
    };
}
