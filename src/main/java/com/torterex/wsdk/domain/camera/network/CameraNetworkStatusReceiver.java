package com.torterex.wsdk.domain.camera.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Override this BroadcastReceiver to get callbacks for when the app has been connected to or disconnected from a camera
 */
public abstract class CameraNetworkStatusReceiver extends BroadcastReceiver
{

    /**
     * Log tag; the debug lines below also print the receiver instance so that several registered
     * receivers can be told apart.
     */
    public final static String TAG = CameraNetworkStatusReceiver.class.getSimpleName();
    private final static boolean DEBUG_EVENT = true;

    /**
     * One filter covering every action this receiver handles. Register subclasses with it so the
     * callbacks below can fire.
     */
    public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter("gopro.intent.action.DISCONNECTED_WIFI");
        filter.addAction("gopro.intent.action.SCANNING_WIFI_NETWORK");
        filter.addAction("gopro.intent.action.CONNECTED_WIFI");
        filter.addAction("gopro.intent.action.DISCONNECTED_BLE");
        filter.addAction("gopro.intent.action.SCANNING_BLE_NETWORK");
        filter.addAction("gopro.intent.action.CONNECTED_BLE");
        return filter;
    }

    /**
     * The extra key "wifi_ssid" must match the key onReceive reads. A null ssid is stored as is
     * and reaches the callback as null.
     */
    public static Intent createWifiBroadcast(boolean connected, String ssid) {
        Intent i = new Intent(connected ? "gopro.intent.action.CONNECTED_WIFI" : "gopro.intent.action.DISCONNECTED_WIFI");
        i.putExtra("wifi_ssid", ssid);
        return i;
    }

    /**
     * The extra key "ble_mac" must match the key onReceive reads.
     */
    public static Intent createBleBroadcast(boolean connected, String macId) {
        Intent i = new Intent(connected ? "gopro.intent.action.CONNECTED_BLE" : "gopro.intent.action.DISCONNECTED_BLE");
        i.putExtra("ble_mac", macId);
        return i;
    }

    /**
     * Scanning callbacks default to no-ops so subclasses only override the events they care about.
     */
    protected void onWifiScanning(String ssid) {
        // Override
    }

    protected void onBleScanning(String macId) {
        // Override
    }

    /**
     * Overrided this method to get callbacks for when connected to Wifi
     *
     * @param ssid the SSID for the wifi network connected
     */
    protected abstract void onWifiConnected(String ssid);

    /**
     * Overrided this method to get callbacks for when disconnected from Wifi
     *
     * @param ssid the SSID for the wifi network disconnected
     */
    protected abstract void onWifiDisconnected(String ssid);

    /**
     * Overrided this method to get callbacks for when connected to BLE
     *
     * @param macId the macid for the BLE device connected
     */
    protected abstract void onBleConnected(String macId);

    /**
     * Overrided this method to get callbacks for when disconnected from BLE
     *
     * @param macId the macid for the BLE device disconnected
     */
    protected abstract void onBleDisconnected(String macId);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String throws NullPointerException if the intent has no action. Any other
        // action falls through and is ignored. A missing extra reaches the callback as null.
        switch (intent.getAction()) {
            case "gopro.intent.action.DISCONNECTED_WIFI":
                // disconnected
                String ssid = intent.getStringExtra("wifi_ssid");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": disconnected for WIFI " + ssid);
                }
                onWifiDisconnected(ssid);
                break;
            case "gopro.intent.action.SCANNING_WIFI_NETWORK":
                // scanning
                ssid = intent.getStringExtra("wifi_ssid");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": scahing for WIFI " + ssid);
                }
                onWifiScanning(ssid);
                break;
            case "gopro.intent.action.CONNECTED_WIFI":
                // connected
                ssid = intent.getStringExtra("wifi_ssid");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": connected for WIFI " + ssid);
                }
                onWifiConnected(ssid);
                break;
            case "gopro.intent.action.DISCONNECTED_BLE":
                // disconnected
                String macId = intent.getStringExtra("ble_mac");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": disconnected for BLE " + macId);
                }
                onBleDisconnected(macId);
                break;
            case "gopro.intent.action.SCANNING_BLE_NETWORK":
                macId = intent.getStringExtra("ble_mac");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": scanning for BLE " + macId);
                }
                onBleScanning(macId);
                break;
            case "gopro.intent.action.CONNECTED_BLE":
                // connected
                macId = intent.getStringExtra("ble_mac");
                if (DEBUG_EVENT) {
                    Log.d(TAG, this + ": connected for BLE " + macId);
                }
                onBleConnected(macId);
                break;
        }
    }
}
