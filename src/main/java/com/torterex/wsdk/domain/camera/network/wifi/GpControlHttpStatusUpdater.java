/*
 * Keeps a camera's status current by polling: registered poll tasks run in order on one scheduled
 * thread, and after each round the same runnable schedules itself again after the current poll
 * interval. doStart creates the executor if needed and starts a round at once; doStop shuts it
 * down and drops it, so a later start makes a fresh one. The task list, the interval and the
 * executor field are shared between callers' threads and the poll thread. The class also passes
 * through its HTTP client, receiver registration on its context and the network monitor's checks.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.status.ICameraStatusCommand;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterBase;
import com.torterex.wsdk.domain.camera.status.SupportedStatusProvider;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Http implementation of {@link StatusUpdaterBase}. Implements a pull method of updating the independent status fields.
 * The poll interval can be adjusted.
 */
public class GpControlHttpStatusUpdater extends StatusUpdaterBase {

    @SuppressWarnings("unused")
    public static final String TAG = "GpControlHttpStatusUpdater";
    private final String mNetworkIdentifier;
    private final SparseIntArray mSupportedStatuses;
    private final IHttpClient mHttpClient;
    /**
     * Volatile so a value set from another thread is used at the next reschedule; if never set it
     * is 0, and rounds follow one another with no delay.
     */
    private volatile int mPollInterval;
    private final ICameraNetworkMonitor mCameraNetworkDetector;
    /**
     * Copy-on-write so tasks can be added or removed while a round iterates; a round sees the list
     * as it was when its loop began.
     */
    private final List<Callable<Void>> mPollTasks = new CopyOnWriteArrayList<>();
    /**
     * Null before the first start and after each stop.
     */
    private ScheduledExecutorService mPollExecutor;

    public GpControlHttpStatusUpdater(Context context,
            String networkIdentifier,
            IDisconnectionMonitor disconnectionMonitor,
            ICameraNetworkMonitor cameraNetworkDetector,
            @NonNull IHttpClient httpClient,
            boolean fireConnectedStatus) {
        super(context,
                disconnectionMonitor,
                GpNetworkType.WIFI,
                networkIdentifier, fireConnectedStatus);
        mNetworkIdentifier = networkIdentifier;
        mHttpClient = httpClient;
        mCameraNetworkDetector = cameraNetworkDetector;
        mSupportedStatuses = SupportedStatusProvider.createGpControlHttpSupportedStatus();
    }

    @Override
    public boolean supportsStatus(int statusId) {
        return mSupportedStatuses.get(statusId, -1) != -1;
    }

    @Override
    public String getNetworkId() {
        return mNetworkIdentifier;
    }

    @Override
    public void registerStatus(ICameraStatusCommand command) {
        // Command registration comes before the base class call, and unregisterStatus reverses
        // this by calling the base class first.
        command.register(this);
        super.registerStatus(command);
    }

    @Override
    public void unregisterStatus(ICameraStatusCommand command, boolean fireDisconnectedStatus) {
        super.unregisterStatus(command, fireDisconnectedStatus);
        command.unregister(this);
    }

    @Override
    protected void doStart() {
        checkForExecutorCreation();
        // Zero delay runs the first round right away on the poll thread; the runnable keeps this
        // executor rather than reading the field later.
        mPollExecutor.schedule(new UpdateCameraState(mPollExecutor), 0, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void doStop() {
        if (mPollExecutor != null) {
            Log.i(TAG, "shutdown polling");
            // shutdownNow interrupts a round in progress, which then sees the interrupt or the
            // shutdown and does not reschedule.
            mPollExecutor.shutdownNow();
            // Cleared so the next doStart builds a new executor, since a shut-down one accepts no
            // tasks.
            mPollExecutor = null;
        }
    }

    /**
     * Add a task to poll camera on. Only does so when started and when polling executor isn't shut down.
     *
     * @param callable poll call to make during runtime.
     */
    public void addPollTask(Callable<Void> callable) {
        // Takes effect from the next round whose loop begins, whether or not polling is running
        // now.
        mPollTasks.add(callable);
    }

    public void removePollTask(Callable<Void> callable){
        mPollTasks.remove(callable);
    }

    public Intent registerSystemReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getContext().registerReceiver(receiver, filter);
    }

    public void unregisterSystemReceiver(BroadcastReceiver receiver) {
        GPCommon.safeUnregisterReceiver(getContext(), receiver);
    }

    public void setPollInterval(int pollInterval) {
        mPollInterval = pollInterval;
    }

    public IHttpClient getIHttpClient() {
        return mHttpClient;
    }

    public boolean isCurrentNetworkACamera() {
        return mCameraNetworkDetector.isCurrentNetworkACamera();
    }

    /** do we want to monitor Wi-Fi strength */
    public boolean shouldMonitorWifiStrength() {
        return mCameraNetworkDetector.shouldMonitorWifiStrength();
    }

    private class UpdateCameraState implements Runnable {
        /**
         * The executor this runnable was started on; after a stop and restart, an old runnable
         * checks its own shut-down executor and stops.
         */
        private final ScheduledExecutorService mExecutor;

        UpdateCameraState(ScheduledExecutorService executor) {
            mExecutor = executor;
        }

        @Override
        public void run() {
            try {
                // One throwing task ends the round, and the tasks after it wait for the next
                // round.
                try {
                    for (Callable<Void> pollTask : mPollTasks) {
                        pollTask.call();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "poll fail", e);
                }
                // With an interval of 1000, the next round starts about a second after this one
                // ends, so the spacing is measured from the end of a round rather than at a fixed
                // rate.
                if (!Thread.currentThread().isInterrupted() && !mExecutor.isShutdown()) {
                    mExecutor.schedule(this, mPollInterval, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t) {
                Log.e(TAG, "poll fail", t);
            }
        }
    }

    private void checkForExecutorCreation() {
        if (mPollExecutor == null) {
            // Created lazily, with one named thread for all polling.
            mPollExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    return new Thread(r, "gp_status_poll");
                }
            });
        }
    }
}
