/*
 * Converts between byte arrays and unsigned numbers or UTF-8 text, and formats arrays for logs.
 * Readers check bounds first and return a caller-supplied default instead of throwing; intToBytes
 * emits the shortest big-endian form, which getIntFromUnsignedBytes reads back when bigEndian is
 * true.
 */
package com.torterex.common;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte array helpers. Multi-byte values are big-endian (most significant byte first).
 */
public final class GPByteUtils
{

    public static final byte[] EMPTY_BYTES = new byte[0];

    private GPByteUtils()
    {
    }

    public static boolean isEmpty(byte[] bytes)
    {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Null equals only null.
     */
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    public static int unsignedByteToInt(byte b)
    {
        // Masking drops sign extension, so byte -1 (0xff) becomes 255 rather than -1.
        return b & 0xFF;
    }

    public static boolean canFitInOneUnsignedByte(int value)
    {
        return value >= 0 && value <= 0xFF;
    }

    /**
     * Shortest big-endian form of a non-negative value (0 gives one zero byte); a negative value
     * gives defaultValue.
     */
    public static byte[] intToBytes(int value, byte[] defaultValue)
    {
        if (value < 0)
        {
            return defaultValue;
        }
        int length = 1;
        // Grow the length while higher bytes remain: for 0x1234, 0x1234 >>> 8 is 0x12 so length
        // becomes 2, then 0x1234 >>> 16 is 0 and the loop stops.
        while (length < 4 && (value >>> (8 * length)) != 0)
        {
            length++;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // Bytes are filled from the top down: for 0x1234, bytes[0] is 0x12 and bytes[1] is
            // 0x34.
            bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    /**
     * Reads length bytes (1 to 4) at offset as one number; defaultValue when out of range.
     */
    public static int getIntFromUnsignedBytes(byte[] bytes, int offset, int length, int defaultValue,
                                              boolean bigEndian)
    {
        if (length > 4)
        {
            return defaultValue;
        }
        // Four bytes can exceed int range; the cast keeps the low 32 bits, so ff ff ff ff gives
        // -1.
        return (int) getLongFromUnsignedBytes(bytes, offset, length, defaultValue, bigEndian);
    }

    public static long getLongFromUnsignedBytes(byte[] bytes, int offset, int length, long defaultValue,
                                                boolean bigEndian)
    {
        if (bytes == null || offset < 0 || length < 1 || length > 8 || offset + length > bytes.length)
        {
            return defaultValue;
        }
        long result = 0;
        for (int i = 0; i < length; i++)
        {
            // Little-endian reads from the last byte backwards, so the shift still builds the most
            // significant byte first: bytes 34 12 give 0x1234.
            int index = bigEndian ? offset + i : offset + length - 1 - i;
            result = (result << 8) | unsignedByteToInt(bytes[index]);
        }
        return result;
    }

    public static String getStringFromBytes(byte[] bytes, int offset, int length, String defaultValue)
    {
        if (bytes == null || offset < 0 || length < 0 || offset + length > bytes.length)
        {
            return defaultValue;
        }
        return new String(bytes, offset, length, Charset.forName("UTF-8"));
    }

    /**
     * Hex dump such as "[3] 01 0a ff".
     */
    public static String dumpBytes(byte[] bytes)
    {
        if (bytes == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[" + bytes.length + "]");
        for (byte b : bytes)
        {
            // The mask makes negative bytes print as two hex digits instead of a sign-extended
            // value.
            sb.append(String.format(" %02x", b & 0xFF));
        }
        return sb.toString();
    }
}
