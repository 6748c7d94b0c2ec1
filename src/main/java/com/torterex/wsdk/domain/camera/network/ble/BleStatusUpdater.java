/*
 * Provides camera status over BLE on top of StatusUpdaterBase, forwarding GATT requests and
 * characteristic listeners to one Wireless20Device. Status registrations and removals are posted
 * to a private HandlerThread, so they run one at a time in call order. Each registered command is
 * also kept in a list of RestartableStatusCommand wrappers. When a connection event reports the
 * link as up, every kept command registers itself again. Calling finish() finishes the device and
 * stops the handler thread.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.status.ICameraStatusCommand;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterBase;
import com.torterex.wsdk.domain.camera.status.SupportedStatusProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public class BleStatusUpdater extends StatusUpdaterBase {

    private static final String TAG = BleStatusUpdater.class.getSimpleName();

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final SparseIntArray mSupportedStatuses;
    private final Wireless20Device mWireless20Device;
    /**
     * Copy-on-write, so restartStatusCommands iterates a snapshot and is not disturbed by
     * registrations running on the handler thread at the same time.
     */
    private final CopyOnWriteArrayList<RestartableStatusCommand> mRestartableStatusCommands = new CopyOnWriteArrayList<>();

    public BleStatusUpdater(@NonNull Context context,
                            @NonNull Wireless20Device wireless20Device,
                            @NonNull IDisconnectionMonitor disconnectionMonitor, boolean connected) {

        // The empty string is passed to the base class as an id; this class reports its network id
        // through getNetworkId, which returns the Bluetooth address.
        super(context, disconnectionMonitor, GpNetworkType.BLE, "", connected);

        mWireless20Device = wireless20Device;
        mSupportedStatuses = SupportedStatusProvider.createBleSupportedStatus();

        // Each updater starts its own thread here, which only finish() stops.
        mHandlerThread = new HandlerThread("BleStatusUpdaterHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public String getNetworkId() {
        return mWireless20Device.getBluetoothAddress();
    }

    /**
     * Returns before the work runs. A duplicate command is not added to the restart list twice,
     * but it is still registered again with itself and the base class.
     */
    @Override
    public void registerStatus(final ICameraStatusCommand cameraStatusCommand) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "registerStatus: cameraStatusCommand=" + cameraStatusCommand.getClass().getSimpleName());
                RestartableStatusCommand restartableStatusCommand = new RestartableStatusCommand(cameraStatusCommand);
                // The contains check and the add are done under one lock so they cannot interleave
                // with other code locking the same list.
                synchronized (mRestartableStatusCommands) {
                    if (!mRestartableStatusCommands.contains(restartableStatusCommand)) {
                        mRestartableStatusCommands.add(restartableStatusCommand);
                    }
                }
                cameraStatusCommand.register(BleStatusUpdater.this);
                BleStatusUpdater.super.registerStatus(cameraStatusCommand);
            }
        });
    }

    /**
     * Removal works with a fresh wrapper because wrappers compare by the wrapped command. The base
     * class is updated before the command unregisters itself, the reverse of the registration
     * order.
     */
    @Override
    public void unregisterStatus(final ICameraStatusCommand cameraStatusCommand, final boolean deregisterAll) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "unregisterStatus: cameraStatusCommand=" + cameraStatusCommand.getClass().getSimpleName());
                RestartableStatusCommand restartableStatusCommand = new RestartableStatusCommand(cameraStatusCommand);
                mRestartableStatusCommands.remove(restartableStatusCommand);
                BleStatusUpdater.super.unregisterStatus(cameraStatusCommand, deregisterAll);
                cameraStatusCommand.unregister(BleStatusUpdater.this);
            }
        });
    }

    /**
     * A code counts as supported when the BLE table maps it to any value except -1; an unmapped
     * code returns the -1 default and is therefore unsupported.
     */
    @Override
    public boolean supportsStatus(int statusCode) {
        return mSupportedStatuses.get(statusCode, -1) != -1;
    }

    public void addListener(IBleDeviceCharacteristicListener listener) {
        Log.d(TAG, "addListener: " + listener.getClass().getSimpleName());
        mWireless20Device.addCharacteristicListener(listener);
    }

    public void removeListener(IBleDeviceCharacteristicListener listener) {
        Log.d(TAG, "removeListener: " + listener.getClass().getSimpleName());
        mWireless20Device.removeCharacteristicListener(listener);
    }

    public BleGattResult executeRequestAndWait(BleGattRequest request) {
        Log.d(TAG, "executeRequestAndWait: " + request.mDebugTag);
        return mWireless20Device.executeRequestAndWait(request);
    }

    public void executeRequest(BleGattRequest request) {
        Log.d(TAG, "executeRequest: " + request.mDebugTag);
        mWireless20Device.executeRequest(request);
    }

    /**
     * Once the looper has quit, runnables posted by later registerStatus or unregisterStatus calls
     * are no longer run.
     */
    @Override
    public void finish() {
        Log.d(TAG, "finish");
        if (mWireless20Device != null) {
            mWireless20Device.finish();
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    @Override
    protected void doStart() {
        Log.d(TAG, "doStart");
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "doStop");
    }

    /**
     * Commands are registered again before the base class handles the event, so they are back in
     * place when it reacts to the reconnection.
     */
    @Override
    protected void processConnectionStateChangeEvent(@NonNull IDisconnectionMonitor.GpNetworkInfo event) {
        Log.d(TAG, "processConnectionStateChangeEvent:connected= " + event.Connected);
        if (event.Connected) {
            restartStatusCommands();
        }
        super.processConnectionStateChangeEvent(event);
    }

    private void restartStatusCommands() {
        for (RestartableStatusCommand statusCommand : mRestartableStatusCommands) {
            Log.d(TAG, "Restarting " + statusCommand);
            statusCommand.restart();
        }
    }

    /**
     * Compares and hashes as the wrapped command, so list lookups match any wrapper around an
     * equal command.
     */
    private class RestartableStatusCommand {
        private ICameraStatusCommand mCameraStatusCommand;

        public RestartableStatusCommand(ICameraStatusCommand cameraStatusCommand) {
            this.mCameraStatusCommand = cameraStatusCommand;
        }

        /**
         * Only registers with this updater again; the base class registration from registerStatus
         * is left as it was.
         */
        public void restart() {
            mCameraStatusCommand.register(BleStatusUpdater.this);
        }

        @Override
        public int hashCode() {
            return mCameraStatusCommand.hashCode();
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (!(that instanceof RestartableStatusCommand)) return false;
            return mCameraStatusCommand.equals(((RestartableStatusCommand) that).mCameraStatusCommand);
        }
    }
}
