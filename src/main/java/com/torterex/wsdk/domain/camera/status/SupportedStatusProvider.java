package com.torterex.wsdk.domain.camera.status;

import android.util.SparseIntArray;

/**
 * Ids of the status commands each transport can deliver (key and value are the id).
 */
public final class SupportedStatusProvider {

    /** The standard status (StandardStatusCommand). */
    private static final int STATUS_STANDARD = 1;

    private SupportedStatusProvider() {
    }

    public static SparseIntArray createGpControlHttpSupportedStatus() {
        SparseIntArray supported = new SparseIntArray();
        supported.put(STATUS_STANDARD, STATUS_STANDARD);
        return supported;
    }

    public static SparseIntArray createBleSupportedStatus() {
        SparseIntArray supported = new SparseIntArray();
        supported.put(STATUS_STANDARD, STATUS_STANDARD);
        return supported;
    }
}
