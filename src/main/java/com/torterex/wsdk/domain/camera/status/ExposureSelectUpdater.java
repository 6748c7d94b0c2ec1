/*
 * Tracks three exposure-related status values keyed by the ids "65", "66" and "67" and delivers
 * them to listeners on the main thread. update records changes and sets a pending flag;
 * notifyObservers delivers only when that flag is set and all three values have become
 * non-negative, then clears the flag. A listener that registers after all three values are known
 * receives the current values at once.
 */
package com.torterex.wsdk.domain.camera.status;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.v4.util.ArrayMap;

import com.torterex.common.SafeStateObservable;

public class ExposureSelectUpdater {
    private final Handler MainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Each id starts at -1, meaning not yet received; isStateValid stays false until all three
     * hold values of 0 or more.
     */
    private final ArrayMap<String, Integer> mState = new ArrayMap<>();
    private final SafeStateObservable<IExposureSelectListener> mObservable = new SafeStateObservable<>();
    private volatile boolean mNeedsToNotify = false;

    public ExposureSelectUpdater() {
        mState.put("65", -1);
        mState.put("66", -1);
        mState.put("67", -1);
    }

    public boolean update(String id, int value) {
        if (!supportsStatus(id)) {
            return false;
        }

        // Returns true only for a supported id whose value differs; repeating the same value
        // neither returns true nor sets the pending flag.
        if (mState.get(id) != value) {
            mState.put(id, value);
            mNeedsToNotify = true;
            return true;
        }

        return false;
    }

    public void registerObserver(IExposureSelectListener observer) {
        mObservable.registerObserver(observer);
        if (isStateValid()) {
            notifyObserver(observer);
        }
    }

    public void unregisterObserver(IExposureSelectListener observer) {
        mObservable.unregisterObserver(observer);
    }

    public void notifyObservers() {
        // Return if there's nothing to notify or our entire state isn't valid yet...
        if (!mNeedsToNotify || !isStateValid()) {
            return;
        }

        // Each observer gets its own posted runnable, which reads the values from mState when it
        // runs, not when it is posted.
        for (IExposureSelectListener observer : mObservable.getObservers()) {
            notifyObserver(observer);
        }

        // The flag is cleared only after a delivery, so changes made while the state is still
        // incomplete are delivered once it becomes valid.
        mNeedsToNotify = false;
    }

    private void notifyObserver(final IExposureSelectListener observer) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onExposureSelectionChanged(mState.get("65"),
                        mState.get("66"), mState.get("67"));
            }
        });
    }

    private boolean isStateValid() {
        for (Integer value : mState.values()) {
            if (value < 0) {
                return false;
            }
        }

        return true;
    }

    private boolean supportsStatus(String id) {
        switch (id) {
            case "65":
            case "66":
            case "67":
                return true;

            default:
                return false;
        }
    }

    public interface IExposureSelectListener {
        @UiThread
        void onExposureSelectionChanged(int isAutoExposure, int evComp, int isProtune);
    }
}
