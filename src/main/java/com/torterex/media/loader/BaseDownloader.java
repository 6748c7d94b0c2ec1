package com.torterex.media.loader;

import com.torterex.common.Log;
import com.torterex.media.player.contract.IDownloader;
import com.torterex.media.player.contract.OnPlaybackReadyListener;

/**
 * Basic implementation of the IDownloader interface
 */
abstract public class BaseDownloader implements IDownloader {

    private static final String TAG = BaseDownloader.class.getSimpleName();

    /**
     * The port number used for HLS
     */
    public static final Integer HLS_PORT = 8080;

    /**
     * Idle delegate, used while stopped and after the one-shot has fired. It drops playback-ready
     * notifications but still passes errors to the client.
     */
    private final OnPlaybackReadyListener EMPTY_PLAYBACK_READY = new OnPlaybackReadyListener() {
        @Override
        public void onPlaybackReady() {}

        @Override
        public void onError() {
            mClientPlaybackListener.onError();
        }
    };

    /**
     * Starts idle, so notifyPlaybackReady before start() reaches no one.
     */
    private OnPlaybackReadyListener mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;

    private final OnPlaybackReadyListener mClientPlaybackListener;

    /**
     * Default constructor
     * @param listener Some client playback ready listener
     */
    public BaseDownloader(OnPlaybackReadyListener listener){
        // A null listener is replaced here so callbacks never need a null check.
        mClientPlaybackListener = listener == null ? OnPlaybackReadyListener.EMPTY : listener;
    }

    /**
     * Default constructor with no client playback listener
     */
    public BaseDownloader(){
        this(null);
    }

    @Override
    public void start(){
        Log.d(TAG, "start");
        // Each start re-arms, so the client hears playback ready at most once per start.
        mPlaybackReadyDelegate = new ArmedPlaybackReady();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;
    }

    protected void notifyPlaybackReady() {
        mPlaybackReadyDelegate.onPlaybackReady();
    }


    /**
     * A one-shot playback ready delegate that will not signal future callbacks
     */
    private class ArmedPlaybackReady implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            mClientPlaybackListener.onPlaybackReady();
            // Disarms after the first notification. Later calls hit the idle delegate until
            // start() runs again.
            mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;
        }

        @Override
        public void onError() {
            mClientPlaybackListener.onError();
        }
    }
}
