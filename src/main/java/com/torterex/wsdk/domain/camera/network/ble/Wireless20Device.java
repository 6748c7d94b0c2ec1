/*
 * Keeps one BLE link to a camera and serialises GATT work on it. connect() reports progress to its
 * IConnectionListener, resolves the device (by scan if needed) and bonds in pairing mode.
 * openGatt() then waits on mConnectLatch and mServicesLatch, which mGattCallback counts down, and
 * enables notifications through the request queue. Each request runs on the single queue thread
 * via runRequest, which publishes it as mCurrentRequest so the callback thread can deliver results
 * to it. The callback also handles drops: it fails the running request, closes the gatt and
 * informs connection listeners. reconnect() reruns openGatt unless disconnect() set the user flag.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.connect.model.ConnectionResult;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.status.IStatusUpdaterFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A camera reached over BLE: finds it (by scan when only a filter is known), bonds with it in
 * pairing mode, opens the GATT connection, discovers services and turns on notifications. GATT
 * requests run one at a time on a queue; the request in progress gets the read/write callbacks,
 * notifications go to it and to every characteristic listener. A drop is reported to the
 * connection listeners; reconnect() opens the link again.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Wireless20Device {

    private static final String TAG = Wireless20Device.class.getSimpleName();

    /** Connection status reported to IConnectionListener: 1 connecting, 2 connected, 3 disconnected. */
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_DISCONNECTED = 3;

    /**
     * A device with nothing behind it: never connected, every request fails.
     */
    public static final Wireless20Device EMPTY = new Wireless20Device(null, (BluetoothDevice) null, false, null,
            BleConnectionSettings.DEFAULT);

    /**
     * Without a context, connect fails with BLE_NOT_AVAILABLE, and reconnect and
     * hasBleConnectedCamera give up.
     */
    private final Context mContext;
    /**
     * Used only when no device was given, to find one by scan in connectAndPair.
     */
    private final IBleDeviceFilter mDeviceFilter;
    private final BleConnectionSettings mConnectionSettings;
    /**
     * Given at construction or made lazily by getDisconnectionMonitor.
     */
    private IDisconnectionMonitor mDisconnectionMonitor;
    /**
     * Volatile because connectAndPair may set it from a scan result after construction.
     */
    private volatile BluetoothDevice mDevice;
    /**
     * The gatt of the current attempt; null once closed, and runRequest then fails with
     * UNAVAILABLE.
     */
    private volatile BluetoothGatt mGatt;
    /**
     * Set true only by a connection callback with STATE_CONNECTED and GATT_SUCCESS; cleared by a
     * disconnect callback and by closeGatt. Requests are refused while it is false.
     */
    private volatile boolean mConnected;
    /**
     * Set by disconnect() and cleared at the start of each openGatt; while it is set, reconnect()
     * refuses.
     */
    private volatile boolean mUserDisconnect;
    /**
     * Status of the latest connection or service discovery callback. It becomes the system error
     * code of a failed connect and the reason passed to connection listeners.
     */
    private volatile int mLastGattStatus;
    /**
     * Both latches start at zero, so a countDown or await before the first connect does nothing
     * and returns at once; openGatt puts fresh one-count latches in place for each attempt.
     */
    private volatile CountDownLatch mConnectLatch = new CountDownLatch(0);
    private volatile CountDownLatch mServicesLatch = new CountDownLatch(0);
    /**
     * Written only on the queue thread, for the length of one request, and read on the callback
     * thread, hence volatile.
     */
    private volatile BleGattRequest mCurrentRequest;
    /**
     * One thread, so requests run strictly one after another and each sees only its own write,
     * read and descriptor callbacks.
     */
    private final ExecutorService mRequestQueue = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lists let the callback thread iterate while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<IBleDeviceCharacteristicListener> mCharacteristicListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IWireless20DeviceConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();

    /**
     * For a known device; connect skips the scan.
     */
    public Wireless20Device(Context context, BluetoothDevice device, boolean setupWifiConfig,
                            IDisconnectionMonitor disconnectionMonitor, BleConnectionSettings connectionSettings) {
        this(context, device, null, disconnectionMonitor, connectionSettings);
    }

    /**
     * The device is looked up by scan with deviceFilter on the first connect.
     */
    public Wireless20Device(Context context, IBleDeviceFilter deviceFilter, boolean setupWifiConfig,
                            IDisconnectionMonitor disconnectionMonitor, BleConnectionSettings connectionSettings) {
        this(context, null, deviceFilter, disconnectionMonitor, connectionSettings);
    }

    private Wireless20Device(Context context, BluetoothDevice device, IBleDeviceFilter deviceFilter,
                             IDisconnectionMonitor disconnectionMonitor, BleConnectionSettings connectionSettings) {
        mContext = context;
        mDevice = device;
        mDeviceFilter = deviceFilter;
        mDisconnectionMonitor = disconnectionMonitor;
        // Null settings fall back to DEFAULT, e.g. a 10000 ms connect timeout.
        mConnectionSettings = connectionSettings == null ? BleConnectionSettings.DEFAULT : connectionSettings;
    }

    public BleConnectionSettings getConnectionSettings() {
        return mConnectionSettings;
    }

    /**
     * The monitor given at construction, else one watching this device, made on first use.
     */
    public synchronized IDisconnectionMonitor getDisconnectionMonitor() {
        // The method is synchronized, so concurrent first calls create only one monitor.
        if (mDisconnectionMonitor == null) {
            Wireless20DeviceConnectionListener monitor = new Wireless20DeviceConnectionListener(mContext);
            monitor.setDevice(this);
            mDisconnectionMonitor = monitor;
        }
        return mDisconnectionMonitor;
    }

    public String getBluetoothAddress() {
        // Read once, since mDevice may change between a null check and the call.
        BluetoothDevice device = mDevice;
        return device == null ? "" : device.getAddress();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Connects (see the class comment) and, on success, gives the BLE command sender and status
     * updater factory of this device.
     */
    public ConnectionResult connect(boolean isInPairingMode, IConnectionListener listener) throws InterruptedException {
        // Reported before any check, so even an early failure shows as connecting, then
        // disconnected.
        listener.onConnectionStatusChanged(STATUS_CONNECTING);
        BleConnectionStatus status = connectAndPair(isInPairingMode);
        if (!status.isSuccess()) {
            logConnectW("connect", status.getMessage(), null);
            listener.onConnectionStatusChanged(STATUS_DISCONNECTED);
            // Only the BleErrorEnum code and message are passed on; the stack's own status is not.
            return new ConnectionResult(status.getErrorCode(), status.getMessage());
        }
        listener.onConnectionStatusChanged(STATUS_CONNECTED);

        // Only the BLE network type gets a sender and a status updater factory.
        Map<GpNetworkType, ICameraCommandSender> senders = new EnumMap<>(GpNetworkType.class);
        senders.put(GpNetworkType.BLE, new BleCommandSender(this));
        Map<GpNetworkType, IStatusUpdaterFactory> updaters = new EnumMap<>(GpNetworkType.class);
        updaters.put(GpNetworkType.BLE, new BleStatusUpdaterFactory(mContext, this, getDisconnectionMonitor(), true));
        return new ConnectionResult(senders, updaters);
    }

    private BleConnectionStatus connectAndPair(boolean isInPairingMode) throws InterruptedException {
        if (mContext == null) {
            return BleConnectionStatus.error(BleErrorEnum.BLE_NOT_AVAILABLE, 0, "no context");
        }
        // Order: device known or scanned, then optional bonding, then the GATT link; each step
        // ends the connect on failure.
        if (mDevice == null) {
            if (mDeviceFilter == null) {
                return BleConnectionStatus.error(BleErrorEnum.INVALID_PARAMETERS, 0, "neither device nor filter");
            }
            // The scan is given ScanTimeoutMs, 10000 ms by default.
            IBleScanResult found = new BleDeviceScannerHelper().scanForDevice(mContext, mDeviceFilter,
                    mConnectionSettings.ScanTimeoutMs);
            if (found.getBluetoothDevice() == null) {
                return BleConnectionStatus.error(BleErrorEnum.CAMERA_NOT_FOUND, 0, "camera not found by scan");
            }
            // Kept, so later reconnects reuse the found device without scanning.
            mDevice = found.getBluetoothDevice();
        }
        // Bonding happens only in pairing mode; its error code travels as the system error code.
        if (isInPairingMode) {
            BlePairingHelper pairingHelper = new BlePairingHelper.Builder(mContext, mDevice)
                    .setForcePairing(mConnectionSettings.ForcePairing)
                    .setPairingTimeoutMs(mConnectionSettings.PairingTimeoutMs)
                    .build();
            if (!pairingHelper.pair()) {
                return BleConnectionStatus.error(BleErrorEnum.CONNECT_ERROR_PAIRING, pairingHelper.getErrorCode(),
                        "pairing failed: " + pairingHelper.getErrorCodeString() + " " + pairingHelper.getErrorDetails());
            }
        }
        return openGatt();
    }

    /**
     * Opens the GATT link to mDevice: connect, discover services, enable notifications.
     */
    private BleConnectionStatus openGatt() throws InterruptedException {
        // Cleared first, so a disconnect() made before this attempt does not stop it; a
        // disconnect() during the attempt sets it again.
        mUserDisconnect = false;
        // Drops any earlier gatt and clears mConnected before the new attempt.
        closeGatt();
        // Fresh latches come before connectGatt, so even a callback that arrives at once counts
        // down this attempt's latches and not spent ones.
        mConnectLatch = new CountDownLatch(1);
        mServicesLatch = new CountDownLatch(1);
        // autoConnect false asks for a direct connection instead of waiting for the device in the
        // background.
        BluetoothGatt gatt = mDevice.connectGatt(mContext, false, mGattCallback);
        if (gatt == null) {
            return BleConnectionStatus.error(BleErrorEnum.UNAVAILABLE, 0, "connectGatt failed");
        }
        mGatt = gatt;
        try {
            // Fails on timeout, or when the latch was opened by a disconnect callback or by
            // disconnect() before the link came up. Example: with the default 10000 ms and no
            // callback, the result is CONNECT_ERROR_SYSTEM_DISCONNECTED with the last status.
            if (!mConnectLatch.await(mConnectionSettings.ConnectTimeoutMs, TimeUnit.MILLISECONDS) || !mConnected) {
                closeGatt();
                return BleConnectionStatus.error(BleErrorEnum.CONNECT_ERROR_SYSTEM_DISCONNECTED, mLastGattStatus,
                        "GATT connection failed: " + mLastGattStatus);
            }
            // Fails if discovery can't start, gives no result in time, ends with a status other
            // than GATT_SUCCESS, or the link dropped meanwhile. The timeout applies again here, so
            // a connect can wait up to twice ConnectTimeoutMs.
            if (!gatt.discoverServices()
                    || !mServicesLatch.await(mConnectionSettings.ConnectTimeoutMs, TimeUnit.MILLISECONDS)
                    || mLastGattStatus != BluetoothGatt.GATT_SUCCESS || !mConnected) {
                closeGatt();
                return BleConnectionStatus.error(BleErrorEnum.CONNECT_ERROR_SERVICE_DISCOVERY, mLastGattStatus,
                        "service discovery failed: " + mLastGattStatus);
            }
        } catch (InterruptedException e) {
            // The half-open gatt is closed before the interrupt goes on to the caller; reconnect()
            // turns it into INTERRUPTED.
            closeGatt();
            throw e;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                // mConnected is already true here, so the queued requests are accepted; each runs
                // on the queue thread while this thread waits.
                BleGattResult result = executeRequestAndWait(
                        new EnableNotificationRequest(service.getUuid(), characteristic.getUuid()));
                if (!result.isSuccess()) {
                    // One failed characteristic fails the whole connect and closes the link.
                    closeGatt();
                    return BleConnectionStatus.error(result.getErrorCode(), 0, result.getErrorMessage());
                }
            }
        }
        logConnectD("openGatt", "connected");
        // Listeners hear of the connection only after every notification is on.
        for (IWireless20DeviceConnectionListener listener : mConnectionListeners) {
            listener.onDeviceConnected(this);
        }
        return BleConnectionStatus.success();
    }

    /**
     * Opens the link again after a drop; notifyRetrying first tells the connection listeners a
     * retry is starting. Fails after a user disconnect.
     */
    public BleConnectionStatus reconnect(boolean notifyRetrying) {
        // An open link counts as success, and nothing is redone.
        if (mConnected) {
            return BleConnectionStatus.success();
        }
        // A user disconnect, or no device or context, rules out reconnecting.
        if (mUserDisconnect || mDevice == null || mContext == null) {
            return BleConnectionStatus.error(BleErrorEnum.UNAVAILABLE, 0, "device disconnected by user or unknown");
        }
        if (notifyRetrying) {
            for (IWireless20DeviceConnectionListener listener : mConnectionListeners) {
                listener.onDeviceDisconnectedRetrying(this, mLastGattStatus);
            }
        }
        try {
            return openGatt();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BleConnectionStatus.error(BleErrorEnum.INTERRUPTED, 0, "reconnect interrupted");
        }
    }

    /**
     * Ends the link at the user's wish; no reconnect follows.
     */
    public void disconnect() {
        // Set before the gatt disconnect, so any reconnect() after this call refuses.
        mUserDisconnect = true;
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            // Asynchronous: the disconnect callback arrives later and closes the gatt if the link
            // was up and it is still the current gatt.
            gatt.disconnect();
        }
        // A connect still waiting for the link gives up now.
        mConnectLatch.countDown();
        mServicesLatch.countDown();
    }

    /**
     * Disconnects and stops the request queue; the device can't be used afterwards.
     */
    public void finish() {
        // disconnect alone leaves the gatt open until its callback comes; closing here frees it at
        // once. shutdownNow interrupts a running request, which then ends with INTERRUPTED.
        disconnect();
        closeGatt();
        // Later submits are rejected: executeRequestAndWait returns RESOURCES_FINISHED and
        // executeRequest only logs.
        mRequestQueue.shutdownNow();
    }

    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        // Cleared before close, so runRequest on another thread finds no gatt.
        mGatt = null;
        mConnected = false;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * True while the system still counts the camera as a connected GATT device.
     */
    public boolean hasBleConnectedCamera() {
        if (mContext == null || mDevice == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Asks the system's list of connected GATT devices instead of using mConnected.
        return manager != null && manager.getConnectedDevices(BluetoothProfile.GATT).contains(mDevice);
    }

    public void addConnectionListener(IWireless20DeviceConnectionListener listener) {
        // addIfAbsent keeps each listener once, so it is notified once per event.
        mConnectionListeners.addIfAbsent(listener);
    }

    public void removeConnectionListener(IWireless20DeviceConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    public void addCharacteristicListener(IBleDeviceCharacteristicListener listener) {
        mCharacteristicListeners.addIfAbsent(listener);
    }

    public void removeCharacteristicListener(IBleDeviceCharacteristicListener listener) {
        mCharacteristicListeners.remove(listener);
    }

    /**
     * Queues the request and waits for its result. Fails at once when not connected.
     */
    public BleGattResult executeRequestAndWait(final BleGattRequest request) {
        // Checked before queuing, so with no link the caller isn't blocked behind other requests;
        // runRequest checks again when this request's turn comes.
        if (!mConnected) {
            return BleGattResult.error(BleErrorEnum.UNAVAILABLE, "not connected");
        }
        try {
            // get() blocks the caller until this request and any queued before it are done.
            return mRequestQueue.submit(new Callable<BleGattResult>() {
                @Override
                public BleGattResult call() {
                    return runRequest(request);
                }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BleGattResult.error(BleErrorEnum.INTERRUPTED, "interrupted");
        } catch (ExecutionException e) {
            // runRequest threw; the cause's text becomes the message.
            return BleGattResult.error(BleErrorEnum.UNKNOWN_ERROR, String.valueOf(e.getCause()));
        } catch (RejectedExecutionException e) {
            // The queue was shut down by finish().
            return BleGattResult.error(BleErrorEnum.RESOURCES_FINISHED, "device finished");
        }
    }

    /**
     * Queues the request without waiting for it.
     */
    public void executeRequest(final BleGattRequest request) {
        // Fire and forget: the result, including a not connected error, is dropped.
        try {
            mRequestQueue.execute(new Runnable() {
                @Override
                public void run() {
                    runRequest(request);
                }
            });
        } catch (RejectedExecutionException e) {
            logConnectW("executeRequest", "device finished", e);
        }
    }

    private BleGattResult runRequest(BleGattRequest request) {
        // Read once, since the callback thread may clear mGatt at any time.
        BluetoothGatt gatt = mGatt;
        if (gatt == null || !mConnected) {
            return BleGattResult.error(BleErrorEnum.UNAVAILABLE, "not connected");
        }
        // Published before execute, so callbacks raised by process() reach this request.
        mCurrentRequest = request;
        try {
            return request.execute(gatt);
        } finally {
            // Cleared in finally, so callbacks that arrive after a finish or timeout reach no
            // request.
            mCurrentRequest = null;
        }
    }

    public void logConnectD(String function, String msg) {
        Log.d(TAG, function + ": " + getBluetoothAddress() + ": " + msg);
    }

    public void logConnectW(String function, String msg, Throwable err) {
        Log.w(TAG, function + ": " + getBluetoothAddress() + ": " + msg, err);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before the latches are counted down, so the waiting thread reads this status.
            mLastGattStatus = status;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Set before countDown, so openGatt sees true once await returns.
                mConnected = true;
                mConnectLatch.countDown();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            // A drop after the connect callback counts as wasConnected, even during service
            // discovery or notification setup.
            boolean wasConnected = mConnected;
            mConnected = false;
            // Releases a waiting openGatt at once instead of at its timeout.
            mConnectLatch.countDown();
            mServicesLatch.countDown();
            BleGattRequest request = mCurrentRequest;
            if (request != null) {
                // The running request fails now instead of waiting out its timeout.
                request.finishWithError(BleErrorEnum.CONNECT_ERROR_SYSTEM_DISCONNECTED, "disconnected: " + status);
            }
            if (wasConnected) {
                logConnectD("onConnectionStateChange", "disconnected, status=" + status);
                // A callback from an older gatt must not close the current one.
                if (gatt == mGatt) {
                    closeGatt();
                }
                // Listeners hear only of drops of a link that was up; a failed attempt is reported
                // by openGatt's return value.
                for (IWireless20DeviceConnectionListener listener : mConnectionListeners) {
                    listener.onDeviceDisconnected(Wireless20Device.this, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mLastGattStatus = status;
            mServicesLatch.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID serviceUuid = characteristic.getService().getUuid();
            byte[] value = characteristic.getValue();
            // The running request sees the notification first, then every characteristic listener.
            BleGattRequest request = mCurrentRequest;
            if (request != null) {
                request.onCharacteristicChanged(serviceUuid, characteristic.getUuid(), value);
            }
            for (IBleDeviceCharacteristicListener listener : mCharacteristicListeners) {
                listener.onCharacteristicChanged(serviceUuid, characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read and write results go only to the running request and are dropped when none
            // runs.
            BleGattRequest request = mCurrentRequest;
            if (request != null) {
                request.onCharacteristicRead(characteristic.getService().getUuid(), characteristic.getUuid(), status,
                        characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleGattRequest request = mCurrentRequest;
            if (request != null) {
                request.onCharacteristicWrite(characteristic.getService().getUuid(), characteristic.getUuid(), status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleGattRequest request = mCurrentRequest;
            if (request != null) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                request.onDescriptorWrite(characteristic.getService().getUuid(), characteristic.getUuid(), status);
            }
        }
    };

    /**
     * Turns on notifications of one characteristic, locally and in its configuration descriptor.
     */
    private static class EnableNotificationRequest extends BleGattRequest<Void> {
        private final UUID mServiceUuid;
        private final UUID mCharacteristicUuid;

        EnableNotificationRequest(UUID serviceUuid, UUID characteristicUuid) {
            super("EnableNotification", BleConfig.getRequestTimeoutMs());
            mServiceUuid = serviceUuid;
            mCharacteristicUuid = characteristicUuid;
        }

        @Override
        protected void process() {
            BluetoothGattCharacteristic characteristic = BleGattUtils.getServiceCharacteristic(mGatt, mServiceUuid, mCharacteristicUuid);
            // setCharacteristicNotification turns on delivery on the phone side only; the
            // descriptor write below turns notifications on in the device.
            if (BleGattUtils.isNull(characteristic) || !mGatt.setCharacteristicNotification(characteristic, true)) {
                finishWithError(BleErrorEnum.INVALID_PARAMETERS, "can't enable notifications of " + mCharacteristicUuid);
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                // Nothing to configure on the device side.
                finishWithSuccess(null);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The request then finishes in onDescriptorWrite; a false return means no callback
            // will come, so it fails now.
            if (!mGatt.writeDescriptor(descriptor)) {
                finishWithError(BleErrorEnum.GATT_WRITE_DESCRIPTOR_UNKNOWN_ERROR, "descriptor write failed: " + mCharacteristicUuid);
            }
        }

        @Override
        public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
            // Matched by characteristic only; descriptor writes for other characteristics are
            // ignored.
            if (!mCharacteristicUuid.equals(characteristicUuid)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishWithError(BleErrorEnum.gattWriteDescriptorStatusToErrorEnum(status), "descriptor write error: " + status);
                return;
            }
            finishWithSuccess(null);
        }
    }
}
