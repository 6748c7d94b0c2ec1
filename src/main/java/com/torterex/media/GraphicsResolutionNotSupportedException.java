package com.torterex.media;

/**
 * No GL surface of the requested resolution can be made on this device.
 */
public class GraphicsResolutionNotSupportedException extends GraphicsException {

    public GraphicsResolutionNotSupportedException(String message) {
        super(message);
    }
}
