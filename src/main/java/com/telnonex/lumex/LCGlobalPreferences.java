/*
 * Stores and reads the app's settings in one private SharedPreferences file: red-eye flag, flash
 * and video-light brightness and duration, user email and name, device token and its upload flag.
 * Each public setter forwards to one of three overloaded saveItem helpers, chosen by the value's
 * type (boolean, int or String). Each getter opens the same file and returns a fixed default when
 * the key was never written. Durations are stored as LightDuration constant names and rebuilt with
 * valueOf, so a constant that is renamed later cannot be read back from an older save.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.content.SharedPreferences;

public class LCGlobalPreferences {
    /**
     * Name of the single preferences file that every getter and saveItem helper opens; changing it
     * leaves all earlier values unreachable.
     */
    private static final String LC_PREFERENCES = "LC_PREFERENCES";
    /**
     * Each key must be read with the same type its setter wrote, because a SharedPreferences
     * getter throws ClassCastException when the stored type differs.
     */
    private static final String RED_EYE = "RED_EYE";
    private static final String CAMERA_FLASH_BRIGHTNESS = "CAMERA_FLASH_BRIGHTNESS";
    private static final String VIDEO_LIGHT_BRIGHTNESS = "VIDEO_LIGHT_BRIGHTNESS";
    private static final String CAMERA_FLASH_DURATION = "CAMERA_FLASH_DURATION";
    private static final String VIDEO_LIGHT_DURATION = "VIDEO_LIGHT_DURATION";
    private static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    private static final String USER_NAME = "USER_NAME";
    private static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String DEVICE_TOKEN_UPLOADED = "DEVICE_TOKEN_UPLOADED";

    public static void saveRedEyeState(Context context, boolean redEyeState)
    {
        saveItem(context, RED_EYE, redEyeState);
    }

    public static void saveCameraFlashBrightness(Context context, int brightness)
    {
        saveItem(context, CAMERA_FLASH_BRIGHTNESS, brightness);
    }

    public static void saveVideoLightBrightness(Context context, int brightness)
    {
        saveItem(context, VIDEO_LIGHT_BRIGHTNESS, brightness);
    }

    public static void saveCameraFlashDuration(Context context, LightDuration duration)
    {
        // Stores the constant's name, not its ordinal, so reordering LightDuration keeps saved
        // values readable.
        saveItem(context, CAMERA_FLASH_DURATION, duration.name());
    }

    public static void saveVideoLightDuration(Context context, LightDuration duration)
    {
        saveItem(context, VIDEO_LIGHT_DURATION, duration.name());
    }

    public static void saveUserEmailAddress(Context context, String emailAddress)
    {
        saveItem(context, EMAIL_ADDRESS, emailAddress);
    }

    public static void saveUserName(Context context, String userName)
    {
        saveItem(context, USER_NAME, userName);
    }

    public static void saveDeviceToken(Context context, String deviceToken)
    {
        saveItem(context, DEVICE_TOKEN, deviceToken);
    }

    public static void saveDeviceTokenUploadState(Context context, boolean uploadState)
    {
        saveItem(context, DEVICE_TOKEN_UPLOADED, uploadState);
    }

    public static boolean getRedEyeState(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false until saveRedEyeState has stored a value.
        return sharedPreferences.getBoolean(RED_EYE, false);
    }

    public static int getCameraFlashBrightness(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to 75 when nothing is saved; the video popup puts this value straight into its
        // SeekBar and shows it as "75%".
        return sharedPreferences.getInt(CAMERA_FLASH_BRIGHTNESS, 75);
    }

    public static int getVideoLightBrightness(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(VIDEO_LIGHT_BRIGHTNESS, 75);
    }

    public static LightDuration getCameraFlashDuration(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Camera flash defaults to Flash; valueOf throws IllegalArgumentException if the stored
        // name matches no current constant.
        String durationString = sharedPreferences.getString(CAMERA_FLASH_DURATION, LightDuration.Flash.name());
        return LightDuration.valueOf(durationString);
    }

    public static LightDuration getVideoLightDuration(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Video light defaults to Constant, the same starting value the video popup's field has
        // before it loads this.
        String durationString = sharedPreferences.getString(VIDEO_LIGHT_DURATION, LightDuration.Constant.name());
        return LightDuration.valueOf(durationString);
    }

    public static String getUserEmailAddress(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null when no address was saved, so callers must handle null; the name and
        // device-token getters below work the same way.
        return sharedPreferences.getString(EMAIL_ADDRESS, null);
    }

    public static String getUserName(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(USER_NAME, null);
    }

    public static String getDeviceToken(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(DEVICE_TOKEN, null);
    }

    public static boolean getDeviceTokenUploadState(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false until saveDeviceTokenUploadState(true) has been called.
        return sharedPreferences.getBoolean(DEVICE_TOKEN_UPLOADED, false);
    }

    // Helpers
    private static void saveItem(Context context, String key, boolean value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get right after a save sees the new value, but a failed disk write is not reported to
        // the caller.
        editor.apply();
    }

    private static void saveItem(Context context, String key, String value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void saveItem(Context context, String key, int value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LC_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
