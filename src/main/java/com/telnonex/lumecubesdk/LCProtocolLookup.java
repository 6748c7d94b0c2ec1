package com.telnonex.lumecubesdk;

import java.util.Locale;

/**
 * Builds the 8-hex-digit (4 byte) commands written to a light. Every command has the same shape,
 * as the fixed codes in LCFlashControl show ("FCA00000" video light off, "FCC00100"/"FCC00000"
 * opto trigger on/off, "FCC00300"/"FCC00200" dive mode on/off):
 *
 * byte 0: FC, the command header
 * byte 1: high nibble the family (A video light, B strobe, C setting, D flash), low nibble the
 *         family's timing (video duration, strobe frequency or flash duration ordinal; 0 for C)
 * byte 2: the level (video/strobe brightness 0..100, flash brightness ordinal, setting value)
 * byte 3: 00
 */
public class LCProtocolLookup {

    private static final int FAMILY_VIDEO = 0xA;
    private static final int FAMILY_STROBE = 0xB;
    private static final int FAMILY_FLASH = 0xD;

    /**
     * Brightness 0 turns the light off, which gives "FCA00000".
     */
    public static String getHexCodeForVideoLightWithBrightnessAndDuration(int brightness, VideoDuration duration) {
        return hexCode(FAMILY_VIDEO, duration.ordinal(), percent(brightness));
    }

    public static String getHexCodeForStrobeLightWithBrightnessAndFrequency(int brightness, StrobeFrequency frequency) {
        return hexCode(FAMILY_STROBE, frequency.ordinal(), percent(brightness));
    }

    public static String getHexCodeForFlashWithBrightnessAndDuration(FlashBrightness brightness, FlashDuration duration) {
        return hexCode(FAMILY_FLASH, duration.ordinal(), brightness.ordinal());
    }

    /**
     * Brightness is a percentage; values outside 0..100 are held to the nearest end.
     */
    private static int percent(int brightness) {
        return Math.max(0, Math.min(100, brightness));
    }

    private static String hexCode(int family, int timing, int level) {
        return String.format(Locale.US, "FC%X%X%02X00", family, timing, level);
    }
}
