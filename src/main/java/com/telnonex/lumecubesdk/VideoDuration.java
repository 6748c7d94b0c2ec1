package com.telnonex.lumecubesdk;

/**
 * How long a video light stays on. AlwaysOn keeps it on until it is turned off.
 */
public enum VideoDuration {

    AlwaysOn,

}
