/*
 * Immutable outcome of a stream copy: one of Success, Failure or Canceled, plus the HTTP response
 * code that came with it. isSuccessful is true only for Success, so Failure and Canceled both read
 * as unsuccessful.
 */
package com.torterex.common.result;

/**
 * Outcome of a stream copy: result and HTTP response code.
 */
public class StreamResult {

    public enum Result {
        Success,
        Failure,
        Canceled
    }

    private final Result mResult;
    private final int mResponseCode;

    public StreamResult(Result result, int responseCode) {
        mResult = result;
        mResponseCode = responseCode;
    }

    public StreamResult(Result result, int responseCode, Exception exception) {
        this(result, responseCode);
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
}
