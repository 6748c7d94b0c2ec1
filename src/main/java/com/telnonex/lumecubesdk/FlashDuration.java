/*
 * Lists the flash durations, ordered from one second, the longest, down to one eight-thousandth of
 * a second, the shortest.
 */
package com.telnonex.lumecubesdk;

public enum FlashDuration {

    OneSecond,
    HalfSecond,
    QuarterSecond,
    EighthSecond,
    FifteenthSecond,
    ThirtiethSecond,
    SixtiethSecond,
    OneTwenthFifthSecond,
    TwoFiftiethSecond,
    FiveHundredthSecond,
    ThousandthSecond,
    TwentyFiveHundredthSecond,
    FiveThousandthSecond,
    EightThousandthSecond,

}
