/*
 * Runs camera discovery over Wi-Fi access-point scans and BLE advertisements, and merges both
 * result streams into one list of GpScanRecord for a single caller listener. Each network type
 * gets an IDeviceDiscoverer built from a factory map. When started, each discoverer reports its
 * current results through a static per-type listener, which replaces that type's snapshot on the
 * owning instance and calls notifyDataChanged. That method rebuilds the merged list from both
 * snapshots on every call, Wi-Fi first, so BLE results merge into existing Wi-Fi records. finish
 * stops all scanning and wraps the chosen record in a GpConnectionRequest.
 */
package com.torterex.wsdk.domain.camera.discover;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.ConnectionSettingsFactory;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.constants.CameraModel;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscovererFactory;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.ble.BleCameraScanData;
import com.torterex.wsdk.domain.camera.network.ble.BleConstants;
import com.torterex.wsdk.domain.camera.network.ble.BleDeviceScannerFactory;
import com.torterex.wsdk.domain.camera.network.ble.IBleDeviceFilter;
import com.torterex.wsdk.domain.camera.network.ble.IBleScanResult;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanDiscoverer;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GpCameraDiscoverer
{
    public static final String TAG = GpCameraDiscoverer.class.getSimpleName();
    public static final boolean DEBUG_LOG = false;

    private final Context mContext;
    private final IDiscoveryListener<GpScanRecord> mDiscoveryListener;
    private final EnumSet<GpNetworkType> mNetworkTypes;

    /**
     * Latest result list from each scanner. Each callback clears and refills its list, so these
     * hold one snapshot per type rather than an accumulation.
     */
    private final List<ApScanResult> mApScanResults = new ArrayList<>();
    private final List<IBleScanResult> mBleScanResults = new ArrayList<>();

    /**
     * Own copy of the factories passed in. putAll copies the entries, so later changes to the
     * caller's map do not reach this instance.
     */
    private final Map<GpNetworkType, IDeviceDiscovererFactory> mDiscoveryFactories = new ArrayMap<>();
    /**
     * Always holds a BLE and a WIFI entry, whichever types were requested. A type without a
     * factory gets IDeviceDiscoverer.EMPTY instead of null.
     */
    private final Map<GpNetworkType, IDeviceDiscoverer> mDiscoverers = new ArrayMap<>();
    private final Map<GpNetworkType, IDiscoveryListener> mListeners = new ArrayMap<>();

    private ScanRecordMergeProcessor mScanRecordProcessor;

    /**
     * Default factories shared by every instance built through the public constructors; the static
     * block fills them once, when the class loads.
     */
    private final static Map<GpNetworkType, IDeviceDiscovererFactory> DEFAULT_DISCOVERY_FACTORIES = new ArrayMap<>();
    static {
        DEFAULT_DISCOVERY_FACTORIES.put(GpNetworkType.WIFI, createDefaultApDeviceScannerFactory());
        DEFAULT_DISCOVERY_FACTORIES.put(GpNetworkType.BLE, createDefaultBleDeviceScannerFactory());
    }

    /**
     * Package-private constructor that accepts any factory map, so the scanner used per network
     * type can be swapped. Discoverers are built for both types even when only one is requested,
     * but only the requested types are started later.
     */
    GpCameraDiscoverer(Context context,
                       EnumSet<GpNetworkType> networkTypes,
                       IDiscoveryListener<GpScanRecord> listener,
                       Map<GpNetworkType, IDeviceDiscovererFactory> discoveryType) {
        mContext = context;
        mDiscoveryListener = listener;
        mNetworkTypes = networkTypes;

        // Keyed by type, so startDiscovery can hand each discoverer its matching listener.
        mListeners.put(GpNetworkType.BLE, mBleScanResultListener);
        mListeners.put(GpNetworkType.WIFI, mApScanResultListener);

        mDiscoveryFactories.putAll(discoveryType);

        // Each factory receives this instance as well as the context; the default Wi-Fi factory
        // passes it on to ApScanDiscoverer.
        mDiscoverers.put(GpNetworkType.BLE, createDiscoverer(GpNetworkType.BLE));
        mDiscoverers.put(GpNetworkType.WIFI, createDiscoverer(GpNetworkType.WIFI));

        mScanRecordProcessor = new ScanRecordMergeProcessor();

        Log.v(TAG, "discoverer " + hashCode() + " created with network types: " +
                Arrays.toString(mNetworkTypes.toArray()));
    }

    public GpCameraDiscoverer(Context context,
                              GpNetworkType networkType,
                              IDiscoveryListener<GpScanRecord> listener) {
        this(context, EnumSet.of(networkType), listener);
    }

    public GpCameraDiscoverer(Context context,
                              EnumSet<GpNetworkType> networkTypes,
                              IDiscoveryListener<GpScanRecord> listener) {
        this(context, networkTypes, listener, DEFAULT_DISCOVERY_FACTORIES);
    }

    /**
     * Static and shared by every instance. The instance to update arrives as the cameraDiscoverer
     * argument, so one listener object serves all discoverers.
     */
    private static IDiscoveryListener<ApScanResult> mApScanResultListener = new IDiscoveryListener<ApScanResult>() {
        @Override
        public void onDiscoveredRecordsChanged(GpCameraDiscoverer cameraDiscoverer, List<ApScanResult> cameras) {
            // Clear followed by addAll replaces the Wi-Fi snapshot with the reported list; the
            // merged view is then rebuilt from both snapshots.
            cameraDiscoverer.mApScanResults.clear();
            cameraDiscoverer.mApScanResults.addAll(cameras);
            cameraDiscoverer.notifyDataChanged();
        }
    };

    private static IDiscoveryListener<IBleScanResult> mBleScanResultListener = new IDiscoveryListener<IBleScanResult>() {
        @Override
        public void onDiscoveredRecordsChanged(GpCameraDiscoverer cameraDiscoverer, List<IBleScanResult> cameras) {
            cameraDiscoverer.mBleScanResults.clear();
            cameraDiscoverer.mBleScanResults.addAll(cameras);
            cameraDiscoverer.notifyDataChanged();
        }
    };

    /**
     * Initiates discovery of cameras. Starts the discoverer of each configured network type (WIFI, BLE, etc.).
     * Each discoverer will call its callback (mListeners) to invoke notifyDataChanged().
     * notifyDataChanged() is responsible for merging all single scan results into a list of records which
     * will be passed to callback (mDiscoveryListener).
     */
    public void startDiscovery() {
        // Iterates only the requested types. A discoverer for an unrequested type exists but is
        // never started here.
        for (GpNetworkType networkType : mNetworkTypes) {
            mDiscoverers.get(networkType).startDiscovery(mListeners.get(networkType));
        }
    }

    /**
     * Stops discovery of cameras.
     */
    public void stopDiscovery() {
        // Stops every discoverer, requested or not, including any EMPTY placeholders.
        for (IDeviceDiscoverer deviceDiscoverer : mDiscoverers.values()) {
            deviceDiscoverer.stopDiscovery();
        }
    }

    /**
     * Stop current discovery process to move to next step in connection flow.
     * @return a connection request object for the given scan record
     */
    @CheckResult
    public GpConnectionRequest finish(@NonNull GpScanRecord scanRecord) {
        // Stops scanning before building the request. The request gets its own copy of the network
        // types, so later changes to this discoverer's set cannot alter it.
        stopDiscovery();

        GpConnectionRequest request = new GpConnectionRequest(mContext, EnumSet.copyOf(mNetworkTypes), scanRecord);
        // Each request from finish starts with the default settings from a new
        // ConnectionSettingsFactory.
        request.setConnectionSettings(new ConnectionSettingsFactory().getDefaultConnectionSetting());
        return request;
    }

    /**
     * Builds a new list on each call, so records from earlier calls are never reused. Wi-Fi
     * results go in before BLE results, which makes BLE the side that merges into Wi-Fi records.
     * The listener always receives the full merged list, not a delta.
     */
    private void notifyDataChanged() {
        ArrayList<GpScanRecord> scanRecords = new ArrayList<>();

        addApResults(mApScanResults, scanRecords);
        addBleResults(mBleScanResults, scanRecords);

        mDiscoveryListener.onDiscoveredRecordsChanged(this, scanRecords);
    }

    private IDeviceDiscoverer createDiscoverer(GpNetworkType networkType) {
        if (mDiscoveryFactories.containsKey(networkType)) {
            return mDiscoveryFactories.get(networkType).create(mContext, this);
        } else {
            return IDeviceDiscoverer.EMPTY;
        }
    }

    /**
     * Records starts empty here, so a Wi-Fi result can only merge with a Wi-Fi record added
     * earlier in the same pass.
     */
    private void addApResults(List<ApScanResult> scanResults, List<GpScanRecord> records) {
        for (ApScanResult result : scanResults) {
            GpScanRecord wifiRecord = createWifiScanRecord(result.getMacAddress(), result.getSsid(),
                    result.getSignalLevel(), result.getRssi());
            GpScanRecord matchedScanRecord = null;
            for (GpScanRecord scanRecord : records) {
                // For all found BLE/WIFI - first try to find the one with the current WIFI
                if (mScanRecordProcessor.canMergeScanRecord(GpNetworkType.WIFI, wifiRecord, scanRecord)) {
                    // On a match, the Wi-Fi data is folded into the existing record and the
                    // record's name is replaced with the Wi-Fi record's name.
                    scanRecord.mergeWith(wifiRecord);
                    scanRecord.replaceNameWith(wifiRecord);
                    matchedScanRecord = scanRecord;
                    // Only the first matching record absorbs the result; any later matches are
                    // ignored.
                    break;
                }
            }

            if (null == matchedScanRecord) {
                // Did not find in the list - add new one
                records.add(wifiRecord);
            }
        }
    }

    private void addBleResults(List<IBleScanResult> scanResults, List<GpScanRecord> records) {
        for (IBleScanResult result : scanResults) {
            String macAddress = result.getAddress();
            BleCameraScanData scanData = result.getGpScanData();
            GpScanRecord bleRecord = createBleScanRecord(macAddress, result.getName(), result.getSignalStrength(), scanData);

            GpScanRecord matchedScanRecord = null;
            // Records may already hold Wi-Fi entries here, so a BLE advertisement can merge into
            // an existing Wi-Fi record when the processor allows it. Unlike the Wi-Fi path, the
            // existing name is kept.
            for (GpScanRecord scanRecord : records) {
                // For all found BLE/WIFI - next try to find the one with the current BLE
                if (mScanRecordProcessor.canMergeScanRecord(GpNetworkType.BLE, bleRecord, scanRecord)) {
                    scanRecord.mergeWith(bleRecord);
                    matchedScanRecord = scanRecord;
                    break;
                }
            }

            if (null == matchedScanRecord) {
                // Did not find in the list - add new one
                records.add(bleRecord);
            }
        }
    }

    /**
     * Builds a BLE record keyed by the MAC address and copies the advertisement fields into
     * extras. It writes extra_wifi_is_on from the advertisement, which is the same key that a
     * Wi-Fi record sets to true.
     */
    static GpScanRecord createBleScanRecord(String macAddress,
                                            String name,
                                            int signalStrength,
                                            BleCameraScanData scanData) {
        GpScanRecord scanRecord = new GpScanRecord(macAddress, name, GpNetworkType.BLE);
        scanRecord.putExtra("extra_ble_signal_strength", signalStrength);
        scanRecord.putExtra("extra_ble_mac_address", macAddress);
        scanRecord.putExtra("extra_ble_camera_model_id", scanData.CameraModelId);
        scanRecord.putExtra("extra_ble_partial_wifi_mac_address", scanData.CameraPartialWifiMacAddress);
        scanRecord.putExtra("extra_partial_serial_number", scanData.CameraPartialSerialNumber);
        scanRecord.putExtra("extra_ble_power_is_on", scanData.IsHostPowerOn);
        scanRecord.putExtra("extra_ble_is_pairing", scanData.IsPairing);
        scanRecord.putExtra("extra_ble_is_central_role", scanData.IsCentralRole);
        scanRecord.putExtra("extra_ble_supports_control", scanData.SupportsCameraControl);
        scanRecord.putExtra("extra_ble_supports_sensor_data", scanData.SupportsBleSensorData);
        scanRecord.putExtra("extra_ble_supports_wideband_audio", scanData.SupportsWidebandAudio);
        scanRecord.putExtra("extra_ble_is_wireless_20_camera", scanData.IsWireless20Camera);
        scanRecord.putExtra("extra_wifi_is_on", scanData.IsWifiOn);
        scanRecord.putExtra("extra_ble_supports_softtubes", scanData.SupportsSoftTubes);
        scanRecord.putExtra("extra_ble_is_new_available", scanData.IsNewMediaAvailable);

        return scanRecord;
    }

    static GpScanRecord createWifiScanRecord(String macAddress, String ssid, int signalLevel, int rssi) {
        // The id combines SSID and MAC, so one SSID seen from two access points gives two records.
        // For example, SSID "Cam" with MAC "aa:bb" yields the id "Cam_aa:bb".
        String id = ssid + "_" + macAddress;
        GpScanRecord scanRecord = new GpScanRecord(id, ssid, GpNetworkType.WIFI);
        scanRecord.putExtra("extra_wifi_ssid", ssid);
        // Marked as on without any check, because the record comes from an access-point scan.
        scanRecord.putExtra("extra_wifi_is_on", true);
        scanRecord.putExtra("extra_wifi_mac_address", macAddress);
        scanRecord.putExtra("extra_wifi_signal_level", signalLevel);
        scanRecord.putExtra("extra_wifi_rssi", rssi);
        return scanRecord;
    }

    private static IDeviceDiscovererFactory createDefaultApDeviceScannerFactory() {
        return new IDeviceDiscovererFactory() {
            @Override
            public IDeviceDiscoverer create(Context context, GpCameraDiscoverer cameraDiscoverer) {
                return new ApScanDiscoverer(context, cameraDiscoverer);
            }
        };
    }

    private static IDeviceDiscovererFactory createDefaultBleDeviceScannerFactory() {
        // The scan filter asks only for the single control service UUID. accept then drops any
        // result that lacks camera control or reports a HERO_4 model id.
        IBleDeviceFilter deviceFilter = new IBleDeviceFilter() {
            @Override
            public List<UUID> getSupportedServiceUUIDs() {
                List<UUID> filters = new ArrayList<>();
                filters.add(BleConstants.BleServices.GoProCP.getUuid());
                return filters;
            }

            @Override
            public boolean accept(IBleScanResult scanResult) {
                BleCameraScanData gpScanData = scanResult.getGpScanData();
                if (!gpScanData.SupportsCameraControl) {
                    return false;
                }
                // Model ids 12 to 16 are rejected even when camera control is supported.
                if (isHawaiiCamera(gpScanData.CameraModelId)) {
                    return false;
                }
                return true;
            }
        };
        return new BleDeviceScannerFactory(deviceFilter);
    }

    /**
     * True for the five HERO_4 ids, 12 through 16. HERO_4_HIMALAYAS has only a string id, so it
     * cannot match here.
     */
    private static boolean isHawaiiCamera(int modelId) {
        return modelId == CameraModel.HERO_4_BACKDOOR ||
                modelId == CameraModel.HERO_4_PIPE ||
                modelId == CameraModel.HERO_4_BOLINAS ||
                modelId == CameraModel.HERO_4_HALEIWA ||
                modelId == CameraModel.HERO_4_ROCKY_POINT;
    }
}
