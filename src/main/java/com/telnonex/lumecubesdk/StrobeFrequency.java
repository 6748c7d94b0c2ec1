package com.telnonex.lumecubesdk;

/**
 * Strobe frequencies, ordered from the slowest to the fastest.
 */
public enum StrobeFrequency {

    HalfHertz,
    OneHertz,
    OneAndHalfHertz,
    TwoHertz,
    ThreeHertz,
    FiveHertz,
    TenHertz,

}
