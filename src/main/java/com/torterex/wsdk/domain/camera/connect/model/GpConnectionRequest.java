/*
 * Collects the connection criteria for one camera: network types, an optional explicit BLE device,
 * an optional Wi-Fi configuration, connection settings and a discovery scan record. The
 * constructor, setBle, setWifi and setConnectionSettings each rebuild the connectable list, which
 * holds at most one BLE entry followed by at most one Wi-Fi entry. Explicitly set BLE or Wi-Fi
 * details take precedence over data taken from the scan record. setNetworkTypes and
 * setNetworkPriorityOrder store values without rebuilding the list.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.ConnectionSettings;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.network.ble.Wireless20DeviceFactory;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Model object used to encapsulate the criteria for making a connection to a GoPro camera
 */
public class GpConnectionRequest {
    private static final String TAG = "GpConnectionRequest";

    private final Context mContext;
    private BluetoothDevice mDevice;
    private boolean mIsBlePairing;
    private GpWifiNetworkConfiguration mWifiNetworkConfiguration;
    private boolean mConnectOnCurrentWifiNetwork;
    private ICameraNetworkMonitor mWifiNetworkDetector;
    private ConnectionSettings mConnectionSettings;
    private final GpScanRecord mScanRecord;

    private final EnumSet<GpNetworkType> mNetworkTypes;

    /**
     * Final and returned directly by getConnectables, so a caller iterating it sees the contents
     * replaced whenever a setter triggers a rebuild.
     */
    private final ArrayList<IConnectable> mConnectables = new ArrayList<>();
    /**
     * Starts as an empty array rather than null; setNetworkPriorityOrder keeps it non-null.
     */
    private GpNetworkType[] mNetworkPriorityOrder = new GpNetworkType[0];

    public GpConnectionRequest(Context context, EnumSet<GpNetworkType> types, GpScanRecord scanRecord) {
        mConnectionSettings = ConnectionSettings.DEFAULT;
        mNetworkTypes = types;
        mContext = context;
        mScanRecord = scanRecord;

        // At construction no device or Wi-Fi configuration is set yet, so any connectables come
        // from the scan record alone.
        refreshConnectables();
    }

    public EnumSet<GpNetworkType> getNetworkTypes() {
        return mNetworkTypes;
    }

    public void setNetworkTypes(EnumSet<GpNetworkType> networkTypes) {
        // The set is modified in place; it is the same object passed to the constructor, so the
        // caller's set changes too.
        mNetworkTypes.clear();
        mNetworkTypes.addAll(networkTypes);
    }

    public void setBle(String bleMacAddress, boolean isBlePairing) throws IllegalArgumentException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An invalid MAC address makes getRemoteDevice throw IllegalArgumentException, which
        // propagates before any field changes.
        mDevice = adapter.getRemoteDevice(bleMacAddress);
        mIsBlePairing = isBlePairing;

