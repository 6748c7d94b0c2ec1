package com.torterex.wsdk.domain.camera;

/**
 * HTTP status code with the handled body (null when the request did not succeed).
 */
public class HttpResponse<T> {

    private final int mResponseCode;
    private final T mBody;

    public HttpResponse(int responseCode, T body) {
        mResponseCode = responseCode;
        mBody = body;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public T getBody() {
        return mBody;
    }
}
