package com.telnonex.lumex;

/**
 * The light families Mission Control groups its list by. Stored by name.
 */
public enum LightModel {
    UnknownPeripheral,
    TelnoNexPeripheral,
    TelnoNexV2Peripheral,
    LifeLitePeripheral,
    SumoPeripheral
}
