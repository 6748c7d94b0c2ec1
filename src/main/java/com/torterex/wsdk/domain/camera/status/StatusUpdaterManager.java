/*
 * Routes each camera status command to exactly one radio's status updater and moves it when radios
 * connect or drop. A receiver registered in the constructor turns WiFi and BLE network broadcasts
 * for this camera's network ids into onNetworkConnected, onNetworkDisconnected and
 * onNetworkScanning, which update the radio state, the set of connected updaters, and then
 * re-evaluate every registration. The choice walks the priority order and takes the first
 * connected updater that supports the status id, or UNKNOWN when none does; UNKNOWN registrations
 * are recorded but handed to no updater. Enable flags and radio states live in a RadioInfoState
 * that all these paths read and write.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPCollectionUtils;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.network.CameraNetworkStatusReceiver;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for managing multiple status updaters.  This implementation
 * simply has one status updater associated with a single status command.  Where we 
 * may actually solicit status from multiple radios for a single command, this class just chooses 
 * one of them for simplicity.
 */
public class StatusUpdaterManager implements IStatusUpdater, IRadioInfoState {

    public static final String TAG = StatusUpdaterManager.class.getSimpleName();

    /**
     * Unless a caller supplies its own order, WiFi is preferred over BLE whenever both are
     * connected and support a status.
     */
    private static final GpNetworkType []
        DEFAULT_NETWORK_PRIORITY_ORDER = new GpNetworkType[]{GpNetworkType.WIFI, GpNetworkType.BLE};

    /**
     * Unmodifiable, so the set of radios this manager can route to is fixed after construction.
     */
    private final Map<GpNetworkType, IStatusUpdater> mUpdaters;
    private final GpNetworkType[] mDefaultNetworkPriorityOrder;
    /**
     * Only the updaters whose radio is currently reported connected; shouldBeRegisteredWith
     * chooses from this map alone.
     */
    private final ConcurrentHashMap<GpNetworkType, IStatusUpdater> mConnectedUpdaters;
    /**
     * Keyed by status id, so commands sharing an id count as one registration and a second one
     * with the same id on the same network is not registered again.
     */
    private final ConcurrentHashMap<Integer, Registration> mRegisteredWith = new ConcurrentHashMap<>();
    /**
     * Per-radio enable flag and state for every type in the updaters map.
     */
    private final IRadioInfoState mRadioInfoStates;
    private final LocalBroadcastManager mBroadcaster;


    /**
     * Remembers which network a command was last registered on, including UNKNOWN, so it can be
     * unregistered from that same updater later.
     */
    private static class Registration {
        public final ICameraStatusCommand mCameraStatusCommand;
        public final GpNetworkType mNetworkType;
        
        private Registration(ICameraStatusCommand cameraStatusCommand,
                             GpNetworkType gpNetworkType) {
            mCameraStatusCommand = cameraStatusCommand;
            mNetworkType = gpNetworkType;
        }
    }
    
    public StatusUpdaterManager(Context context,
                                String cameraId,
                                Map<GpNetworkType, IStatusUpdater> updaters,
                                EnumSet<GpNetworkType> alreadyConnected) {
        this(context, cameraId, updaters, DEFAULT_NETWORK_PRIORITY_ORDER, alreadyConnected);
    }

