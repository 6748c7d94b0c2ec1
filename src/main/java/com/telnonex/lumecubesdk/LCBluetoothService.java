/*
 * Tracks nearby lights over Bluetooth LE and manages their connections for a bound client.
 * initializeBluetooth must run before startScan. Each scan result passes a name-prefix check and
 * then goes into mLCConnections, a map from device name to LCPeripheral that every other method
 * reads. Connecting creates or reuses a BluetoothGatt. The GATT callback moves each entry through
 * the LCPeripheral states, reconnects lights that dropped without a user request, and reports
 * events to the listener. Once any light reaches READY, a shared timer polls signal strength and
 * battery level every five seconds until no entry is connecting, connected or ready.
 */
package com.telnonex.lumecubesdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The Lume Cube bluetooth service is an Android service you can bind to keep track
 * of all connected Lume Cube lights and read states, write to them, and be notified
 * with different events. Use this service as a helper or even expand it for your
 * own custom project needs. To use it, create it in your activity via:
 *
 * private LCBluetoothService mBluetoothService;
 * Intent gattServiceIntent = new Intent(YourActivity.this, LCBluetoothService.class);
 * bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
 *
 * ServiceConnection mServiceConnection = new ServiceConnection() {
 *   @Override
 *   public void onServiceConnected(ComponentName componentName, IBinder service) {
 *       mBluetoothService = ((LCBluetoothService.LocalBinder)service).getService();
 *       mBluetoothService.setBluetoothListener(yourBluetoothListener);
 * 
 *       if (mBluetoothService.initializeBluetooth()) {
 *           if (!mBluetoothService.isBluetoothEnabled()) {
 *               // Ask the user to enable Bluetooth from your activity
 *          } else {
 *               mBluetoothService.startScan();
 *          }
 *       } else {
 *           // Error: Bluetooth not supported by the device
 *       }
 *   }
 *
 *   @Override
 *   public void onServiceDisconnected(ComponentName componentName) {
 *       mBluetoothService = null;
 *   }
 * };
 */

public class LCBluetoothService extends Service {

    private static final String TAG = LCBluetoothService.class.getSimpleName();
    private static final String SDK_BUILD = "7";
    private static final String SDK_LONG_VERSION = "10_30_2019_1";
    private static final String LUME_CUBE_NAME_PREFIX = "TelnoNex";
    private static final String LUME_CUBE_V2_NAME_PREFIX = "TelnoNexV2";
    private static final String LUME_CUBE_AIR_NAME_PREFIX = "TelnoNexL";

    /**
     * The vendor service and its characteristic. Commands are written to this characteristic, and
     * its writes are the only ones reported to the listener.
     */
    private static final UUID TELNONEX_SERVICE_UUID = UUID.fromString("33826A4C-486A-11E4-A545-022807469BF0");
    private static final UUID TELNONEX_CHARACTERISTIC_UUID = UUID.fromString("33826A4D-486A-11E4-A545-022807469BF0");
    /**
     * The standard Bluetooth Battery Service and its Battery Level characteristic, read by the
     * polling timer.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private LCBluetoothListener mBluetoothListener;
    /**
     * Set true by startScan and false by stopScan, and by nothing else.
     */
    private boolean mScanning;

    /**
     * One timer is shared by all connections. It is created when the first light becomes READY and
     * cancelled on a disconnect that leaves no active light, or in close. Access is synchronized
     * on the service instance because the callbacks and close can run on different threads.
     */
    private Timer mRadioBatteryTimer;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Keyed by device name rather than address, so every lookup uses the name. It is a concurrent
     * map because scan callbacks, GATT callbacks, the timer and client calls all read or write it.
     */
    private ConcurrentMap<String, LCPeripheral> mLCConnections = new ConcurrentHashMap<String, LCPeripheral>();

    public boolean isScanning() { return mScanning; }

    public void setBluetoothListener(LCBluetoothListener listener) { this.mBluetoothListener = listener; }

    public String getSdkBuild() { return SDK_BUILD; }

    public String getSdkLongVersion() { return SDK_LONG_VERSION; }

