/*
 * Lists the flash brightness levels, ordered from full brightness down to one hundred
 * twenty-eighth brightness.
 */
package com.telnonex.lumecubesdk;

public enum FlashBrightness {

    FullBrightness,
    ThreeQuarterBrightness,
    HalfBrightness,
    QuarterBrightness,
    EighthBrightness,
    SixteenthBrightness,
    ThirtySecondBrightness,
    SixtyFourthBrightness,
    OneTwentyEighthBrightness,

}
