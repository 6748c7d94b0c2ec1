/*
 * Holds a camera's self-reported identity as an immutable snapshot, built in one pass through
 * Builder. It is read afterwards through public final fields or the matching getters. Values are
 * copied from the builder once, in the private constructor, so later changes to a Builder do not
 * touch instances already built.
 */
package com.torterex.wsdk.domain.camera.operation.setup.model;

/**
 * What a camera reports about itself: firmware, model, access point and addresses.
 */
public class CameraHardwareInfo {

    /**
     * These are public and final, so callers may read either the fields or the getters; both give
     * the same values.
     */
    public final String FirmwareVersion;
    public final int ModelNumber;
    public final String ApSsid;
    public final String WifiMacAddress;
    /**
     * Stays false unless the builder sets it, just as ModelNumber stays 0 and each string left
     * unset stays null.
     */
    public final boolean DefaultCredentials;
    public final String SerialNumber;
    public final String BluetoothAddress;
    public final String WifiFirmwareVersion;

    private CameraHardwareInfo(Builder builder) {
        FirmwareVersion = builder.mFirmwareVersion;
        ModelNumber = builder.mModelNumber;
        // The builder calls this value mSsid and the getter is getSsid; all three names hold the
        // same value.
        ApSsid = builder.mSsid;
        WifiMacAddress = builder.mWifiMacAddress;
        DefaultCredentials = builder.mDefaultCredentials;
        SerialNumber = builder.mSerialNumber;
        BluetoothAddress = builder.mBluetoothAddress;
        WifiFirmwareVersion = builder.mWifiFirmwareVersion;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public int getModelNumber() {
        return ModelNumber;
    }

    public String getSsid() {
        return ApSsid;
    }

    public String getWifiMacAddress() {
        return WifiMacAddress;
    }

    public boolean isDefaultCredentials() {
        return DefaultCredentials;
    }

    public String getSerial() {
        return SerialNumber;
    }

    public String getWifiFirmwareVersion() {
        return WifiFirmwareVersion;
    }

    /**
     * The builder is mutable and each setter returns this so calls can be chained. build may be
     * called more than once, and each call gives a new instance holding the builder's values at
     * that moment.
     */
    public static class Builder {
        private String mFirmwareVersion;
        private int mModelNumber;
        private String mSsid;
        private String mWifiMacAddress;
        private boolean mDefaultCredentials;
        private String mSerialNumber;
        private String mBluetoothAddress;
        private String mWifiFirmwareVersion;

        public Builder setFirmwareVersion(String firmwareVersion) {
            mFirmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setModelNumber(int modelNumber) {
            mModelNumber = modelNumber;
            return this;
        }

        public Builder setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public Builder setWifiMacAddress(String wifiMacAddress) {
            mWifiMacAddress = wifiMacAddress;
            return this;
        }

        public Builder setDefaultCredentials(boolean defaultCredentials) {
            mDefaultCredentials = defaultCredentials;
            return this;
        }

        public Builder setSerialNumber(String serialNumber) {
            mSerialNumber = serialNumber;
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            mBluetoothAddress = bluetoothAddress;
            return this;
        }

        public Builder setWifiFirmwareVersion(String wifiFirmwareVersion) {
            mWifiFirmwareVersion = wifiFirmwareVersion;
            return this;
        }

        public CameraHardwareInfo build() {
            return new CameraHardwareInfo(this);
        }
    }
}
