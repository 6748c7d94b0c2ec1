package com.torterex.wsdk.domain.camera.network.ble;

/**
 * BLE timing shared by requests and scanners.
 */
public class BleConfig {

    private static final int REQUEST_TIMEOUT_MS = 5000;
    private static final int SCAN_RESTART_INTERVAL_MS = 30000;
    private static final int SCAN_NOTIFICATION_INTERVAL_MS = 1000;

    /** How long one GATT request may take before it ends with TIMEOUT. */
    public static int getRequestTimeoutMs() {
        return REQUEST_TIMEOUT_MS;
    }

    /** A running scan is stopped and started again at this interval. */
    public static int getScanRestartIntervalMs() {
        return SCAN_RESTART_INTERVAL_MS;
    }

    /** Least time between two scan result notifications when the list did not change. */
    public static int getScanNotificationIntervalMs() {
        return SCAN_NOTIFICATION_INTERVAL_MS;
    }
}
