/*
 * Holds the string model ids that cameras report, for example "HD3.09", and turns them into
 * readable product names. The @Value annotation lists the accepted ids so lint can flag other
 * strings at call sites. toDisplayString and isHero5Model compare the incoming id against these
 * constants.
 */
package com.torterex.wsdk.domain.camera.constants;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraModelStrings {

    /**
     * Raw model ids as strings. The HD3.2x values belong to the HERO_4 group below, even though
     * their prefix matches the Hero3 entries.
     */
    public static final String HERO_2 = "HD2.01";
    public static final String HERO_2_PLUS_WIFI = "HD2.08";

    public static final String HERO_3_SHORES =          "HD3.01";
    public static final String HERO_3_SHORES_REISSUE =  "HD3.09";
    public static final String HERO_3_BLACKS =          "HD3.02";
    public static final String HERO_3_TODOS =           "HD3.03";

    public static final String HERO_5_STREAKY =            "HD5.02";
    public static final String HERO_5_MARGARET_RIVER =     "HD5.03";

    public static final String HERO_3_PLUS_ULUWATU =    "HD3.10";
    public static final String HERO_3_PLUS_BAWA =       "HD3.11";

    public static final String HERO_4_BACKDOOR =        "HD4.01";
    public static final String HERO_4_PIPE =            "HD4.02";
    public static final String HERO_4_BOLINAS =         "HD3.20"; // called just Hero
    public static final String HERO_4_HALEIWA =         "HD3.21"; // called Hero+ LCD
    public static final String HERO_4_HIMALAYAS =       "HD3.22"; // called Hero+
    public static final String HERO_4_ROCKY_POINT =     "HX1.01"; // called Hero4 Session

    /**
     * Names shown to users. HD3.01 and HD3.09 both resolve to "Hero3 White", so the display name
     * alone cannot tell those two ids apart.
     */
    private static final String DISPLAY_HERO_2 = "Hero2";
    private static final String DISPLAY_HERO_2_PLUS_WIFI = "Hero2 Plus";
    private static final String DISPLAY_HERO_3_SHORES = "Hero3 White";
    private static final String DISPLAY_HERO_3_SHORES_REISSUE = "Hero3 White";
    private static final String DISPLAY_HERO_3_BLACKS = "Hero3 Silver";
    private static final String DISPLAY_HERO_3_TODOS = "Hero3 Black";
    private static final String DISPLAY_HERO_3_PLUS_ULUWATU = "Hero3+ Silver";
    private static final String DISPLAY_HERO_3_PLUS_BAWA = "Hero3+ Black";
    private static final String DISPLAY_HERO_4_BACKDOOR = "Hero4 Silver";
    private static final String DISPLAY_HERO_4_PIPE = "Hero4 Black";
    private static final String DISPLAY_HERO_4_BOLINAS = "Hero";
    private static final String DISPLAY_HERO_4_HALEIWA = "Hero+ LCD";
    private static final String DISPLAY_HERO_4_HIMALAYAS = "Hero+";
    private static final String DISPLAY_HERO_4_ROCKY_POINT = "Hero4 Session";
    private static final String DISPLAY_HERO_5_STREAKY = "Hero5 Black";
    private static final String DISPLAY_HERO_5_MARGARET_RIVER = "Hero5 Session";

    /**
     * With SOURCE retention the annotation is dropped at compile time, so the check exists only
     * for lint and the IDE. At runtime any String, including one outside this list, can still
     * reach the methods below.
     */
    @StringDef({
            HERO_2,
            HERO_2_PLUS_WIFI,
            HERO_3_SHORES,
            HERO_3_SHORES_REISSUE,
            HERO_3_BLACKS,
            HERO_3_TODOS,
            HERO_3_PLUS_ULUWATU,
            HERO_3_PLUS_BAWA,
            HERO_4_BACKDOOR,
            HERO_4_PIPE,
            HERO_4_BOLINAS,
            HERO_4_HALEIWA,
            HERO_4_HIMALAYAS,
            HERO_4_ROCKY_POINT,
            HERO_5_STREAKY,
            HERO_5_MARGARET_RIVER,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

    /**
     * Calls equals on modelId, so modelId must not be null; only HD5.02 and HD5.03 return true.
     */
    public static boolean isHero5Model(@Value String modelId) {
        return modelId.equals(HERO_5_MARGARET_RIVER) || modelId.equals(HERO_5_STREAKY);
    }

    /**
     * A switch on a String calls hashCode on it, so a null modelId throws NullPointerException
     * instead of reaching the fallback. For example, HD3.21 returns "Hero+ LCD" and HX1.01 returns
     * "Hero4 Session".
     */
    public static final String toDisplayString(@Value String modelId) {
        switch (modelId) {
            case HERO_2:
                return DISPLAY_HERO_2;
            case HERO_2_PLUS_WIFI:
                return DISPLAY_HERO_2_PLUS_WIFI;
            case HERO_3_BLACKS:
                return DISPLAY_HERO_3_BLACKS;
            case HERO_3_SHORES_REISSUE:
                return DISPLAY_HERO_3_SHORES_REISSUE;
            case HERO_3_SHORES:
                return DISPLAY_HERO_3_SHORES;
            case HERO_3_TODOS:
                return DISPLAY_HERO_3_TODOS;
            case HERO_3_PLUS_ULUWATU:
                return DISPLAY_HERO_3_PLUS_ULUWATU;
            case HERO_3_PLUS_BAWA:
                return DISPLAY_HERO_3_PLUS_BAWA;
            case HERO_4_BACKDOOR:
                return DISPLAY_HERO_4_BACKDOOR;
            case HERO_4_PIPE:
                return DISPLAY_HERO_4_PIPE;
            case HERO_4_BOLINAS:
                return DISPLAY_HERO_4_BOLINAS;
            case HERO_4_HALEIWA:
                return DISPLAY_HERO_4_HALEIWA;
            case HERO_4_ROCKY_POINT:
                return DISPLAY_HERO_4_ROCKY_POINT;
            case HERO_4_HIMALAYAS:
                return DISPLAY_HERO_4_HIMALAYAS;
            case HERO_5_STREAKY:
                return DISPLAY_HERO_5_STREAKY;
            case HERO_5_MARGARET_RIVER:
                return DISPLAY_HERO_5_MARGARET_RIVER;
        }
        // Any id without a case, such as a well-formed but unlisted one, falls out of the switch
        // and yields the literal "Unknown" rather than null.
        return "Unknown";
    }
}
