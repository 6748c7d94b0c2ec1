package com.telnonex.lumex;

/**
 * Connection and on/off state of a light. Stored by name.
 */
public enum LightStatus {
    StatusUnknown,
    Disconnected,
    Connected,
    Connected_OFF,
    Connected_ON
}