    /**
     * A null or empty priority array falls back to the default WiFi-then-BLE order.
     */
    public StatusUpdaterManager(Context context,
                                String cameraId,
                                Map<GpNetworkType, IStatusUpdater> updaters,
                                GpNetworkType []priorityOrdering,
                                EnumSet<GpNetworkType> alreadyConnected) {
        mUpdaters = Collections.unmodifiableMap(GPCollectionUtils.newArrayMap(updaters));

        if (priorityOrdering == null || priorityOrdering.length <= 0) {
            mDefaultNetworkPriorityOrder = DEFAULT_NETWORK_PRIORITY_ORDER;
        } else {
            mDefaultNetworkPriorityOrder = priorityOrdering;
        }

        mConnectedUpdaters = new ConcurrentHashMap<>();

        // The supported radios are exactly the updater map's keys; EnumSet.copyOf throws
        // IllegalArgumentException when that key set is empty.
        mRadioInfoStates = new RadioInfoState(EnumSet.copyOf(updaters.keySet()));

        // assume every radio that is _currently connected is enabled
        for (GpNetworkType gpNetworkType : alreadyConnected) {
            mConnectedUpdaters.put(gpNetworkType, updaters.get(gpNetworkType));
            mRadioInfoStates.setRadioEnabled(gpNetworkType, true);
            setRadioState(gpNetworkType, 2);
        }

        mBroadcaster = LocalBroadcastManager.getInstance(context);

        //
        // to handle switching radios when one becomes available/unavailable
        //
        mNetworkStatusReceiver = new CameraNetworkStatusReceiver() {
            @Override
            protected void onWifiConnected(String networkId) {
                if (shouldHandleNetworkEvent(GpNetworkType.WIFI, networkId)) {
                    onNetworkConnected(GpNetworkType.WIFI);
                }
            }

            @Override
            protected void onWifiDisconnected(String networkId) {
                if (shouldHandleNetworkEvent(GpNetworkType.WIFI, networkId)) {
                    onNetworkDisconnected(GpNetworkType.WIFI);
                }
            }

            @Override
            protected void onBleConnected(String networkId) {
                if (shouldHandleNetworkEvent(GpNetworkType.BLE, networkId)) {
                    onNetworkConnected(GpNetworkType.BLE);
                }
            }

            @Override
            protected void onBleDisconnected(String networkId) {
                if (shouldHandleNetworkEvent(GpNetworkType.BLE, networkId)) {
                    onNetworkDisconnected(GpNetworkType.BLE);
                }
            }

            @Override
            protected void onBleScanning(String networkId) {
                if (shouldHandleNetworkEvent(GpNetworkType.BLE, networkId)) {
                    onNetworkScanning(GpNetworkType.BLE);
                }
            }
        };
        // Stays registered until disconnect unregisters it.
        mBroadcaster.registerReceiver(mNetworkStatusReceiver, CameraNetworkStatusReceiver.createFilter());
    }

    //
    // IStatusUpdater
    //
    
    @Override
    public void registerStatus(ICameraStatusCommand observer) {
        // Example: a status registered on BLE when WiFi later connects and supports it gives
        // shouldBeRegistered WIFI, so it is unregistered from BLE and registered with WiFi;
        // matching networks change nothing.
        final int uniqueStatusId = observer.getStatusId();
        final GpNetworkType shouldBeRegistered = shouldBeRegisteredWith(uniqueStatusId);
        final Registration registration = mRegisteredWith.get(uniqueStatusId);

        if (registration == null) {
            Log.d(TAG, "registering for status on: " + shouldBeRegistered);
            register(shouldBeRegistered, observer);
        } else {
            final GpNetworkType currentlyRegisteredWith = registration.mNetworkType;
            if (currentlyRegisteredWith != shouldBeRegistered) {
                Log.d(TAG, "unregistering for status on: " + currentlyRegisteredWith
                        + ", re-registering with: " + shouldBeRegistered);
                unregister(currentlyRegisteredWith, observer);
                register(shouldBeRegistered, observer);
            } else {
                Log.d(TAG, "already registered for this status on: " + shouldBeRegistered);
            }
        }
    }

    @Override
    public void unregisterStatus(ICameraStatusCommand statusCommandBeingUnregistered,
                                 boolean stopConnectionMonitor) {
        // Unknown ids return at once; otherwise the stored command is removed from its recorded
        // network, and unregister decides from that radio's state whether the monitor is stopped.
        if (!mRegisteredWith.containsKey(statusCommandBeingUnregistered.getStatusId())) {
            // well, we were already unregistered, and at least it's a ConcurrentHashMap
            return;
        }
        final Registration registration = mRegisteredWith.get(statusCommandBeingUnregistered.getStatusId());
        final GpNetworkType currentlyRegisteredWith = registration.mNetworkType;
        unregister(currentlyRegisteredWith, registration.mCameraStatusCommand);
    }

