/*
 * Parses trimmed text into numbers, falling back to a given default, and splits a seconds count
 * into clock parts.
 */
package com.torterex.common;

/**
 * Lenient number parsing and duration splitting.
 */
public final class GPNumberUtil
{

    private GPNumberUtil()
    {
    }

    public static int tryParseInt(String value, int defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            // Trimming lets " 42 " parse as 42; empty or non-numeric text lands in the catch.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static float tryParseFloat(String value, float defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Splits seconds into {hours, minutes, seconds}.
     */
    public static int[] getHhMmSs(int durationInSeconds)
    {
        // For 3725 seconds: 3725 / 3600 is 1 hour, 125 / 60 is 2 minutes, and 3725 % 60 is 5
        // seconds.
        return new int[]{durationInSeconds / 3600, (durationInSeconds % 3600) / 60, durationInSeconds % 60};
    }
}
