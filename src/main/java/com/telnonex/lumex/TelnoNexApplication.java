/*
 * Publishes itself and its application Context through static getters and ties LCBluetoothService
 * to whether the whole process is in the foreground. onCreate stores both statics first. It then
 * registers the object as a process lifecycle observer and as the listener of an
 * ActivityLifecycleHandler, whose four callbacks here only log. On process ON_RESUME the service
 * is started, with one retry two seconds later if startService throws IllegalStateException. On
 * process ON_STOP the service is stopped.
 */
package com.telnonex.lumex;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.telnonex.lumecubesdk.LCBluetoothService;

public class TelnoNexApplication extends Application implements ActivityLifecycleHandler.LifecycleListener, LifecycleObserver {

    private static final String TAG = TelnoNexApplication.class.getSimpleName();

    /**
     * Both statics are null until onCreate runs. Callers such as NetworkCheckAsyncTask rely on
     * getContext, so they must not run earlier.
     */
    private static TelnoNexApplication sInstance;
    private static Context sContext;

    public static TelnoNexApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
        sContext = getApplicationContext();
        Log.i(TAG, "Initializing app");

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(this));
    }

    @Override
    public void applicationDidStart() {
        Log.i(TAG, "In applicationDidStart");
    }

    @Override
    public void applicationDidBecomeActive() {
        Log.i(TAG, "In applicationDidBecomeActive");
    }

    @Override
    public void applicationDidPause() {
        Log.i(TAG, "In applicationDidPause");
    }

    @Override
    public void applicationWillStop() {
        Log.i(TAG, "In applicationWillStop");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

    }

    /**
     * ProcessLifecycleOwner sends ON_RESUME when the first activity resumes and ON_STOP after the
     * last one stops, so this start pairs with the stop in onMoveToBackground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onMovedToForeground() {
        Log.i(TAG, "Starting service");

        final Intent serviceIntent = new Intent(this, LCBluetoothService.class);

        try {
            // startService throws IllegalStateException when the system refuses the start, for
            // instance while the app is not yet treated as foreground.
            startService(serviceIntent);
        } catch (IllegalStateException ise) {
            Log.i(TAG, "Start service failed!  Attempting to start service one more time");
            // new Handler() binds to the calling thread's looper, which is the main thread for
            // lifecycle events, so the retry runs there after 2000 ms. A second failure is only
            // logged and is not retried.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startService(serviceIntent);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, "Unable to start service");
                    }
                }
            }, 2000);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.i(TAG, "Stopping service");

        Intent serviceIntent = new Intent(this, LCBluetoothService.class);
        stopService(serviceIntent);
    }

}
