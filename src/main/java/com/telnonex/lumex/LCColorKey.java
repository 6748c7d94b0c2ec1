package com.telnonex.lumex;

/**
 * @brief Color keys that allow quick access to a list of oft used colors
 */
public enum LCColorKey {
    /**
     * These constants carry no fields; each is only a lookup key.
     */
    BlackColor,
    BlueColor,
    GreenColor,
    RedColor,
    OrangeColor,
    YellowColor;
}
