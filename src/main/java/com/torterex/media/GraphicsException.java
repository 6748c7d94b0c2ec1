package com.torterex.media;

/**
 * A GL or EGL operation failed.
 */
public class GraphicsException extends Exception {

    public GraphicsException(String message) {
        super(message);
    }

    public GraphicsException(String message, Throwable cause) {
        super(message, cause);
    }
}
