/*
 * Folds per-activity lifecycle callbacks into app-wide events for one LifecycleListener. A count
 * of started activities marks the first start and the last stop. Every resume and pause is passed
 * straight on, and the other callbacks are ignored.
 */
package com.telnonex.lumex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns the activity callbacks into application-level ones: started when the first activity
 * starts, active/paused with each resume/pause, stopping when the last started activity stops.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void applicationDidStart();

        void applicationDidBecomeActive();

        void applicationDidPause();

        void applicationWillStop();
    }

    private final LifecycleListener mListener;
    /**
     * Counts activities that have started but not yet stopped; moving between screens keeps it
     * above zero because the next activity starts before the previous one stops.
     */
    private int mStartedCount;

    public ActivityLifecycleHandler(LifecycleListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 reports
        // applicationDidStart.
        if (mStartedCount++ == 0) {
            mListener.applicationDidStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mListener.applicationDidBecomeActive();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mListener.applicationDidPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement compares the new value, so only the step from 1 to 0 reports
        // applicationWillStop.
        if (--mStartedCount == 0) {
            mListener.applicationWillStop();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
