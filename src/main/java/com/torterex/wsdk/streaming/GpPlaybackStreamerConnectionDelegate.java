package com.torterex.wsdk.streaming;

import android.content.Context;

import com.torterex.common.Log;
import com.torterex.wsdk.service.streaming.StreamPlayer;

/**
 * Gives a preview view its playback streamer while the view is resumed; pausing stops the
 * stream.
 */
public class GpPlaybackStreamerConnectionDelegate {

    private static final String TAG = GpPlaybackStreamerConnectionDelegate.class.getSimpleName();

    private IPlaybackStreamer mStreamer = IPlaybackStreamer.EMPTY;

    public void onResume(Context context) {
        Log.d(TAG, "onResume");
        if (mStreamer == IPlaybackStreamer.EMPTY) {
            mStreamer = new StreamPlayer();
        }
    }

    public void onPause(Context context) {
        Log.d(TAG, "onPause");
        mStreamer.stop();
    }

    public IPlaybackStreamer getPlaybackStreamer() {
        return mStreamer;
    }
}
