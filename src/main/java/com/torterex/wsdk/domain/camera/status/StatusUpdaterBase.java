/*
 * Shared base for per-radio status updaters: it keeps a set of status observers and calls the
 * subclass hook doStart when the first observer registers and doStop when the last one leaves.
 * Beside that it owns a connection monitor, registering a local broadcast receiver with the
 * disconnection monitor's own intent filter and starting the monitor at most once until it is
 * stopped, guarded by an atomic flag. Monitor results that match this updater's network type and
 * identifier are re-sent as camera network status intents, which is what listeners built on
 * CameraNetworkStatusReceiver react to.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.network.CameraNetworkStatusReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for handling radio-specific "updater" and "connection/disconnection" handling.
 */
public abstract class StatusUpdaterBase implements IStatusUpdater {
    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Besides holding the observers, this object is the lock in registerStatus and
     * unregisterStatus, so the observer-count check and the start or stop it triggers happen as
     * one step.
     */
    protected final SafeStateObservable<ICameraStatusCommand> mRegistered = new SafeStateObservable<>();

    private final Context mContext;
    private final IDisconnectionMonitor mDisconnectionMonitor;
    private final GpNetworkType mNetworkType;
    private final String mNetworkIdentifier;
    /**
     * True from a successful startConnectionMonitor until a successful stopConnectionMonitor;
     * compareAndSet makes repeated or concurrent starts and stops run their body only once.
     */
    private final AtomicBoolean mConnectionMonitorStarted;


    /**
     * Constructor
     *
     * @param context            Application context.  Necessary to use with broadcasters
     * @param disconnectMonitor  Disconnection monitor used to perform ongoing connectivity checks
     * @param gpNetworkType      Network type this updater handles
     * @param networkIdentifier  Identifier of the network this updater handles
     * @param alwaysConnected    When true, start the connection monitor immediately and broadcast connected
     */
    protected StatusUpdaterBase(@NonNull Context context,
                                @NonNull IDisconnectionMonitor disconnectMonitor,
                                @NonNull GpNetworkType gpNetworkType,
                                @NonNull String networkIdentifier,
                                boolean alwaysConnected) {
        mContext = context;
        mDisconnectionMonitor = disconnectMonitor;
        mNetworkType = gpNetworkType;
        mNetworkIdentifier = networkIdentifier;
        mConnectionMonitorStarted = new AtomicBoolean(false);
        // With alwaysConnected the monitor starts during construction and a connected status
        // broadcast goes out immediately, so listeners see the network as up without waiting for a
        // monitor event.
        if (alwaysConnected) {
            startConnectionMonitor();
            Intent i = createBroadcast(gpNetworkType, true, networkIdentifier);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * Picks the WiFi or BLE status intent for the type, passing the boolean through as the
     * broadcast's connection state; UNKNOWN and any other type give null.
     */
    private static Intent createBroadcast(@NonNull GpNetworkType gpNetworkType, boolean alwaysConnected, @NonNull String networkIdentifier) {
        switch (gpNetworkType) {
            case WIFI:
                return CameraNetworkStatusReceiver.createWifiBroadcast(alwaysConnected, networkIdentifier);

            case BLE:
                return CameraNetworkStatusReceiver.createBleBroadcast(alwaysConnected, networkIdentifier);

            case UNKNOWN:
            default:
                return null;
        }
    }

    /**
     * Converts each monitor result back into network info; events whose type or identifier differ
     * from this updater's are ignored, so only this updater's network is re-broadcast.
     */
    private BroadcastReceiver mDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDisconnectionMonitor.GpNetworkInfo networkInfo = mDisconnectionMonitor.unpackBroadcast(intent);
            Log.d(TAG, "onReceive: event " + intent.getAction() + ": networkType=" + networkInfo.NetworkType +
                    ", networkId=" + networkInfo.NetworkIdentifier);
            if (networkInfo.NetworkType == mNetworkType && TextUtils.equals(networkInfo.NetworkIdentifier, getNetworkId())) {
                processConnectionStateChangeEvent(networkInfo);
            }
        }
    };


    /**
     * Protected so subclasses can hook connection changes; the default re-sends the change as a
     * status intent and skips types for which createBroadcast returns null.
     */
    protected void processConnectionStateChangeEvent(@NonNull IDisconnectionMonitor.GpNetworkInfo networkInfo) {
        Intent i = createBroadcast(networkInfo.NetworkType, networkInfo.Connected, networkInfo.NetworkIdentifier);
        if (i != null) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
    }


    /**
     * Example: the first observer finds zero observers, so start runs; a second observer finds one
     * and only gets added.
     */
    @Override
    public void registerStatus(ICameraStatusCommand observer) {
        synchronized (mRegistered) {
            boolean wasStopped = mRegistered.getObservers().size() == 0;
            mRegistered.registerObserver(observer);
            if (wasStopped) {
                start(); // start only if we weren't already registered
            }
        }
    }

    /**
     * stopConnection decides whether stop also tears down the monitor; with false, doStop still
     * runs but the receiver stays registered and connection events keep arriving.
     */
    @Override
    public void unregisterStatus(ICameraStatusCommand observer, boolean stopConnection) {
        synchronized (mRegistered) {
            mRegistered.unregisterObserver(observer);
            if (mRegistered.getObservers().size() == 0) {
                Log.v(TAG, "unregistered all status, call stop");
                stop(stopConnection);
            }
        }
    }

    /**
     * The receiver is registered before reconnect is requested, so the monitor's result broadcast
     * for that reconnect has a listener.
     */
    @Override
    public final void connect() {
        Log.v(TAG, "connect()");
        startConnectionMonitor();
        mDisconnectionMonitor.reconnect();
    }

    @Override
    public void disconnect() {
        Log.v(TAG, mNetworkType + " status updater base: disconnect");
        stop(true);
        mDisconnectionMonitor.disconnect();
    }

    @Override
    public void finish() {
        // nothing
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public String getNetworkId() {
        return mNetworkIdentifier;
    }

    private void start() {
        Log.d(TAG, "status updater base: start");
        startConnectionMonitor();
        doStart();
    }

    private void stop(boolean stopConnectionMonitor) {
        Log.d(TAG, mNetworkType + " status updater base: stop");
        if (stopConnectionMonitor) {
            stopConnectionMonitor();
        }
        doStop();
    }

    /**
     * A null filter from the disconnection monitor leaves the receiver unregistered and the
     * monitor unstarted.
     */
    private final void startConnectionMonitor() {
        final boolean startNeeded = mConnectionMonitorStarted.compareAndSet(false, true);
        Log.d(TAG, "startConnectionMonitor(): startNeeded=" + startNeeded);

        if (startNeeded) {
            IntentFilter filter = mDisconnectionMonitor.createIntentFilterForResult();
            if (filter != null) {
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mDisconnectionReceiver, filter);
                mDisconnectionMonitor.start();
            }
        }
    }

    /**
     * Only the call that flips the flag from true to false unregisters the receiver and stops the
     * monitor, so extra stops are no-ops.
     */
    private final void stopConnectionMonitor() {
        final boolean stopNeeded = mConnectionMonitorStarted.compareAndSet(true, false);
        Log.d(TAG, "stopConnectionMonitor(): stopNeeded=" + stopNeeded);
        if (stopNeeded) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDisconnectionReceiver);
            mDisconnectionMonitor.stop();
        }
    }

    /**
     * Called with the mRegistered lock held when the first observer registers.
     */
    protected abstract void doStart();

    /**
     * Called when the last observer unregisters and from disconnect.
     */
    protected abstract void doStop();
}