    /**
     * Receives every advertisement, since startScan passes no filters. Selection happens in
     * interrogateBluetoothDevice.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice btDevice = result.getDevice();
            interrogateBluetoothDevice(btDevice);
        }
    };

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() { close(); }

    /**
     * Lets a client in the same process reach this instance directly through the binder returned
     * by onBind.
     */
    public class LocalBinder extends Binder {
        public LCBluetoothService getService() {
            return LCBluetoothService.this;
        }
    }

    /**
     * Returns false only when BLE is unsupported or no manager or adapter is available. A
     * powered-off adapter still returns true but calls bluetoothPoweredOff, so the listener must
     * be set beforehand to receive it. The manager is cached across calls, while the adapter is
     * fetched again on each call.
     */
    public boolean initializeBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (!mBluetoothAdapter.isEnabled() && mBluetoothListener != null) {
            mBluetoothListener.bluetoothPoweredOff();
        }
        Log.i(TAG, "Bluetooth initialized successfully");
        return true;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Requires initializeBluetooth first. Without it mBluetoothAdapter is null and this returns
     * false, as it also does when the radio is off.
     */
    public boolean startScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return false;
        Log.d(TAG, "Starting scan");
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans most often, trading battery use for faster discovery.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list lets every nearby advertiser through, and the name check is done
        // per result instead.
        List<ScanFilter> filters = new ArrayList<>();
        mLEScanner.startScan(filters, scanSettings, mScanCallback);
        mScanning = true;
        return true;
    }

    /**
     * Does nothing if startScan never obtained a scanner.
     */
    public void stopScan() {
        if (mLEScanner == null)
            return;
        Log.d(TAG, "Stopping scan");
        mLEScanner.stopScan(mScanCallback);
        mScanning = false;
    }

    /**
     * Counts CONNECTED and READY entries only. A light still CONNECTING or waiting on a user
     * disconnect is not included.
     */
    public int getConnectionCount() {
        if (mLCConnections == null)
            return 0;
        int connectionCount = 0;
        for(LCPeripheral lc : mLCConnections.values()) {
            if (lc.getConnectionState() == LCPeripheral.STATE_CONNECTED || lc.getConnectionState() == LCPeripheral.STATE_READY)
                connectionCount++;
        }
        return connectionCount;
    }

    public ArrayList<LCPeripheral> getConnectedPeripherals() {
        ArrayList<LCPeripheral> ret = new ArrayList<>();
        if (mLCConnections == null)
            return ret;
        for(LCPeripheral lc : mLCConnections.values()) {
            if (lc.getConnectionState() == LCPeripheral.STATE_CONNECTED || lc.getConnectionState() == LCPeripheral.STATE_READY)
                ret.add(lc);
        }
        return ret;
    }

    /**
     * Returns only entries whose disconnect callback has arrived after a user request. A light
     * still in STATE_DISCONNECTION_REQUESTED_BY_USER is not returned yet.
     */
    public ArrayList<LCPeripheral> getUserDisconnectedPeripherals() {
        ArrayList<LCPeripheral> ret = new ArrayList<>();
        if (mLCConnections == null)
            return ret;
        for(LCPeripheral lc : mLCConnections.values()) {
            if (lc.getConnectionState() ==  LCPeripheral.STATE_DISCONNECTED_BY_USER)
                ret.add(lc);
        }
        return ret;
    }

    /**
     * Looks the light up by name, so any LCPeripheral with the same name selects the stored entry.
     * An entry that already has a GATT is reconnected through it. If gatt.connect() refuses, false
     * is returned and the state is left unchanged. Otherwise a new GATT is opened from the stored
     * address, and true is returned whatever connectGatt does.
     */
    public boolean connectTelnoNexPeripheral(final LCPeripheral peripheral) {
        if (mBluetoothAdapter == null || peripheral == null || peripheral.getBluetoothDeviceName() == null)
            return false;

        LCPeripheral lc = mLCConnections.get(peripheral.getBluetoothDeviceName());
        if (lc != null) {
            final BluetoothGatt gatt = lc.getBluetoothGatt();
            if (gatt != null) {
                if (gatt.connect()) {
                    lc.setConnectionState(LCPeripheral.STATE_CONNECTING);
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Reached for lights that have no stored GATT yet, such as ones only found by scanning.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(peripheral.getBluetoothDeviceAddress());
        connectDevice(device);
        return true;
    }

    /**
     * Requests a disconnect for every entry, including ones already disconnected. Entries without
     * a GATT are skipped inside disconnectTelnoNexPeripheral.
     */
    public void disconnectAllTelnoNexPeripherals() {
        if (mLCConnections == null)
            return;
        for (LCPeripheral lc : mLCConnections.values()) {
            disconnectTelnoNexPeripheral(lc);
        }
    }

    public void disconnectTelnoNexPeripheral(final LCPeripheral peripheral) {
        if (mBluetoothAdapter == null || peripheral == null || peripheral.getBluetoothDeviceName() == null)
            return;

        LCPeripheral lc = mLCConnections.get(peripheral.getBluetoothDeviceName());
        if (lc != null) {
            final BluetoothGatt gatt = lc.getBluetoothGatt();
            if (gatt != null) {
                // The state must be set before disconnect(). onConnectionStateChange checks it to
                // tell a user disconnect from a dropped link, and without it would reconnect the
                // light.
                lc.setConnectionState(LCPeripheral.STATE_DISCONNECTION_REQUESTED_BY_USER);
                gatt.disconnect();
            }
        }
    }

    /**
     * peripheral must be non-null and its services already discovered. Before discovery,
     * getService finds nothing and this returns false. True only means the write was handed to the
     * Bluetooth stack; the outcome arrives later in onCharacteristicWrite.
     */
    public boolean writeCommandToTelnoNexPeripheral(String command, LCPeripheral peripheral){
        boolean success = false;
        final BluetoothGatt gatt = peripheral.getBluetoothGatt();
        if (gatt != null) {
            BluetoothGattService telnoNexService = peripheral.getBluetoothGatt().getService(TELNONEX_SERVICE_UUID);
            if (telnoNexService == null)
                return false;

            BluetoothGattCharacteristic characteristic = telnoNexService.getCharacteristic(TELNONEX_CHARACTERISTIC_UUID);
            if (characteristic == null)
                return false;

            characteristic.setValue(Utilities.hexStringToByteArray(command));
            // With this write type the light sends no ATT response.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // High connection priority is requested before every write. It shortens the connection
            // interval so commands go out with less delay.
            peripheral.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            success = peripheral.getBluetoothGatt().writeCharacteristic(characteristic);
            return success;
        }
        return success;
    }

    /**
     * autoConnect is false, so the stack makes a direct connection attempt rather than waiting in
     * the background. The transport argument exists only from API 23 (M) and forces an LE link on
     * dual-mode devices.
     */
    private void connectDevice(final BluetoothDevice device) {
        BluetoothGatt bluetoothGatt = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(LCBluetoothService.this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(LCBluetoothService.this, false, mGattCallback);
        }
        // The entry is stored under device.getName(), the same key every callback uses to find it
        // again.
        LCPeripheral lc = mLCConnections.get(device.getName());
        if (lc != null) {
            lc.setConnectionState(LCPeripheral.STATE_CONNECTING);
            lc.setBluetoothGatt(bluetoothGatt);
        } else {
            lc = new LCPeripheral(device.getName(), device.getAddress());
            lc.setConnectionState(LCPeripheral.STATE_CONNECTING);
            lc.setBluetoothGatt(bluetoothGatt);
            mLCConnections.put(device.getName(), lc);
        }
    }

    /**
     * Only names beginning with LUME_CUBE_NAME_PREFIX pass. The V2 and L prefixes begin with it,
     * so those names pass too. A matching name not yet known gets a new entry in
     * STATE_DISCONNECTED.
     */
    private void interrogateBluetoothDevice(BluetoothDevice btDevice) {
        if (btDevice == null)
            return;
        String name = btDevice.getName();
        if (name == null || !name.startsWith(LUME_CUBE_NAME_PREFIX)) {
            return;
        }

        LCPeripheral lc = mLCConnections.get(btDevice.getName());
        if (lc == null) {
            lc = new LCPeripheral(name, btDevice.getAddress());
            mLCConnections.put(btDevice.getName(), lc);
        }

        // Only a DISCONNECTED entry moves to DISCOVERED and reports discovery. Repeated
        // advertisements from the same light therefore notify once, and lights that are connected
        // or were disconnected by the user are ignored.
        switch (lc.getConnectionState()) {
            case LCPeripheral.STATE_DISCONNECTED:
                Log.d(TAG, "Found Lume Cube device");
                lc.setConnectionState(LCPeripheral.STATE_DISCOVERED);
                if (mBluetoothListener != null) {
                    mBluetoothListener.telnoNexLightDiscovered(lc);
                }
                break;
            default:
                break;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // The entry is found by device name. Callbacks for devices with no entry change
            // nothing.
            LCPeripheral lc = mLCConnections.get(gatt.getDevice().getName());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (lc != null) {
                    lc.setConnectionState(LCPeripheral.STATE_CONNECTED);
                    // Service discovery starts on every connect. Its completion in
                    // onServicesDiscovered marks the light READY, so telnoNexLightConnected fires
                    // before commands can be written.
                    lc.getBluetoothGatt().discoverServices();
                    if (mBluetoothListener != null) {
                        mBluetoothListener.telnoNexLightConnected(lc);
                    }
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Trace: a light that drops while READY is set to DISCONNECTED.
                // connectTelnoNexPeripheral then reuses its GATT and sets CONNECTING, so the
                // listener sees CONNECTING and the timer keeps running. After
                // disconnectTelnoNexPeripheral, the state becomes DISCONNECTED_BY_USER and no
                // reconnect happens. The timer stops if no other light is active.
                if (lc != null) {
                    if (lc.getConnectionState() == LCPeripheral.STATE_DISCONNECTION_REQUESTED_BY_USER)
                        lc.setConnectionState(LCPeripheral.STATE_DISCONNECTED_BY_USER);
                    // Lights not disconnected by the user are reconnected automatically
                    if (lc.getConnectionState() != LCPeripheral.STATE_DISCONNECTED_BY_USER) {
                        lc.setConnectionState(LCPeripheral.STATE_DISCONNECTED);
                        connectTelnoNexPeripheral(lc);
                    }
                    if (mBluetoothListener != null) {
                        mBluetoothListener.telnoNexLightDisconnected(lc);
                    }
                    // Polling stops once no entry is CONNECTED, CONNECTING or READY.
                    synchronized (LCBluetoothService.this) {
                        if (!pendingOrCurrentTelnoNexConnections() && mRadioBatteryTimer != null) {
                            mRadioBatteryTimer.cancel();
                            mRadioBatteryTimer = null;
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Once READY, writeCommandToTelnoNexPeripheral can find the vendor service on this
            // GATT.
            LCPeripheral lc = mLCConnections.get(gatt.getDevice().getName());
            if (lc != null) {
                lc.setConnectionState(LCPeripheral.STATE_READY);
                if (mBluetoothListener != null) {
                    mBluetoothListener.telnoNexLightReady(lc);
                }
                synchronized (LCBluetoothService.this) {
                    // Only the first ready light creates the timer. Later ones reuse it because
                    // the null check and the creation happen under the same lock. The first run is
                    // immediate, then one runs every 5000 ms at a fixed rate.
                    if (mRadioBatteryTimer == null) {
                        mRadioBatteryTimer = new Timer();
                        mRadioBatteryTimer.scheduleAtFixedRate(new RadioBatteryTask(), 0, 5000);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // The level is read as one unsigned byte at offset 0, giving 0 to 255. Any
                        // failure while decoding or inside the listener is logged and swallowed,
                        // so it does not escape the GATT callback.
                        int batteryValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (mBluetoothListener != null && mLCConnections != null) {
                            // An entry is created if missing so the listener always receives a
                            // non-null LCPeripheral. The write and RSSI callbacks follow the same
                            // pattern.
                            LCPeripheral lc = mLCConnections.get(gatt.getDevice().getName());
                            if (lc == null) {
                                lc = new LCPeripheral(gatt.getDevice().getName(), gatt.getDevice().getAddress());
                                mLCConnections.put(gatt.getDevice().getName(), lc);
                            }
                            mBluetoothListener.telnoNexLightBatteryLevelUpdated(batteryValue, lc);
                        }
                    } catch (Throwable th) {
                        Log.e(TAG, "Unable to read battery level", th);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Only writes to the command characteristic are reported, and the success flag comes
            // from the GATT status.
            if (TELNONEX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                if (mBluetoothListener != null && mLCConnections != null) {
                    LCPeripheral lc = mLCConnections.get(gatt.getDevice().getName());
                    if (lc == null) {
                        lc = new LCPeripheral(gatt.getDevice().getName(), gatt.getDevice().getAddress());
                        mLCConnections.put(gatt.getDevice().getName(), lc);
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mBluetoothListener.telnoNexLightWritten(lc, true);
                    } else {
                        mBluetoothListener.telnoNexLightWritten(lc, false);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}

        // Receives the results of the timer's readRemoteRssi calls, with rssi in dBm. Failed reads
        // are dropped.
        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status){
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mBluetoothListener != null && mLCConnections != null) {
                    LCPeripheral lc = mLCConnections.get(gatt.getDevice().getName());
                    if (lc == null) {
                        lc = new LCPeripheral(gatt.getDevice().getName(), gatt.getDevice().getAddress());
                        mLCConnections.put(gatt.getDevice().getName(), lc);
                    }
                    mBluetoothListener.telnoNexLightSignalStrengthUpdated(rssi, lc);
                }
            }
        }
    };

    /**
     * Runs on the Timer's own background thread. The results it requests arrive later through the
     * GATT callback.
     */
    class RadioBatteryTask extends TimerTask {
        @Override
        public void run() {
            readSignalStrengths();
            readBatteryLevels();
        }
    }

    /**
     * Requests RSSI for every entry holding a GATT, whatever its state. Each result arrives in
     * onReadRemoteRssi.
     */
    private void readSignalStrengths() {
        if (mLCConnections == null)
            return;
        for (LCPeripheral lc : mLCConnections.values()) {
            if (lc.getBluetoothGatt() != null) {
                lc.getBluetoothGatt().readRemoteRssi();
            }
        }
    }

    /**
     * Lights whose GATT lacks the battery service or characteristic, including ones not yet
     * discovered, are skipped.
     */
    private void readBatteryLevels() {
        if (mLCConnections == null)
            return;
        for (LCPeripheral lc : mLCConnections.values()) {
            if (lc.getBluetoothGatt() != null) {
                BluetoothGattService batteryService = lc.getBluetoothGatt().getService(BATTERY_SERVICE_UUID);
                if (batteryService == null)
                    continue;
                BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                if (batteryLevel == null)
                    continue;
                lc.getBluetoothGatt().readCharacteristic(batteryLevel);
            }
        }
    }

    /**
     * Unlike getConnectionCount, this counts CONNECTING, so a light being reconnected keeps the
     * polling timer alive.
     */
    private boolean pendingOrCurrentTelnoNexConnections() {
        if (mLCConnections == null)
            return false;
        for (LCPeripheral lc : mLCConnections.values()) {
            if (lc.getConnectionState() == LCPeripheral.STATE_CONNECTED || lc.getConnectionState() == LCPeripheral.STATE_CONNECTING
                    || lc.getConnectionState() == LCPeripheral.STATE_READY)
                return true;
        }
        return false;
    }

    /**
     * Called from onDestroy. The timer is cancelled first so no poll reaches a GATT that is being
     * closed. Every GATT is then closed and detached, and the map is emptied, so a later scan
     * starts with no known lights.
     */
    private void close() {
        synchronized (this) {
            if (mRadioBatteryTimer != null) {
                mRadioBatteryTimer.cancel();
                mRadioBatteryTimer = null;
            }
        }
        if (isBluetoothEnabled()) {
            stopScan();
        }
        if (mLCConnections != null) {
            for (LCPeripheral lc : mLCConnections.values()) {
                final BluetoothGatt gatt = lc.getBluetoothGatt();
                if (gatt != null) {
                    gatt.close();
                    lc.setBluetoothGatt(null);
                }
            }
            mLCConnections.clear();
        }
    }
}
