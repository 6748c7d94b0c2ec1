package com.torterex.media.player;

import android.content.Context;

/**
 * Streaming settings of this device, kept in shared preferences.
 */
public class StreamingPreferences {

    private static final String PREFS_NAME = "streaming_preferences";
    private static final String KEY_UDP_RECEIVE_SUPPORTED = "udp_receive_supported";

    private StreamingPreferences() {
    }

    /**
     * Whether this device receives the UDP (LTP) preview; true unless set otherwise.
     */
    public static boolean isUdpReceiveSupported(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_UDP_RECEIVE_SUPPORTED, true);
    }
}
