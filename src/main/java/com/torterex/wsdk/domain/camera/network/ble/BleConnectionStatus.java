package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Outcome of a (re)connect: success, or a BleErrorEnum code with the GATT stack's own status
 * (e.g. 133, a fatal stack error) kept apart so callers can decide to restart Bluetooth.
 */
public class BleConnectionStatus {

    private final int mErrorCode;
    private final int mSystemErrorCode;
    private final String mMessage;

    private BleConnectionStatus(int errorCode, int systemErrorCode, String message) {
        mErrorCode = errorCode;
        mSystemErrorCode = systemErrorCode;
        mMessage = message;
    }

    static BleConnectionStatus success() {
        return new BleConnectionStatus(0, 0, "");
    }

    static BleConnectionStatus error(int errorCode, int systemErrorCode, String message) {
        return new BleConnectionStatus(errorCode, systemErrorCode, message);
    }

    public boolean isSuccess() {
        return mErrorCode == 0;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getSystemErrorCode() {
        return mSystemErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
