package com.torterex.wsdk.domain.camera.connect.model;

import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

/**
 * The Wi-Fi network of a camera: its address, access point and the monitors to use.
 */
public class GpWifiNetworkConfiguration {

    /**
     * The address a camera has on its own access point. Setting the system property
     * "wsdk.camera.ip" replaces it.
     */
    public static final String DEFAULT_IP_ADDRESS = System.getProperty("wsdk.camera.ip", "10.5.5.9");

    private final String mIpAddress;
    private final String mMacAddress;
    private final String mSsid;
    private final IDisconnectionMonitor mDisconnectionMonitor;
    private final ICameraNetworkMonitor mCameraNetworkDetector;

    private GpWifiNetworkConfiguration(Builder builder) {
        mIpAddress = builder.mIpAddress;
        mMacAddress = builder.mMacAddress;
        mSsid = builder.mSsid;
        mDisconnectionMonitor = builder.mDisconnectionMonitor;
        mCameraNetworkDetector = builder.mCameraNetworkDetector;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getSsid() {
        return mSsid;
    }

    /**
     * @return the monitor to use, or null to have one made for the network
     */
    public IDisconnectionMonitor getDisconnectionMonitor() {
        return mDisconnectionMonitor;
    }

    /**
     * @return the detector to use; {@link ICameraNetworkMonitor#EMPTY} when none was given
     */
    public ICameraNetworkMonitor getCameraNetworkDetector() {
        return mCameraNetworkDetector;
    }

    public static class Builder {
        private String mIpAddress = DEFAULT_IP_ADDRESS;
        private String mMacAddress;
        private String mSsid;
        private IDisconnectionMonitor mDisconnectionMonitor;
        private ICameraNetworkMonitor mCameraNetworkDetector = ICameraNetworkMonitor.EMPTY;

        public Builder setIpAddress(String ipAddress) {
            mIpAddress = ipAddress;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            mMacAddress = macAddress;
            return this;
        }

        public Builder setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public Builder setDisconnectionMonitor(IDisconnectionMonitor disconnectionMonitor) {
            mDisconnectionMonitor = disconnectionMonitor;
            return this;
        }

        public Builder setCameraNetworkDetector(ICameraNetworkMonitor cameraNetworkDetector) {
            mCameraNetworkDetector = cameraNetworkDetector;
            return this;
        }

        public GpWifiNetworkConfiguration build() {
            return new GpWifiNetworkConfiguration(this);
        }
    }
}
