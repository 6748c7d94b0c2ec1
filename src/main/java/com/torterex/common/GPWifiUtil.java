package com.torterex.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Useful utilities to interact with the device wifi
 */
public class GPWifiUtil {

    /**
     * Settings key read from Settings.Global on API 17+ and from Settings.Secure on API 15-16 by
     * the methods below.
     */
    public static final String WIFI_OPTIMIZATION = "wifi_suspend_optimizations_enabled";

    public static final String AVOID_POOR = "wifi_watchdog_poor_network_test_enabled";

    public static final String WIFI_FREQUENCY_BAND = "wifi_frequency_band";

    /**
     * Check if WifiOptimization is enabled on this device
     *
     * @param c Context
     * @return True if enabled
     */
    public static boolean isWifiOptimizationEnabled(Context c) {
        ContentResolver cr = c.getContentResolver();

        int enabled;
        // API 17 moved these keys into Settings.Global. Before that they were stored in
        // Settings.Secure.
        if (Build.VERSION.SDK_INT >= 17) {
            enabled = Settings.Global.getInt(cr, WIFI_OPTIMIZATION, -1);
        } else if (Build.VERSION.SDK_INT >= 15) {
            enabled = Settings.Secure.getInt(cr, WIFI_OPTIMIZATION, -1);
        } else {
            // Below API 15 the setting is not read and the option is reported as disabled.
            return false;
        }

        // A missing key (-1) and 0 both count as disabled. Any positive value counts as enabled.
        return enabled > 0;
    }

    /**
     * Check if Poor network is enabled on this device
     *
     * @param c Context
     * @return True if enabled
     */
    @SuppressLint("NewApi")
    public static boolean isPoorNetworkAvoidanceEnabled(Context c) {
        ContentResolver cr = c.getContentResolver();

        int enabled;
        if (Build.VERSION.SDK_INT >= 17) {
            enabled = Settings.Global.getInt(cr, AVOID_POOR, -1);
        } else if (Build.VERSION.SDK_INT >= 15) {
            enabled = Settings.Secure.getInt(cr, AVOID_POOR, -1);
        } else {
            return false;
        }

        // An explicit setting wins, and only 1 means enabled. -1 means the key is absent, so a
        // platform default is used instead.
        if (enabled != -1) {
            return enabled == 1;
        } else if (Build.VERSION.SDK_INT >= 17) {
            boolean ret = false;

            try {
                // The default is read by reflection from a hidden platform class. A missing class
                // or field, or a failed access, yields false instead of an exception.
                final Class<?> clazz = Class.forName(
                        "android.net.wifi.WifiWatchdogStateMachine");
                final Field enabledField = clazz.getField(
                        "DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

                if (!enabledField.isAccessible()) {
                    enabledField.setAccessible(true);
                }

                // The field is static, so no instance is passed.
                ret = enabledField.getBoolean(null);
            } catch (IllegalAccessException ex) {
                ret = false;
            } catch (NoSuchFieldException ex) {
                ret = false;
            } catch (ClassNotFoundException ex) {
                ret = false;
            } catch (IllegalArgumentException ex) {
                ret = false;
            }

            return ret;
        } else {
            // On API 15-16 a missing key is treated as enabled.
            return true;
        }
    }

    /**
     * Returns true if 5Ghz only mode is enabled for WiFi
     *
     * @param context android context
     */
    public static boolean isWifi5GhzOnly(Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();

        int val;

        if (Build.VERSION.SDK_INT >= 17)
        {
            val = Settings.Global.getInt(contentResolver, WIFI_FREQUENCY_BAND, -1);
        }
        else if (Build.VERSION.SDK_INT >= 15)
        {
            val = Settings.Secure.getInt(contentResolver, WIFI_FREQUENCY_BAND, -1);
        }
        else
        {
            return false;
        }

        // Only the value 1 means 5 GHz only. A missing key (-1) or any other band value returns
        // false.
        return val == 1;
    }


    /**
     * For the supplied mac address, this method will normalise the string so that it may be used to
     * match one which comes back from GoPro Camera
     *
     * @param mac unformatted mac address
     * @return array of the hex octets that make up the input MAC
     * @throws IllegalArgumentException if format is not valid
     */
    public static String[] validateMac(String mac) throws IllegalArgumentException
    {
        // Accept ';' as a separator by turning it into ':'
        final String macFixed = mac.replace(";", ":");

        // Format the MAC address in case the input was not formatted with separators
        String formatedMac = "";
        // Twelve bare characters get a ':' inserted after every pair, e.g. "a1b2c3d4e5f6" ->
        // "a1:b2:c3:d4:e5:f6". Non-hex letters pass this check but fail the hex pattern below.
        if (macFixed.matches("([a-zA-Z0-9]){12}"))
        {
            for(int i=0;i<macFixed.length();i++)
            {
                // i>1 keeps a separator off the front. i%2==0 puts one before every pair after the
                // first.
                if(i>1 && i%2==0)
                {
                    formatedMac+=":";
                }
                formatedMac += macFixed.charAt(i);
            }
        }
        else
        {
            formatedMac = macFixed;
        }

        // test if mac after formatting is correct
        Pattern regex = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})");
        Matcher matcher = regex.matcher(formatedMac);

        // find() is used rather than matches(), so a MAC embedded in longer text is accepted and
        // the surrounding text is dropped.
        if(!matcher.find())
        {
            throw new IllegalArgumentException("Invalid MAC address");
        }

        // Splits on ':' or '-', so mixed separators also work. The result is always six two-digit
        // octets.
        return matcher.group().split("(\\:|\\-)");
    }

}
