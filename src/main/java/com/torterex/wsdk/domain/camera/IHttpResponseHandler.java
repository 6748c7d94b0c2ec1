package com.torterex.wsdk.domain.camera;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the body of a successful HTTP response into a value.
 */
public interface IHttpResponseHandler<T> {
    T handleResponse(InputStream inputStream) throws IOException;
}
