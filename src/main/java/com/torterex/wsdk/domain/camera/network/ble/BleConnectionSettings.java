package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Timeouts and retry counts of a BLE camera connection (Wireless20Device and its reconnect loop).
 */
public class BleConnectionSettings {

    public static final BleConnectionSettings DEFAULT = Builder.createDefault().build();

    /** Bond again even when the device is already bonded. */
    public final boolean ForcePairing;
    public final int PairingTimeoutMs;
    /** Time to find the camera by scan when only a filter is known. */
    public final int ScanTimeoutMs;
    /** Time for the GATT connection and for service discovery, each. */
    public final int ConnectTimeoutMs;
    /** Wait between two reconnect attempts. */
    public final int ConnectRetryWaitMs;
    public final int ReconnectRetries;
    /** How often one reconnect loop may restart Bluetooth after a fatal stack error. */
    public final int ReconnectBluetoothRestarts;
    public final int BleEnableTimeoutMs;

    private BleConnectionSettings(Builder builder) {
        ForcePairing = builder.mForcePairing;
        PairingTimeoutMs = builder.mPairingTimeoutMs;
        ScanTimeoutMs = builder.mScanTimeoutMs;
        ConnectTimeoutMs = builder.mConnectTimeoutMs;
        ConnectRetryWaitMs = builder.mConnectRetryWaitMs;
        ReconnectRetries = builder.mReconnectRetries;
        ReconnectBluetoothRestarts = builder.mReconnectBluetoothRestarts;
        BleEnableTimeoutMs = builder.mBleEnableTimeoutMs;
    }

    public static class Builder {
        private boolean mForcePairing;
        private int mPairingTimeoutMs;
        private int mScanTimeoutMs;
        private int mConnectTimeoutMs;
        private int mConnectRetryWaitMs;
        private int mReconnectRetries;
        private int mReconnectBluetoothRestarts;
        private int mBleEnableTimeoutMs;

        public static Builder createDefault() {
            Builder builder = new Builder();
            builder.mForcePairing = false;
            builder.mPairingTimeoutMs = 30000;
            builder.mScanTimeoutMs = 10000;
            builder.mConnectTimeoutMs = 10000;
            builder.mConnectRetryWaitMs = 5000;
            builder.mReconnectRetries = 5;
            builder.mReconnectBluetoothRestarts = 1;
            builder.mBleEnableTimeoutMs = 5000;
            return builder;
        }

        public BleConnectionSettings build() {
            return new BleConnectionSettings(this);
        }
    }
}
