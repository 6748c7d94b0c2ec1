package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Outcome of a command sent over BLE: the response packet on success, else an error code (see
 * BleErrorEnum, or the sender's own negative codes) and message.
 */
public class BleCommandResult {

    public final boolean IsSuccess;
    public final int ErrorCode;
    public final String ErrorMessage;
    public final BlePacket Data;

    private BleCommandResult(boolean isSuccess, int errorCode, String errorMessage, BlePacket data) {
        IsSuccess = isSuccess;
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
        Data = data;
    }

    public static class Builder {
        private boolean mIsSuccess;
        private int mErrorCode;
        private String mErrorMessage = "";
        private BlePacket mData;

        public Builder setSuccess(BlePacket data) {
            mIsSuccess = true;
            mData = data;
            return this;
        }

        public Builder setError(int errorCode, String errorMessage) {
            mIsSuccess = false;
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            return this;
        }

        public BleCommandResult build() {
            return new BleCommandResult(mIsSuccess, mErrorCode, mErrorMessage, mData);
        }
    }
}
