package com.telnonex.lumex;

/**
 * How long a light stays lit. Stored and shown by name; LumeLightArrayAdapter matches the
 * ordinals (Flash 0, Constant 1, HalfHertz 19 .. TenHertz 25), so keep the order.
 */
public enum LightDuration {
    Flash,
    Constant,
    Strobe1,
    Strobe2,
    OneMinute,
    TwoMinutes,
    FiveMinutes,
    TenMinutes,
    FifteenMinutes,
    TwentyMinutes,
    ThirtyMinutes,
    OneOneTwentyFifthSecond,
    OneSixtiethSecond,
    OneThirtiethSecond,
    OneFifteenthSecond,
    OneEighthSecond,
    OneQuarterSecond,
    OneHalfSecond,
    OneSecond,
    HalfHertz,
    OneHertz,
    OneAndHalfHertz,
    TwoHertz,
    ThreeHertz,
    FiveHertz,
    TenHertz
}
