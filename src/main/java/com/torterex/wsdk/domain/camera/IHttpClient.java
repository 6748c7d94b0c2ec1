/*
 * Camera HTTP access in three forms: responses decoded by a handler, raw GET bytes with their
 * status, and a host-plus-command call that reports failure only by exception.
 */
package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;

/**
 * HTTP access to a camera.
 */
public interface IHttpClient {

    <T> HttpResponse<T> send(String uri, int connectTimeout, int readTimeout,
                             IHttpResponseHandler<T> responseHandler) throws IOException;

    /**
     * @return the body and the status code
     */
    Pair<byte[], Integer> sendGETHttpResponse(String uri, int timeout) throws Exception;

    /**
     * Returns nothing, so a caller learns of failure only through IOException or
     * StatusResponseException.
     */
    void sendToBoss(String host, String command, int connectTimeout, int readTimeout)
            throws IOException, StatusResponseException;
}
