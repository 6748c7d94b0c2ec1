/*
 * String helpers: joining collections and arrays through a print delegate, stripping quotes,
 * URL-encoding, formatting durations as clock strings, case-insensitive matching, hex and
 * length-prefixed encodings, padding, and splitting off a file extension. The methods are static
 * and independent, except that the join overloads without a delegate wrap toString in a
 * GPCommon.IPrintDelegate and pass it to their delegate-taking twins.
 */
package com.torterex.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.FormatFlagsConversionMismatchException;
import java.util.Iterator;
import java.util.Locale;

public class GPTextUtil
{

    public static <T> String join(Collection<T> collection, String delimeter)
    {
        // Elements are printed with toString, so a null element throws NullPointerException.
        return join(collection, new GPCommon.IPrintDelegate<T>()
        {
            @Override
            public String print(T t)
            {
                return t.toString();
            }
        }, delimeter);
    }

    public static <T> String join(Collection<T> collection, GPCommon.IPrintDelegate<T> printDelegate, String delimeter)
    {
        StringBuilder sb = new StringBuilder();
        // The delimiter is appended only when another element follows, so an empty collection
        // gives "" and ["a","b","c"] with "," gives "a,b,c".
        for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); )
        {
            sb.append(printDelegate.print(iterator.next()));
            if (iterator.hasNext())
            {
                sb.append(delimeter);
            }
            else
            {
                break;
            }
        }
        return sb.toString();
    }


    public static <T> String join(T[] array, String delimeter)
    {
        return join(array, new GPCommon.IPrintDelegate<T>()
        {
            @Override
            public String print(T t)
            {
                return t.toString();
            }
        }, delimeter);
    }

    public static <T> String join(T[] array, GPCommon.IPrintDelegate<T> printDelegate, String delimeter)
    {
        StringBuilder sb = new StringBuilder();
        // idx counts printed items; breaking after the last one keeps a trailing delimiter off,
        // and an empty array gives "".
        int collectionSize = array.length;
        int idx = 0;
        for (T item : array)
        {
            sb.append(printDelegate.print(item));
            if (idx++ == collectionSize - 1)
                break;
            sb.append(delimeter);

        }
        return sb.toString();
    }

    /**
     * Skips null elements and those whose toString is empty, and writes the delimiter only between
     * kept items: "," over ["a", null, "", "b"] gives "a,b".
     */
    public static String joinIgnoreEmpty(CharSequence delimiter, Object[] objects)
    {
        final StringBuilder sb = new StringBuilder();
        boolean skipDelimiter = true;
        for (final Object o : objects)
        {
            if (o != null && !TextUtils.isEmpty(o.toString()))
            {
                if (skipDelimiter)
                {
                    skipDelimiter = false;
                }
                else
                {
                    sb.append(delimiter);
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    public static String unquote(String value)
    {
        // Strips one pair of matching quotes, either both double or both single; a lone quote
        // character, or a value that starts with one kind and ends with the other, is returned
        // unchanged.
        if (value != null && value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'"))) )
        {
            return value.substring(1, value.length() - 1);
        }
        else
        {
            return value;
        }
    }

    public static String encodeValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        String encoded = value;
        try
        {
            // URLEncoder produces form encoding, which writes spaces as '+'; replacing them gives
            // "%20" as used in URL paths. A literal '+' in the input has already been encoded as
            // "%2B", so it is unaffected. On UnsupportedEncodingException the raw value is
            // returned.
            encoded = URLEncoder.encode(value, "UTF-8");
            encoded = encoded.replaceAll("\\+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Selects the layout used by getDurationString: for components of 0 hours, 1 minute and 5
     * seconds, ALWAYS_INCLUDE_HOURS gives "00:01:05", ALWAYS_INCLUDE_MINUTES gives "01:05", and
     * the other two give "1:05".
     */
    public enum TimeFormat
    {
        /**
         * Always include hours, even when zero.
         */
        ALWAYS_INCLUDE_HOURS,
        /**
         * Always include minutes, at least one zero.  But don't include hours when zero.  Shows MM:SS
         */
        ALWAYS_INCLUDE_MINUTES,
        /**
         * Always show minutes with only a single zero <mm>:<ss>.  Doesn't show hours when <hh> = 0.
         */
        ALWAYS_INCLUDE_MINUTES_ONE_ZERO,
        /**
         * Only include hours if present
         */
        INCLUDE_PRESENT,
    }

    public static String getDurationString(int durationInSeconds)
    {
        return getDurationString(durationInSeconds, TimeFormat.INCLUDE_PRESENT);
    }
    public static String getDurationString(int durationInSeconds, TimeFormat timeFormat) {
        String durationString = "";
        // Indexes 0, 1 and 2 of the array from GPNumberUtil.getHhMmSs are formatted as hours,
        // minutes and seconds; Locale.US keeps the digits ASCII whatever the device locale.
        int[] durationComponents = GPNumberUtil.getHhMmSs(durationInSeconds);
        switch (timeFormat)
        {
            case ALWAYS_INCLUDE_HOURS:
                durationString = String.format (Locale.US,"%02d:%02d:%02d", durationComponents[0],
                        durationComponents[1], durationComponents[2]);
                break;
            case ALWAYS_INCLUDE_MINUTES_ONE_ZERO:
                if (durationComponents[0] > 0)
                    durationString = String.format (Locale.US,"%d:%02d:%02d", durationComponents[0],
                            durationComponents[1], durationComponents[2]);
                else
                    durationString = String.format (Locale.US,"%d:%02d", durationComponents[1], durationComponents[2]);
                break;
            case ALWAYS_INCLUDE_MINUTES:
                if (durationComponents[0] > 0)
                    durationString = String.format(Locale.US,"%d:%02d:%02d", durationComponents[0],
                            durationComponents[1], durationComponents[2]);
                else
                    durationString = String.format(Locale.US,"%02d:%02d", durationComponents[1], durationComponents[2]);
                break;
            default:
                // INCLUDE_PRESENT, the default, returns "" for zero seconds and drops leading zero
                // units: components 0, 0, 5 give ":05", while 0, 3, 5 give "3:05".
                if (durationInSeconds == 0)
                {
                    durationString = "";
                }
                else  if (durationComponents[0] > 0)
                {
                    durationString = String.format(Locale.US,"%d:%02d:%02d", durationComponents[0],
                            durationComponents[1], durationComponents[2]);
                }
                else if (durationComponents[1] > 0)
                {
                    durationString = String.format(Locale.US,"%d:%02d", durationComponents[1], durationComponents[2]);
                }
                else
                {
                    durationString = String.format(Locale.US,":%02d", durationComponents[2]);
                }
                break;
        }
        return durationString;
    }

    private static final String IGNORE_CASE = "(?i)";//note (?idmsux-idmsux) - is the 'mode' in java
    public static String replaceAllIgnoreCase(String text, String regex, String replacement)
    {
        // A null replacement returns text unchanged instead of failing. The regex is prefixed with
        // the inline (?i) flag so matching ignores case, and replacement keeps replaceAll's
        // special handling of $ and backslash.
        if (replacement == null)
        {
            return text;
        }
        if (text == null)
        {
            return null;
        }
        return text.replaceAll(IGNORE_CASE + regex, replacement);
    }


    public static boolean endsWithIgnoreCase(String str, String suffix) {
        return endsWith(str, suffix, true);
    }

    private static boolean endsWith(String str, String suffix, boolean ignoreCase)
    {
        if (str == null || suffix == null)
        {
            // Two nulls count as a match; exactly one null does not.
            return ((str == null) && (suffix == null));
        }
        if (suffix.length() > str.length())
        {
            return false;
        }
        int strOffset = str.length() - suffix.length();
        // Compares only the last suffix.length() characters of str.
        return str.regionMatches(ignoreCase, strOffset, suffix, 0, suffix.length());
    }


    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte is masked to 0-255 and split into its high and low nibble, giving two upper-case
     * digits per byte: {0x1F, 0xA0} gives "1FA0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Prefixes each string with '%' and its length in at least two lower-case hex digits: "hello"
     * becomes "%05hello", and a 300-character string gets "%12c". A null element throws
     * NullPointerException.
     */
    public static void appendLengthEncodedString(StringBuilder stringBuilder, String ...toAppend)
    {
        //% + X length (hex value of length)
        for (String data : toAppend)
        {
            stringBuilder.append("%");
            stringBuilder.append(String.format("%02x", data.length()));
            stringBuilder.append(data);
        }
    }

    /**
     * Left-justifies to maxLength with trailing spaces; longer strings are not cut, and 0 returns
     * the input unchanged.
     */
    public static String padRight(String stringToPad, int maxLength) {
        if (maxLength == 0) return stringToPad;
        return String.format("%1$-" + maxLength + "s", stringToPad);
    }

    public static String padLeft(String stringToPad, int maxLength) {

        try {
            if (maxLength == 0) return stringToPad;
            // Right-justifies with leading spaces, so "ab" with 5 gives "   ab"; a format flag
            // mismatch returns "" instead of throwing.
            return String.format("%1$" + maxLength + "s", stringToPad);
        } catch (FormatFlagsConversionMismatchException e) {
            return "";
        }
    }

    /**
     * @return array of filename, extension
     */
    public static String[] splitFilePathExtension(String fullyQualifiedFileName)
    {
        // Splits only at the last dot, because the lookahead requires the rest of the string to
        // contain no dot: "a.b.txt" gives ["a.b", "txt"], while "name" and "name." come back as a
        // single element.
        return fullyQualifiedFileName.split("\\.(?=[^\\.]+$)");
    }
}
