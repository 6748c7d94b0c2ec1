package com.telnonex.lumecubesdk;

/**
 * Helpers for the light commands.
 */
public class Utilities {

    /**
     * Turns a hex string with an even number of digits ("FCA00000") into its bytes, two digits
     * per byte, in order.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
