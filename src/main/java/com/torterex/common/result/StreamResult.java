package com.torterex.common.result;

/**
 * Outcome of a stream copy: result, HTTP response code and the exception, if any.
 */
public class StreamResult {

    public enum Result {
        Success,
        Failure,
        Canceled
    }

    private final Result mResult;
    private final int mResponseCode;
    private final Exception mException;

    public StreamResult(Result result, int responseCode) {
        this(result, responseCode, null);
    }

    public StreamResult(Result result, int responseCode, Exception exception) {
        mResult = result;
        mResponseCode = responseCode;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mResult == Result.Success;
    }

    public Result getResult() {
        return mResult;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Exception getException() {
        return mException;
    }
}
