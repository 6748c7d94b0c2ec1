/*
 * Collects connection options through chained setters and builds a Wireless20Device from them when
 * connect or create is called. The target is either a known BluetoothDevice or a scan filter:
 * setDevice and setDeviceFilter each clear the other, and create prefers the device when both are
 * set. connect builds a new device on every call and keeps it so that cancelConnection can
 * disconnect it. The nested filter matches scan results by one service UUID and by a trailing part
 * of the camera's Wi-Fi MAC address.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.connect.ConnectionSettings;
import com.torterex.wsdk.domain.camera.connect.model.ConnectionResult;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(value = Build.VERSION_CODES.KITKAT)
public class Wireless20DeviceFactory implements IConnectable {

    private final Context mContext;

    private BluetoothDevice mDevice;
    private IBleDeviceFilter mIBleDeviceFilter;
    /**
     * Both flags default to true: a new device connects in pairing mode and sets up the Wi-Fi
     * configuration unless the setters turn these off.
     */
    private boolean mIsInPairingMode = true;
    private boolean mSetupWifiConfig = true;
    private Wireless20Device mWireless20Device;
    private BleConnectionSettings mConnectionSettings = BleConnectionSettings.Builder.createDefault().build();
    private IDisconnectionMonitor mDisconnectionMonitor;

    public Wireless20DeviceFactory(@NonNull Context context) {
        mContext = context;
    }

    public Wireless20DeviceFactory(@NonNull Context context, @NonNull IBleDeviceFilter filter) {
        mContext = context;
        mIBleDeviceFilter = filter;
    }

    public Wireless20DeviceFactory setDevice(BluetoothDevice device) {
        mDevice = device;
        mIBleDeviceFilter = null;
        return this;
    }

    public Wireless20DeviceFactory setConnectionSettings(ConnectionSettings connectionSettings) {
        // Only the BLE part of the general settings is used; if that part is null, the overload
        // below substitutes the default settings.
        setConnectionSettings(toBleConnectionSettings(connectionSettings));
        return this;
    }

    public Wireless20DeviceFactory setConnectionSettings(BleConnectionSettings connectionSettings) {
        mConnectionSettings = connectionSettings == null ?
                BleConnectionSettings.Builder.createDefault().build() : connectionSettings;
        return this;
    }

    public Wireless20DeviceFactory setDeviceFilter(IBleDeviceFilter deviceFilter) {
        mDevice = null;
        mIBleDeviceFilter = deviceFilter;
        return this;
    }

    public Wireless20DeviceFactory setCameraWifiMacAddress(String cameraWifiMacAddress) {
        // Unlike setDeviceFilter, this leaves mDevice as it is, so a device set earlier still
        // takes precedence in create.
        mIBleDeviceFilter = new BleScanFilterWifiMacAddress(cameraWifiMacAddress);
        return this;
    }

    public Wireless20DeviceFactory setCameraIsInPairingMode(boolean pairingMode) {
        mIsInPairingMode = pairingMode;
        return this;
    }

    public Wireless20DeviceFactory setSetupWifiConfig(boolean setup) {
        mSetupWifiConfig = setup;
        return this;
    }

    public Wireless20DeviceFactory setDisconnectionMonitor(IDisconnectionMonitor disconnectionMonitor) {
        mDisconnectionMonitor = disconnectionMonitor;
        return this;
    }

    @Override
    public GpNetworkType getNetworkType() {
        return GpNetworkType.BLE;
    }

    @Override
    public ConnectionResult connect(IConnectionListener connectionListener) throws InterruptedException {
        mWireless20Device = create();
        // The device is stored before connecting, so cancelConnection can disconnect it while this
        // call is still in progress.
        return mWireless20Device.connect(mIsInPairingMode, connectionListener);
    }

    @Override
    public void cancelConnection() {
        Log.d("Wireless20Factory", "cancelConnection: device = " + mWireless20Device);
        if (mWireless20Device != null) mWireless20Device.disconnect();
    }

    public Wireless20Device create() {

        if (mDevice != null) {
            return new Wireless20Device(mContext, mDevice, mSetupWifiConfig, mDisconnectionMonitor, mConnectionSettings);
        }

        return new Wireless20Device(mContext, mIBleDeviceFilter, mSetupWifiConfig, mDisconnectionMonitor, mConnectionSettings);
    }

    private BleConnectionSettings toBleConnectionSettings(ConnectionSettings connectionSettings) {
        return connectionSettings.bleConnectionSettings;
    }

    private static class BleScanFilterWifiMacAddress implements IBleDeviceFilter {

        private final String mPartialWifiMacAddress;
        private final List<UUID> mSupportedServiceUuids;

        public BleScanFilterWifiMacAddress(String cameraWifiMacAddress) {
            mPartialWifiMacAddress = getPartialWifiMacAddress(cameraWifiMacAddress);
            mSupportedServiceUuids = new ArrayList<UUID>(1);
            mSupportedServiceUuids.add(BleConstants.BleServices.GoProCP.getUuid());
        }

        @Override
        public List<UUID> getSupportedServiceUUIDs() {
            return mSupportedServiceUuids;
        }

        @Override
        public boolean accept(IBleScanResult scanResult) {
            // equals is called on the stored value, so a null partial address in the scan data
            // gives false.
            return mPartialWifiMacAddress.equals(scanResult.getGpScanData().CameraPartialWifiMacAddress);
        }

        private String getPartialWifiMacAddress(String wiFiMacAddress) {
            // The length check is on the raw string. A colon-separated address of 17 characters
            // becomes 12 once the colons are removed, and dropping the first 4 leaves the last 8,
            // uppercased. Null input, or input of 4 characters or fewer, gives an empty value.
            if (wiFiMacAddress != null && wiFiMacAddress.length() > 4) {
                return wiFiMacAddress.replace(":", "").substring(4).toUpperCase(Locale.US);
            }
            return "";
        }
    }
}
