/*
 * Holds a three-part version and orders it numerically. newInstance reads only the leading digits
 * of each of the first three dotted pieces, and compareTo checks major, then minor, then build.
 */
package com.torterex.wsdk.domain.camera;

/**
 * A major.minor.build version, ordered numerically part by part (so 1.10.0 is above 1.9.0).
 */
public class GpVersion implements Comparable<GpVersion> {

    private final int mMajor;
    private final int mMinor;
    private final int mBuild;

    public GpVersion(int major, int minor, int build) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
    }

    /**
     * Parses a dotted version such as "5.1" or "15"; missing or non-numeric parts count as 0.
     */
    public static GpVersion newInstance(String version) {
        int[] parts = new int[3];
        if (version != null) {
            String[] split = version.trim().split("\\.");
            for (int i = 0; i < split.length && i < parts.length; i++) {
                parts[i] = leadingNumber(split[i]);
            }
        }
        return new GpVersion(parts[0], parts[1], parts[2]);
    }

    private static int leadingNumber(String part) {
        int end = 0;
        // The nine-digit cap keeps the value at most 999,999,999, so parseInt cannot overflow.
        // "12b" gives 12, while "b12" and an empty piece give 0.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public int getMajorVersion() {
        return mMajor;
    }

    public int getMinorVersion() {
        return mMinor;
    }

    @Override
    public int compareTo(GpVersion other) {
        if (mMajor != other.mMajor) {
            return mMajor < other.mMajor ? -1 : 1;
        }
        if (mMinor != other.mMinor) {
            return mMinor < other.mMinor ? -1 : 1;
        }
        return mBuild < other.mBuild ? -1 : (mBuild == other.mBuild ? 0 : 1);
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mBuild;
    }
}
