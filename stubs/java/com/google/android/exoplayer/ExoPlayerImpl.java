/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only; it plays no media, it
 * pulls samples from the SampleSource and reports formats, video size and frames "rendered".
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the renderers on its own thread every 10 ms of real time (not the looper clock, which a
 * test host may hold still); listeners hear from the creating thread's looper.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private static final long WORK_INTERVAL_MS = 10;

    private final Handler mEventHandler;
    private final ScheduledExecutorService mExecutor;
    private volatile Thread mThread;
    private ScheduledFuture<?> mScheduledWork;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final int[] mSelectedTracks;

    private TrackRenderer[] mRenderers;
    private boolean[] mEnabled;
    private volatile boolean mPlayWhenReady;
    private volatile int mState = STATE_IDLE;
    private volatile long mPositionUs;
    private long mLastWorkMs;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mEventHandler = new Handler(looper);
        mSelectedTracks = new int[rendererCount];
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                mThread = new Thread(r, "exoplayer-standin");
                return mThread;
            }
        });
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        post(new Runnable() {
            @Override
            public void run() {
                mRenderers = renderers.clone();
                mEnabled = new boolean[renderers.length];
                setState(STATE_PREPARING);
                mLastWorkMs = nowMs();
                cancelWork();
                post(mWork);
            }
        });
    }

    @Override
    public void setSelectedTrack(final int rendererIndex, final int trackIndex) {
        post(new Runnable() {
            @Override
            public void run() {
                mSelectedTracks[rendererIndex] = trackIndex;
                if (mState != STATE_IDLE && mState != STATE_PREPARING) {
                    try {
                        applySelection(rendererIndex);
                    } catch (ExoPlaybackException e) {
                        onError(e);
                    }
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void seekTo(final long positionMs) {
        post(new Runnable() {
            @Override
            public void run() {
                mPositionUs = positionMs * 1000;
                if (mRenderers == null) {
                    return;
                }
                try {
                    for (int i = 0; i < mRenderers.length; i++) {
                        if (mEnabled[i]) {
                            mRenderers[i].seekTo(mPositionUs);
                        }
                    }
                    if (mState == STATE_ENDED) {
                        setState(STATE_BUFFERING);
                    }
                } catch (ExoPlaybackException e) {
                    onError(e);
                }
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        return mPositionUs / 1000;
    }

    @Override
    public long getDuration() {
        // This stub always reports UNKNOWN_TIME, unlike ExoPlayer, which reports the duration the
        // renderers give once it is known.
        return UNKNOWN_TIME;
    }

    @Override
    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    @Override
    public void release() {
        post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
                if (mRenderers != null) {
                    for (TrackRenderer renderer : mRenderers) {
                        renderer.release();
                    }
                    mRenderers = null;
                }
                mExecutor.shutdown();
            }
        });
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        if (Thread.currentThread() == mThread) {
            deliver(target, messageType, message);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
                done.countDown();
            }
        });
        if (!posted) {
            return; // released
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    private final Runnable mWork = new Runnable() {
        @Override
        public void run() {
            try {
                doWork();
            } catch (ExoPlaybackException e) {
                onError(e);
                return;
            }
            if (mState != STATE_IDLE) {
                try {
                    mScheduledWork = mExecutor.schedule(this, WORK_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e) {
                    // released
                }
            }
        }
    };

    private void doWork() throws ExoPlaybackException {
        long nowMs = nowMs();
        long elapsedMs = nowMs - mLastWorkMs;
        mLastWorkMs = nowMs;
        if (mState == STATE_PREPARING) {
            for (TrackRenderer renderer : mRenderers) {
                if (!renderer.prepare(mPositionUs)) {
                    return;
                }
            }
            for (int i = 0; i < mRenderers.length; i++) {
                applySelection(i);
            }
            setState(STATE_BUFFERING);
        }
        // While paused, this stub gives the renderers no work, unlike ExoPlayer, which keeps
        // buffering and can show the first frame before playback starts.
        if (!mPlayWhenReady || mState == STATE_ENDED) {
            return;
        }
        // The position here follows the wall clock from the last work pass, even when no sample
        // arrived. ExoPlayer takes its position from a media clock, which does not run ahead of
        // the data.
        mPositionUs += elapsedMs * 1000;
        boolean allEnded = true;
        for (int i = 0; i < mRenderers.length; i++) {
            if (mEnabled[i]) {
                mRenderers[i].doSomeWork(mPositionUs, nowMs * 1000);
                allEnded &= mRenderers[i].isEnded();
            }
        }
        // Here READY only means that not every enabled renderer has ended. ExoPlayer asks each
        // renderer whether it is ready, and stays in BUFFERING until all of them are.
        setState(allEnded ? STATE_ENDED : STATE_READY);
    }

    private void applySelection(int i) throws ExoPlaybackException {
        boolean enable = mSelectedTracks[i] != TRACK_DISABLED;
        if (enable && !mEnabled[i]) {
            mRenderers[i].enable(mPositionUs);
        } else if (!enable && mEnabled[i]) {
            mRenderers[i].disable();
        }
        mEnabled[i] = enable;
    }

    private void stopInternal() {
        cancelWork();
        if (mRenderers != null) {
            for (int i = 0; i < mRenderers.length; i++) {
                if (mEnabled[i]) {
                    try {
                        mRenderers[i].disable();
                    } catch (ExoPlaybackException e) {
                        // stopping anyway
                    }
                    mEnabled[i] = false;
                }
            }
        }
        setState(STATE_IDLE);
    }

    private boolean post(Runnable runnable) {
        try {
            mExecutor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void cancelWork() {
        if (mScheduledWork != null) {
            mScheduledWork.cancel(false);
            mScheduledWork = null;
        }
    }

    private static long nowMs() {
        return System.nanoTime() / 1000000;
    }

    private void onError(final ExoPlaybackException e) {
        stopInternal();
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerError(e);
                }
            }
        });
    }

    private void setState(final int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        final boolean playWhenReady = mPlayWhenReady;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
