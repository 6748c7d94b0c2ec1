/*
 * Gives every ICameraStatusCommand overload a default body that only writes a debug log naming the
 * updater's class and the command's status id. A subclass overrides just the transports it uses,
 * and the other overloads stay no-ops. Subclasses still supply getStatusId, which each log line
 * calls.
 */
package com.torterex.wsdk.domain.camera.status;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.AsyncHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyHttpStatusUpdater;

/**
 * Base for status commands: registration with a transport is only logged; subclasses add what
 * each transport they use needs.
 */
public abstract class StatusCommandBase implements ICameraStatusCommand {

    private static final String TAG = StatusCommandBase.class.getSimpleName();

    /**
     * Calls getClass on the updater, so a null updater throws a NullPointerException here instead
     * of logging.
     */
    private void logRegistered(Object updater) {
        Log.d(TAG, "registered with " + updater.getClass().getSimpleName() + ", id " + getStatusId());
    }

    private void logUnregistered(Object updater) {
        Log.d(TAG, "unregistered from " + updater.getClass().getSimpleName() + ", id " + getStatusId());
    }

    /**
     * The base keeps no registration state, so an override that skips super loses only this log
     * line.
     */
    @Override
    public void register(BleStatusUpdater updater) {
        logRegistered(updater);
    }

    @Override
    public void unregister(BleStatusUpdater updater) {
        logUnregistered(updater);
    }

    @Override
    public void register(GpControlHttpStatusUpdater updater) {
        logRegistered(updater);
    }

    @Override
    public void unregister(GpControlHttpStatusUpdater updater) {
        logUnregistered(updater);
    }

    @Override
    public void register(LegacyHttpStatusUpdater updater) {
        logRegistered(updater);
    }

    @Override
    public void unregister(LegacyHttpStatusUpdater updater) {
        logUnregistered(updater);
    }

    @Override
    public void register(AsyncHttpStatusUpdater updater) {
        logRegistered(updater);
    }

    @Override
    public void unregister(AsyncHttpStatusUpdater updater) {
        logUnregistered(updater);
    }
}
