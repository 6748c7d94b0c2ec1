/*
 * Immutable holder of the camera facts decoded from an advertisement, assembled with the mutable
 * Builder and copied field by field by the private constructor. The builder's strings start empty
 * rather than null, and its number and flags start at their zero values, so any value never set
 * reads as empty, 0 or false. Two builder setters accept a value but store nothing and only return
 * the builder.
 */
package com.torterex.wsdk.domain.camera.network.ble;

/**
 * What a camera tells about itself in its BLE advertisement (see BleCameraScanDataParser). The
 * no-argument instance holds no data: flags false, model 0, empty strings.
 */
public class BleCameraScanData {

    /**
     * 0 when no model was set.
     */
    public final int CameraModelId;
    /**
     * An empty string unless set; it is null only if a caller passes null to the builder.
     */
    public final String CameraPartialWifiMacAddress;
    public final String CameraPartialSerialNumber;
    public final boolean IsHostPowerOn;
    public final boolean IsWifiOn;
    public final boolean IsPairing;
    public final boolean IsCentralRole;
    public final boolean IsNewMediaAvailable;
    public final boolean SupportsCameraControl;
    public final boolean SupportsBleSensorData;
    public final boolean SupportsWidebandAudio;
    public final boolean IsWireless20Camera;
    public final boolean SupportsSoftTubes;

    /**
     * Passes a fresh builder, so every field takes the builder's initial value.
     */
    public BleCameraScanData() {
        this(new Builder());
    }

    /**
     * Copies each builder field once, so later changes to the builder do not affect this instance.
     */
    private BleCameraScanData(Builder builder) {
        CameraModelId = builder.mCameraModelId;
        CameraPartialWifiMacAddress = builder.mCameraPartialWifiMacAddress;
        CameraPartialSerialNumber = builder.mCameraPartialSerialNumber;
        IsHostPowerOn = builder.mHostPowerOn;
        IsWifiOn = builder.mWifiOn;
        IsPairing = builder.mPairing;
        IsCentralRole = builder.mCentralRole;
        IsNewMediaAvailable = builder.mNewMediaAvailable;
        SupportsCameraControl = builder.mSupportsCameraControl;
        SupportsBleSensorData = builder.mSupportsBleSensorData;
        SupportsWidebandAudio = builder.mSupportsWidebandAudio;
        IsWireless20Camera = builder.mWireless20Camera;
        SupportsSoftTubes = builder.mSupportsSoftTubes;
    }

    @Override
    public String toString() {
        // Shows only some fields; the central role, new media, sensor data, wideband audio,
        // Wireless 2.0 and soft tubes flags are left out.
        return "BleCameraScanData{model=" + CameraModelId + ", wifiMac=" + CameraPartialWifiMacAddress
                + ", serial=" + CameraPartialSerialNumber + ", power=" + IsHostPowerOn + ", wifi=" + IsWifiOn
                + ", pairing=" + IsPairing + ", control=" + SupportsCameraControl + "}";
    }

    /**
     * Plain mutable fields with no synchronization, so one builder should be filled from a single
     * thread.
     */
    public static class Builder {
        private int mCameraModelId;
        /**
         * These start empty so that an advertisement lacking these parts still gives non-null
         * strings.
         */
        private String mCameraPartialWifiMacAddress = "";
        private String mCameraPartialSerialNumber = "";
        private boolean mHostPowerOn;
        private boolean mWifiOn;
        private boolean mPairing;
        private boolean mCentralRole;
        private boolean mNewMediaAvailable;
        private boolean mSupportsCameraControl;
        private boolean mSupportsBleSensorData;
        private boolean mSupportsWidebandAudio;
        private boolean mWireless20Camera;
        private boolean mSupportsSoftTubes;

        public Builder setCameraModelId(int cameraModelId) {
            mCameraModelId = cameraModelId;
            return this;
        }

        /** The hash is not kept. */
        public Builder setCameraHash(String cameraHash) {
            return this;
        }

        public Builder setCameraPartialWifiMacAddress(String partialWifiMacAddress) {
            // Stores the argument as given, including null; only the initial value is guaranteed
            // non-null.
            mCameraPartialWifiMacAddress = partialWifiMacAddress;
            return this;
        }

        public Builder setCameraPartialSerialNumber(String partialSerialNumber) {
            mCameraPartialSerialNumber = partialSerialNumber;
            return this;
        }

        public Builder setHostPowerOn(boolean hostPowerOn) {
            mHostPowerOn = hostPowerOn;
            return this;
        }

        public Builder setWifiOn(boolean wifiOn) {
            mWifiOn = wifiOn;
            return this;
        }

        public Builder setPairing(boolean pairing) {
            mPairing = pairing;
            return this;
        }

        public Builder setCentralRole(boolean centralRole) {
            mCentralRole = centralRole;
            return this;
        }

        public Builder setNewMediaAvailable(boolean newMediaAvailable) {
            mNewMediaAvailable = newMediaAvailable;
            return this;
        }

        public Builder setSupportsCameraControl(boolean supportsCameraControl) {
            mSupportsCameraControl = supportsCameraControl;
            return this;
        }

        public Builder setSupportsBleSensorData(boolean supportsBleSensorData) {
            mSupportsBleSensorData = supportsBleSensorData;
            return this;
        }

        public Builder setSupportsWidebandAudio(boolean supportsWidebandAudio) {
            mSupportsWidebandAudio = supportsWidebandAudio;
            return this;
        }

        /** The flag is not kept. */
        public Builder setSupportsBleMasterAndSlave(boolean supportsBleMasterAndSlave) {
            return this;
        }

        public Builder setWireless20Camera(boolean wireless20Camera) {
            mWireless20Camera = wireless20Camera;
            return this;
        }

        public Builder setSupportsSoftTubes(boolean supportsSoftTubes) {
            mSupportsSoftTubes = supportsSoftTubes;
            return this;
        }

        /**
         * Can be called more than once; each call copies the builder's current values into a new,
         * separate instance.
         */
        public BleCameraScanData build() {
            return new BleCameraScanData(this);
        }
    }
}
