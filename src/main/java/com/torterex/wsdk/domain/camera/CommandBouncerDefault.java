package com.torterex.wsdk.domain.camera;

/**
 * Refuses commands the camera's state makes pointless: the shutter without room on an SD card.
 */
public class CommandBouncerDefault {

    /**
     * Whether a command was refused, and why.
     */
    public static class BouncerResult {
        public final boolean IsBounced;
        public final String Message;

        BouncerResult(boolean isBounced, String message) {
            IsBounced = isBounced;
            Message = message;
        }
    }

    private static final BouncerResult PASS = new BouncerResult(false, null);

    public BouncerResult analyze(String commandKey, CameraFacade cameraFacade) {
        if ("GPCAMERA_SHUTTER".equals(commandKey)) {
            if (cameraFacade.isSDMissing()) {
                return new BouncerResult(true, "No SD card in the camera");
            }
            if (cameraFacade.isSDFull()) {
                return new BouncerResult(true, "SD card is full");
            }
        }
        return PASS;
    }
}
