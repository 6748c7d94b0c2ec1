/*
 * Runs the registered status commands' poll tasks once a second on a single background thread
 * while the updater is started. registerStatus passes this updater to the command's register
 * before the base class registration, and unregisterStatus undoes both steps in reverse order.
 * doStart and doStop are synchronized and ignore repeated calls, so an executor exists only
 * between a start and the next stop. Only status id 1 is reported as supported.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.status.ICameraStatusCommand;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterBase;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the status of a legacy camera over HTTP at a fixed interval. The status commands add
 * their poll tasks when they register.
 */
public class LegacyHttpStatusUpdater extends StatusUpdaterBase {
    private static final String TAG = "LegacyHttpStatusUpdater";

    /** The only status legacy cameras give: the standard one. */
    private static final int STANDARD_STATUS_ID = 1;
    private static final int POLL_INTERVAL_MS = 1000;

    private final String mIpAddress;
    private final IHttpClient mHttpClient;
    private final ICameraNetworkMonitor mCameraNetworkDetector;
    /**
     * Copy-on-write lets tasks be added or removed while the poll thread iterates; each run works
     * on the snapshot taken when it began.
     */
    private final List<Callable<Void>> mPollTasks = new CopyOnWriteArrayList<>();
    /**
     * This is guarded by the object's lock through the synchronized doStart and doStop, and it is
     * null while stopped.
     */
    private ScheduledExecutorService mPollExecutor;

    public LegacyHttpStatusUpdater(Context context, String networkIdentifier, String ipAddress,
                                   IDisconnectionMonitor disconnectionMonitor,
                                   ICameraNetworkMonitor cameraNetworkDetector,
                                   @NonNull IHttpClient httpClient, boolean fireConnectedStatus) {
        super(context, disconnectionMonitor, GpNetworkType.WIFI, networkIdentifier, fireConnectedStatus);
        mIpAddress = ipAddress;
        mHttpClient = httpClient;
        mCameraNetworkDetector = cameraNetworkDetector;
    }

    @Override
    public boolean supportsStatus(int statusId) {
        return statusId == STANDARD_STATUS_ID;
    }

    @Override
    public void registerStatus(ICameraStatusCommand command) {
        // The command registers with this updater first, and then the base class records it;
        // unregistration runs the same steps in reverse.
        command.register(this);
        super.registerStatus(command);
    }

    @Override
    public void unregisterStatus(ICameraStatusCommand command, boolean stopConnection) {
        super.unregisterStatus(command, stopConnection);
        command.unregister(this);
    }

    public void addPollTask(Callable<Void> task) {
        mPollTasks.add(task);
    }

    public void removePollTask(Callable<Void> task) {
        mPollTasks.remove(task);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public IHttpClient getIHttpClient() {
        return mHttpClient;
    }

    public boolean isCurrentNetworkACamera() {
        return mCameraNetworkDetector.isCurrentNetworkACamera();
    }

    @Override
    protected synchronized void doStart() {
        // A second start while running is ignored, so there is at most one poll thread.
        if (mPollExecutor != null) {
            return;
        }
        mPollExecutor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each run starts 1000 ms after the previous one ends, so slow HTTP
        // polls never overlap. The first run starts at once.
        mPollExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (Callable<Void> task : mPollTasks) {
                    try {
                        task.call();
                    } catch (Exception e) {
                        // A failing task is logged and the remaining tasks still run. An exception
                        // escaping run() would stop every later scheduled poll.
                        Log.e(TAG, "poll fail", e);
                    }
                }
            }
        }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    protected synchronized void doStop() {
        if (mPollExecutor != null) {
            // shutdownNow interrupts a poll in progress, and resetting the field to null lets a
            // later doStart create a new executor.
            mPollExecutor.shutdownNow();
            mPollExecutor = null;
        }
    }
}
