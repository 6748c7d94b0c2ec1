/*
 * Gives each camera model an integer id and groups those ids into families through two
 * switch-based checks. The ids are not contiguous, so a range test cannot replace the explicit
 * case lists.
 */
package com.torterex.wsdk.domain.camera.constants;

public class CameraModel {
    public static final int HERO_2 = 1;
    public static final int HERO_3_SHORES = 2;
    public static final int HERO_3_BLACKS = 3;
    public static final int HERO_3_TODOS = 4;

    public static final int HERO_5_STREAKY = 19;
    public static final int HERO_5_MARGARET_RIVER = 21;

    public static final int HERO_3_PLUS_ULUWATU = 10;
    public static final int HERO_3_PLUS_BAWA = 11;

    public static final int HERO_4_BACKDOOR = 12;
    public static final int HERO_4_PIPE = 13;
    public static final int HERO_4_BOLINAS = 14;
    public static final int HERO_4_HALEIWA = 15;
    public static final int HERO_4_ROCKY_POINT = 16;

    /**
     * True for the three HERO_3 ids and the two HERO_3_PLUS ids (2, 3, 4, 10, 11); HERO_2 and
     * every other value return false.
     */
    public static boolean isHero3(int cameraModel) {
        switch (cameraModel) {
            case HERO_3_SHORES:
            case HERO_3_BLACKS:
            case HERO_3_TODOS:
            case HERO_3_PLUS_ULUWATU:
            case HERO_3_PLUS_BAWA:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for 19 and 21.
     */
    public static boolean isHero5(int cameraModel) {
        switch (cameraModel) {
            case HERO_5_STREAKY:
            case HERO_5_MARGARET_RIVER:
                return true;
            default:
                return false;
        }
    }
}
