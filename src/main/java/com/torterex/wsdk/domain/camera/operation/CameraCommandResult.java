package com.torterex.wsdk.domain.camera.operation;

/**
 * Outcome of a camera command: success flag, the data it produced and an error message.
 */
public class CameraCommandResult<T> {

    /**
     * A failure without data or message; the starting value of callers that retry.
     */
    @SuppressWarnings("rawtypes")
    public static final CameraCommandResult FAIL = new CameraCommandResult(false);

    private final boolean mSuccess;
    private final T mData;
    private final String mErrorMessage;

    public CameraCommandResult(boolean success) {
        this(success, null, null);
    }

    public CameraCommandResult(boolean success, T data) {
        this(success, data, null);
    }

    public CameraCommandResult(boolean success, T data, String errorMessage) {
        mSuccess = success;
        mData = data;
        mErrorMessage = errorMessage;
    }

    /**
     * A failure with the given message.
     */
    public CameraCommandResult(String errorMessage) {
        this(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public T getData() {
        return mData;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "CameraCommandResult{success=" + mSuccess + ", data=" + mData + ", error=" + mErrorMessage + "}";
    }
}