    @Override
    public boolean supportsStatus(int statusId) {
        for (GpNetworkType gpNetworkType : mUpdaters.keySet()) {
            final GpRadioInfo radioInfo = mRadioInfoStates.getRadioInfo(gpNetworkType);
            if (!radioInfo.isEnabled()) {
                continue;
            }
            final IStatusUpdater updater = mUpdaters.get(gpNetworkType);
            if (updater.supportsStatus(statusId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void connect() {
        throw new UnsupportedOperationException("not supported from manager, " +
                "relies on specific implementations to connect");
    }

    @Override
    public String getNetworkId() {
        throw new UnsupportedOperationException("not supported from manager, " +
                "relies on specific implementations to know network ids");
    }

    @Override
    public void disconnect() {
        Log.v(TAG, "SUM: disconnect");
        mBroadcaster.unregisterReceiver(mNetworkStatusReceiver);
        for (GpNetworkType gpNetworkType : GpNetworkType.values()) {
            unregisterAllStatusForNetwork(gpNetworkType);
        }

        for (GpNetworkType gpNetworkType : mUpdaters.keySet()) {
            IStatusUpdater updater = mUpdaters.get(gpNetworkType);
            updater.disconnect();
            setRadioState(gpNetworkType, 3);
        }
    }

    @Override
    public void finish() {
        Log.v(TAG, "SUM: finish");
        disconnect();
        for (IStatusUpdater updater : mUpdaters.values()) {
            updater.finish();
        }
    }

    //
    // IRadioInfoState
    //

    @Override
    public EnumSet<GpNetworkType> getSupportedRadios() {
        return mRadioInfoStates.getSupportedRadios();
    }

    @Override
    public GpRadioInfo getRadioInfo(GpNetworkType gpNetworkType) {
        return mRadioInfoStates.getRadioInfo(gpNetworkType);
    }

    @Override
    public boolean setRadioEnabled(GpNetworkType gpNetworkType, boolean enabled) {
        Log.v(TAG, "set Radio Enabled: " + enabled + ", for: " + gpNetworkType);

        boolean stateActuallyChanged = mRadioInfoStates.setRadioEnabled(gpNetworkType, enabled);

        //
        // make BLE special in situations where we have it connected, in ready-to-switch
        // state, we can send it a connect. it will do nothing if already connected, but
        // if it's scanning, we request a re-connect!
        //
        if (gpNetworkType == GpNetworkType.BLE && enabled && !stateActuallyChanged) {
            final boolean isBleScanning =
                    mRadioInfoStates.getRadioInfo(gpNetworkType).getRadioState() == 1;

            if (isBleScanning) {
                Log.v(TAG, "setRadioEnabled: reconnecting BLE radio while it is scanning...");
                stateActuallyChanged = true;
            }
        }

        if (stateActuallyChanged) {
            Log.v(TAG, "set Radio Enabled state change, set to: " + enabled);
            final IStatusUpdater updater = mUpdaters.get(gpNetworkType);
            if (enabled) {
                updater.connect();
            } else {
                setRadioState(gpNetworkType, 3);
                mBroadcaster.sendBroadcast(newDisconnectBroadcast(gpNetworkType, updater.getNetworkId()));
                updater.disconnect();
            }
        }
        return stateActuallyChanged;
    }

    //
    // private
    //
    
    private boolean shouldHandleNetworkEvent(GpNetworkType networkType, String networkId) {
        // validate that this GpNetworkType even exists
        // check to see if it matches the network id (camera id) this updater is intended for
        return mUpdaters.containsKey(networkType) &&
                TextUtils.equals(mUpdaters.get(networkType).getNetworkId(), networkId);
    }

    /**
     * Writes the state through the GpRadioInfo object that RadioInfoState returns for the type.
     */
    private void setRadioState(GpNetworkType gpNetworkType, int state) {
        final GpRadioInfo radioInfo = getRadioInfo(gpNetworkType);
        radioInfo.setRadioState(state);
    }

    /**
     * UNKNOWN means no connected updater supports the status; the registration is still recorded
     * so a later connection can move it onto a real radio.
     */
    private void register(GpNetworkType networkType,
                          ICameraStatusCommand observer) {

        if (networkType != GpNetworkType.UNKNOWN) {
            final IStatusUpdater updater = mUpdaters.get(networkType);
            updater.registerStatus(observer);
        }

        Log.v(TAG, "register " + networkType + ", " + observer.getStatusId());
        mRegisteredWith.put(observer.getStatusId(), new Registration(observer, networkType));
    }
    
    /**
     * When the radio is in state 1, the updater is told not to stop its connection monitor so a
     * reconnect can still be detected. The map entry is removed only if the command is still
     * recorded on this network, so unregistering from a network it has already left keeps its
     * current registration.
     */
    private void unregister(GpNetworkType networkType,
                            ICameraStatusCommand statusCommandBeingUnregistered) {
        Log.v(TAG, "unregister " + networkType + ", " +  statusCommandBeingUnregistered);
        if (networkType != GpNetworkType.UNKNOWN) {
            // are we still scanning? if so, snub the stopping of the connection monitor
            final GpRadioInfo radioInfo = getRadioInfo(networkType);
            final boolean stillScanning = radioInfo.getRadioState() == 1;

            final IStatusUpdater updater = mUpdaters.get(networkType);
            updater.unregisterStatus(statusCommandBeingUnregistered, !stillScanning);
        }

        final Registration registration =
                mRegisteredWith.get(statusCommandBeingUnregistered.getStatusId());
        if (registration != null && registration.mNetworkType == networkType) {
            mRegisteredWith.remove(statusCommandBeingUnregistered.getStatusId());
        }
    }
    
    /**
     * Example: connected {BLE} with order WIFI, BLE skips WIFI and returns BLE if its updater
     * supports the id, else UNKNOWN; connected types missing from the priority order are never
     * chosen.
     */
    private GpNetworkType shouldBeRegisteredWith(int statusId) {
        if (mConnectedUpdaters.isEmpty()) {
            return GpNetworkType.UNKNOWN;
        }
        
        for (GpNetworkType networkType : mDefaultNetworkPriorityOrder) {
            if (!mConnectedUpdaters.containsKey(networkType)) {
                continue;
            }
            IStatusUpdater updater = mConnectedUpdaters.get(networkType);
            if (updater.supportsStatus(statusId)) {
                return networkType;
            }
        }
        
        return GpNetworkType.UNKNOWN;
    }
    
    /**
     * register and unregister modify mRegisteredWith while its key set is iterated;
     * ConcurrentHashMap iteration does not throw ConcurrentModificationException here.
     */
    private void onConnectedUpdatersChanged() {
        // for each registration, determine if it's still on the radio it should be on!
        Log.v(TAG, "connected updaters changed, number of registrations: " + mRegisteredWith.size());
        for (int statusId : mRegisteredWith.keySet()) {
            GpNetworkType shouldBeRegistered = shouldBeRegisteredWith(statusId);
            Registration registration = mRegisteredWith.get(statusId);
            if (shouldBeRegistered != registration.mNetworkType) {
                Log.v(TAG, "connected updaters changed: currently registered to "
                        + registration.mNetworkType + " but should be using: " + shouldBeRegistered);
                unregister(registration.mNetworkType, registration.mCameraStatusCommand); //this is part of cleanup A
                register(shouldBeRegistered, registration.mCameraStatusCommand);
            } else {
                Log.v(TAG, "connected updaters changed: already using right network: " + shouldBeRegistered);
            }
        }
    }
    
    /**
     * Marks the radio connected before re-evaluating, so registrations can move onto it in the
     * same call.
     */
    private void onNetworkConnected(GpNetworkType networkType) {
        Log.d(TAG, "connect for: " + networkType);
        Log.v(TAG, "add to available: " + networkType);

        setRadioState(networkType, 2);
        mConnectedUpdaters.put(networkType, mUpdaters.get(networkType));
        onConnectedUpdatersChanged();
    }

    /**
     * Only the radio state changes; registrations stay where they are.
     */
    private void onNetworkScanning(GpNetworkType networkType) {
        Log.d(TAG, "scanning for: " + networkType);
        setRadioState(networkType, 1);
    }

    /**
     * If no radio is left connected, an all-disconnected intent is sent and registrations are left
     * as recorded. Otherwise registrations move to another connected radio. An enabled radio is
     * put in state 1 before its leftover statuses are unregistered, so unregister keeps its
     * monitor running while connect retries; a disabled radio keeps state 3, so its monitor is
     * stopped once its last observer leaves.
     */
    private void onNetworkDisconnected(GpNetworkType networkType) {
        Log.d(TAG, "disconnect for: " + networkType);
        setRadioState(networkType, 3);

        synchronized (mConnectedUpdaters) {
            Log.v(TAG, "remove from available: " + networkType);
            mConnectedUpdaters.remove(networkType);
            
            if (mConnectedUpdaters.isEmpty()) {
                // here is where we might change the UI overlay...
                Log.d(TAG, "totally disconnected");
                mBroadcaster.sendBroadcast(new Intent("gopro.intent.action.DISCONNECTED_ALL"));
                return;
            }
        }

        onConnectedUpdatersChanged(); // switch to another connected updater
        final GpRadioInfo radioInfo = mRadioInfoStates.getRadioInfo(networkType);
        if (radioInfo.isEnabled()) {
            //
            // if disconnected, but we're enabled, then we scan as cleanup B
            //
            Log.d(TAG, "request reeconnect to: " + networkType);
            setRadioState(networkType, 1);
            final IStatusUpdater updater = mUpdaters.get(networkType);
            mBroadcaster.sendBroadcast(newScanningBroadcast(networkType, updater.getNetworkId()));
            updater.connect();

            unregisterAllStatusForNetwork(networkType); // for cleanup B

        } else {
            Log.d(TAG, "still have other networks available, " +
                        "but client is ok with lettings this one stay disconnected");
            //
            // if disconnected, and we're not enabled in our state, then unregister all status as cleanup A
            //
            Log.d(TAG, mRadioInfoStates.toString());
            unregisterAllStatusForNetwork(networkType);
        }
    }

    /**
     * Types without an updater are ignored. unregister is called for every registration, and its
     * network check removes only entries recorded on this type.
     */
    private void unregisterAllStatusForNetwork(GpNetworkType networkType) {
        if (!mUpdaters.containsKey(networkType)) {
            return;
        }

        for (Registration reg : mRegisteredWith.values()) {
            unregister(networkType, reg.mCameraStatusCommand); // we'll be unregistered from all statuses for this network
        }
    }

    /**
     * The network id goes in an extra whose key depends on the radio type; other types get a
     * placeholder intent with action "unknown".
     */
    @NonNull
    private static Intent newScanningBroadcast(@NonNull GpNetworkType networkType, @NonNull String networkId) {
        switch (networkType) {
            case BLE: {
                Intent i = new Intent("gopro.intent.action.SCANNING_BLE_NETWORK");
                i.putExtra("ble_mac", networkId);
                return i;
            }
            case WIFI: {
                Intent i = new Intent("gopro.intent.action.SCANNING_WIFI_NETWORK");
                i.putExtra("wifi_ssid", networkId);
                return i;
            }
        }
        return new Intent("unknown");
    }

    /**
     * Same disconnected status intents that StatusUpdaterBase sends, with the connection flag
     * false; other types get a placeholder intent.
     */
    @NonNull
    private static Intent newDisconnectBroadcast(@NonNull GpNetworkType networkType, @NonNull String networkId) {
        switch (networkType) {
            case BLE: {
                return CameraNetworkStatusReceiver.createBleBroadcast(false, networkId);
            }
            case WIFI:
                return CameraNetworkStatusReceiver.createWifiBroadcast(false, networkId);
        }
        return new Intent("unknown");
    }

    /**
     * Assigned in the constructor; disconnect unregisters it from the local broadcaster.
     */
    final private CameraNetworkStatusReceiver mNetworkStatusReceiver;
}
