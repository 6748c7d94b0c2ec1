/*
 * Two-value enum, Camera or Video, with no fields or behavior of its own.
 */
package com.telnonex.lumex;

public enum LCMode {
    Camera,
    Video
}
