/*
 * Stand-in for the Bluetooth LE lights: not a real device. It joins Robolectric's Bluetooth shadows:
 * it switches on the host's LE radio, advertises one light per model name the app knows to every
 * active LE scan, accepts the GATT connection, offers the light service and the battery service,
 * decodes each command written to the light characteristic into its own state with its own decoder,
 * answers battery and RSSI reads while connected, and can drop a connection as a real light does
 * when it goes out of range. Callbacks reach the app on the main looper, later than the call that
 * caused them, as on a device. Start it with StandInLights.install(context).
 */
package com.telnonex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInLights {

    public static final String[] LIGHT_NAMES = {"TelnoNex01", "TelnoNexV201", "TelnoNexL01", "TelnoNexS01"};

    static final UUID SERVICE_UUID = UUID.fromString("33826A4C-486A-11E4-A545-022807469BF0");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("33826A4D-486A-11E4-A545-022807469BF0");
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    private final Map<String, Light> mLights = new LinkedHashMap<>();

    /**
     * Makes the stand-in lights available: Bluetooth LE on, and every light advertising from now on.
     */
    public static StandInLights install(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInLights lights = new StandInLights(adapter);
        lights.advertise();
        return lights;
    }

    private StandInLights(BluetoothAdapter adapter) {
        mAdapter = adapter;
        for (int i = 0; i < LIGHT_NAMES.length; i++) {
            Light light = new Light(adapter.getRemoteDevice(String.format("C0:FF:EE:00:00:%02X", i + 1)), LIGHT_NAMES[i]);
            mLights.put(light.getName(), light);
        }
    }

    public Light getLight(String name) {
        return mLights.get(name);
    }

    /**
     * Sends one advertisement of each light to every scan running now, then again after the interval.
     */
    private void advertise() {
        if (mAdapter.getBluetoothLeScanner() != null) {
            for (ScanCallback callback : shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks()) {
                for (Light light : mLights.values()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(light.mDevice, null, light.mRssi, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
        mHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    public enum Mode { Off, Video, Strobe, Flash }

    /**
     * One light: its GATT services and what the commands written to it have set.
     */
    public class Light {
        private final BluetoothDevice mDevice;
        private final BluetoothGattService mLightService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final BluetoothGattService mBatteryService = new BluetoothGattService(BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final BluetoothGattCharacteristic mBatteryLevel = new BluetoothGattCharacteristic(BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        private BluetoothGatt mGatt;
        private boolean mConnected;
        private int mRssi = -60;
        private Mode mMode = Mode.Off;
        private int mBrightness;
        private int mTiming;
        private int mFlashCount;
        private boolean mOptoTrigger;
        private boolean mDiveMode;

        Light(BluetoothDevice device, String name) {
            mDevice = device;
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(this::accept);
            mLightService.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            mBatteryService.addCharacteristic(mBatteryLevel);
            mBatteryLevel.setValue(new byte[] {90});
        }

        public String getName() { return mDevice.getName(); }

        public boolean isConnected() { return mConnected; }

        public Mode getMode() { return mMode; }

        /** Video/strobe brightness in percent, or the flash brightness step (0 full .. 8 one 128th). */
        public int getBrightness() { return mBrightness; }

        /** Video duration, strobe frequency or flash duration step, as the mode says. */
        public int getTiming() { return mTiming; }

        public int getFlashCount() { return mFlashCount; }

        public boolean isOptoTrigger() { return mOptoTrigger; }

        public boolean isDiveMode() { return mDiveMode; }

        /**
         * The link is lost from the light's side (out of range, switched off).
         */
        public void drop() {
            if (mGatt != null && mConnected) {
                mGatt.disconnect();
            }
        }

        /**
         * A client opened a connection to this light: the light offers its services and answers.
         */
        private void accept(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
            shadowGatt.addDiscoverableService(mLightService);
            shadowGatt.addDiscoverableService(mBatteryService);
            shadowGatt.setRssi(mRssi);
            mGatt = gatt;
            mHandler.post(gatt::connect);
        }

        /**
         * Each command is 4 bytes: FC, then family (high nibble) and timing (low nibble), then the
         * level, then 00. Families: A video light, B strobe, C setting (level bit 1 picks opto
         * trigger or dive mode, bit 0 is on/off), D flash.
         */
        private void decode(byte[] command) {
            if (command.length != 4 || (command[0] & 0xFF) != 0xFC) {
                return;
            }
            int family = (command[1] >> 4) & 0x0F;
            int timing = command[1] & 0x0F;
            int level = command[2] & 0xFF;
            switch (family) {
                case 0xA:
                case 0xB:
                    mMode = level == 0 ? Mode.Off : (family == 0xA ? Mode.Video : Mode.Strobe);
                    mBrightness = level;
                    mTiming = timing;
                    break;
                case 0xC:
                    if ((level & 0x02) == 0) {
                        mOptoTrigger = (level & 0x01) != 0;
                    } else {
                        mDiveMode = (level & 0x01) != 0;
                    }
                    break;
                case 0xD:
                    mMode = Mode.Flash;
                    mBrightness = level;
                    mTiming = timing;
                    mFlashCount++;
                    break;
                default:
                    break;
            }
        }

        /**
         * Sits between the shadow GATT client and the app's callback: the light sees the event
         * first, the app hears of it afterwards on the main looper.
         */
        private class Link extends BluetoothGattCallback {
            private final BluetoothGattCallback mApp;

            Link(BluetoothGattCallback app) {
                mApp = app;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mConnected = newState == BluetoothProfile.STATE_CONNECTED;
                mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    decode(characteristic.getValue());
                }
                mHandler.post(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (mConnected) {
                    mHandler.post(() -> mApp.onCharacteristicRead(gatt, characteristic, status));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if (mConnected) {
                    mHandler.post(() -> mApp.onReadRemoteRssi(gatt, rssi, status));
                }
            }
        }
    }
}
