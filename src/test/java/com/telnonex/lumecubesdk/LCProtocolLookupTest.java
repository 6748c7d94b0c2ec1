/*
 * Checks the hex command strings that LCProtocolLookup builds for video, strobe and flash, and
 * their conversion to bytes by Utilities.
 */
package com.telnonex.lumecubesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LCProtocolLookupTest {

    @Test
    public void videoLightCodesCarryPercentBrightnessAndMatchTheFixedOffCode() {
        // Brightness is written as a hex percent: 50 becomes 0x32, 180 is capped at 100 (0x64),
        // and -5 is raised to 0, matching the off code.
        assertEquals("FCA00000", LCProtocolLookup.getHexCodeForVideoLightWithBrightnessAndDuration(0, VideoDuration.AlwaysOn));
        assertEquals("FCA03200", LCProtocolLookup.getHexCodeForVideoLightWithBrightnessAndDuration(50, VideoDuration.AlwaysOn));
        assertEquals("FCA06400", LCProtocolLookup.getHexCodeForVideoLightWithBrightnessAndDuration(180, VideoDuration.AlwaysOn));
        assertEquals("FCA00000", LCProtocolLookup.getHexCodeForVideoLightWithBrightnessAndDuration(-5, VideoDuration.AlwaysOn));
    }

    @Test
    public void strobeCodesCarryFrequencyAndBrightness() {
        // The third hex digit changes with frequency, and the following byte is brightness: 25
        // gives 0x19 and 10 gives 0x0A.
        assertEquals("FCB01900", LCProtocolLookup.getHexCodeForStrobeLightWithBrightnessAndFrequency(25, StrobeFrequency.HalfHertz));
        assertEquals("FCB36400", LCProtocolLookup.getHexCodeForStrobeLightWithBrightnessAndFrequency(100, StrobeFrequency.TwoHertz));
        assertEquals("FCB60A00", LCProtocolLookup.getHexCodeForStrobeLightWithBrightnessAndFrequency(10, StrobeFrequency.TenHertz));
    }

    @Test
    public void flashCodesCarryDurationAndBrightnessSteps() {
        // Flash codes use enum steps, not percents: full brightness with one second encodes as all
        // zeros.
        assertEquals("FCD00000", LCProtocolLookup.getHexCodeForFlashWithBrightnessAndDuration(FlashBrightness.FullBrightness, FlashDuration.OneSecond));
        assertEquals("FCD20300", LCProtocolLookup.getHexCodeForFlashWithBrightnessAndDuration(FlashBrightness.QuarterBrightness, FlashDuration.QuarterSecond));
        assertEquals("FCDD0800", LCProtocolLookup.getHexCodeForFlashWithBrightnessAndDuration(FlashBrightness.OneTwentyEighthBrightness, FlashDuration.EightThousandthSecond));
    }

    @Test
    public void hexCodesBecomeTheBytesWritten() {
        // Two hex digits make one byte, in either case; 0xFC and 0xC0 become negative Java bytes.
        assertArrayEquals(new byte[] {(byte) 0xFC, (byte) 0xC0, 0x03, 0x00}, Utilities.hexStringToByteArray("FCC00300"));
        assertArrayEquals(new byte[] {(byte) 0xFC, (byte) 0xA0, 0x64, 0x00}, Utilities.hexStringToByteArray("fca06400"));
    }
}
