package com.torterex.wsdk.domain.appRoll.constants;

/**
 * Which camera of a 3D pair a file came from.
 */
public enum Camera3dPosition {
    NONE,
    LEFT,
    RIGHT
}