        refreshConnectables();
    }

    public void setWifi(GpWifiNetworkConfiguration config, boolean connectOnCurrentNetwork, ICameraNetworkMonitor networkDetector) {
        mWifiNetworkConfiguration = config;
        mConnectOnCurrentWifiNetwork = connectOnCurrentNetwork;
        mWifiNetworkDetector = networkDetector;

        refreshConnectables();
    }

    public void setNetworkPriorityOrder(GpNetworkType[] priorityOrder) {
        // Null or empty input is ignored, leaving the previous order in place.
        if (priorityOrder != null && priorityOrder.length > 0) {
            mNetworkPriorityOrder = priorityOrder;
        }
    }

    public GpNetworkType[] getDefaultNetworkPriorityOrder() {
        // Returns the stored array itself, so changes to it alter this request's order.
        return mNetworkPriorityOrder;
    }

    public void setConnectionSettings(ConnectionSettings settings) {
        // null keeps the current settings
        if (settings != null) {
            mConnectionSettings = settings;
        }

        // Rebuilds even when settings is null, which refreshes the connectables with the unchanged
        // settings.
        refreshConnectables();
    }

    public Iterable<? extends IConnectable> getConnectables() {
        return mConnectables;
    }

    /**
     * The new list is assembled locally and then copied in, so mConnectables changes only after
     * both BLE and Wi-Fi creation have finished.
     */
    private void refreshConnectables() {
        List<IConnectable> connectables = new ArrayList<>();

        IConnectable bleConnectable = createBleConnectable(mDevice, mIsBlePairing, mConnectionSettings);
        if (null == bleConnectable) {
            // The scan record is consulted only when no device was set through setBle.
            bleConnectable = createBleConnectable(mScanRecord, mConnectionSettings);
        }
        if (bleConnectable != null) {
            connectables.add(bleConnectable);
        }

        IConnectable wifiConnectable = createWifiConnectable(mWifiNetworkConfiguration, mConnectOnCurrentWifiNetwork, mWifiNetworkDetector, mConnectionSettings);
        if (null == wifiConnectable) {
            // Likewise, the scan-record Wi-Fi entry is used only when setWifi has not supplied a
            // configuration.
            wifiConnectable = createWifiConnectable(mScanRecord, mConnectionSettings);
        }

        if (wifiConnectable != null) {
            connectables.add(wifiConnectable);
        }

        //TODO: consider using CopyOnWriteArrayList
        mConnectables.clear();
        mConnectables.addAll(connectables);
    }

    @Nullable
    private IConnectable createBleConnectable(@Nullable GpScanRecord scanRecord, ConnectionSettings connectionSettings) {
        IConnectable result = null;
        if (scanRecord != null) {
            EnumSet<GpNetworkType> networkTypes = scanRecord.getTypes();
            if (networkTypes.contains(GpNetworkType.BLE)) {
                try {
                    // A scan record without a pairing flag is treated as pairing mode, since the
                    // default is true.
                    boolean isBlePairing = scanRecord.getBooleanExtra("extra_ble_is_pairing", true);

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(mScanRecord.getExtra("extra_ble_mac_address"));
                    result = createBleConnectable(device, isBlePairing, connectionSettings);
                } catch (Throwable t) {
                    Log.w(TAG, "createBleConnectable: error creating BLE connectable ", t);
                }
            }
        }
        return result;
    }

    private IConnectable createBleConnectable(@Nullable BluetoothDevice device, boolean isBlePairing, ConnectionSettings connectionSettings) {
        if (device == null) {
            return null;
        }
        // The factory is configured with pairing mode, Wi-Fi setup enabled and the current
        // settings, and is itself returned as the connectable.
        return new Wireless20DeviceFactory(mContext).setDevice(device)
                .setCameraIsInPairingMode(isBlePairing)
                .setSetupWifiConfig(true)
                .setConnectionSettings(connectionSettings);
    }

    @Nullable
    private IConnectable createWifiConnectable(@Nullable GpScanRecord scanRecord, ConnectionSettings connectionSettings) {
        IConnectable result = null;
        if (scanRecord != null) {
            EnumSet<GpNetworkType> networkTypes = scanRecord.getTypes();
            if (networkTypes.contains(GpNetworkType.WIFI)) {
                //FIXME: use a common utils method to construct this?
                String wifiMacAddress = scanRecord.getExtra("extra_wifi_mac_address");
                String ssid = scanRecord.getExtra("extra_wifi_ssid");
                // A missing RSSI extra defaults to 0.
                int rssi = scanRecord.getIntExtra("extra_wifi_rssi", 0);
                result = new ApScanResult.Builder(mContext)
                        .setMacAddress(wifiMacAddress)
                        .setSsid(ssid)
                        .setRssi(rssi)
                        .build();
            }
        }
        return result;
    }

    @Nullable
    private IConnectable createWifiConnectable(@Nullable GpWifiNetworkConfiguration config, boolean connectOnCurrentNetwork, ICameraNetworkMonitor detector, ConnectionSettings connectionSettings) {
        IConnectable result = null;
        // Only a non-null configuration produces a connectable; its IP, MAC, SSID and
        // disconnection monitor are copied into the builder together with the detector and
        // current-network flag.
        if (config != null) {
            //FIXME: add connection settings to constructor
            result = new ApScanResult.Builder(mContext)
                    .setIpAddress(config.getIpAddress())
                    .setMacAddress(config.getMacAddress())
                    .setSsid(config.getSsid())
                    .setDisconnectionMonitor(config.getDisconnectionMonitor())
                    .setCameraNetworkDetector(detector)
                    .setConnectOnCurrentNetwork(connectOnCurrentNetwork)
                    .build();
        }
        return result;
    }
}
