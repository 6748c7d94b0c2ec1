package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Result of one GATT request: its data on success (a BlePacket, byte[] or null, by request type),
 * else a BleErrorEnum code and message.
 */
public class BleGattResult {

    private final boolean mIsSuccess;
    private final int mErrorCode;
    private final String mErrorMessage;
    private final Object mResultData;

    private BleGattResult(boolean isSuccess, int errorCode, String errorMessage, Object resultData) {
        mIsSuccess = isSuccess;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mResultData = resultData;
    }

    static BleGattResult success(Object resultData) {
        return new BleGattResult(true, 0, "", resultData);
    }

    static BleGattResult error(int errorCode, String errorMessage) {
        return new BleGattResult(false, errorCode, errorMessage, null);
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Object getResultData() {
        return mResultData;
    }
}
