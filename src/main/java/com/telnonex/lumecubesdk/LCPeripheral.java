/*
 * Holds one light's name, address, GATT handle and connection state. LCBluetoothService creates
 * these entries and moves them between states; this class only stores what it is given and checks
 * no transitions.
 */
package com.telnonex.lumecubesdk;

import android.bluetooth.BluetoothGatt;

/**
 * The object that keeps track of Lume Cube lights and their
 * metadata and connection states. Do not instantiate one
 * of these yourself, use the LCPeripheral provided by
 * LCBluetoothService.java.
 *
 */

public class LCPeripheral {

    /**
     * Usual path: DISCONNECTED, DISCOVERED on a scan, CONNECTING, CONNECTED, then READY after
     * service discovery. A user disconnect passes through DISCONNECTION_REQUESTED_BY_USER to
     * DISCONNECTED_BY_USER.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_DISCONNECTED_BY_USER = 1;
    public static final int STATE_DISCOVERED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_READY = 5;
    public static final int STATE_DISCONNECTION_REQUESTED_BY_USER = 6;

    private final String mBluetoothDeviceName;
    private final String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * New entries start DISCONNECTED, the only state a scan result promotes to DISCOVERED.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    public String getBluetoothDeviceName() { return mBluetoothDeviceName; }

    public String getBluetoothDeviceAddress() { return mBluetoothDeviceAddress; }

    public int getConnectionState() { return mConnectionState; }

    public void setConnectionState(int connectionState) { this.mConnectionState = connectionState; }

    public BluetoothGatt getBluetoothGatt() { return mBluetoothGatt; }

    public void setBluetoothGatt(BluetoothGatt gatt) { this.mBluetoothGatt = gatt; }

    public LCPeripheral(String mBluetoothDeviceName, String mBluetoothDeviceAddress) {
        this.mBluetoothDeviceName = mBluetoothDeviceName;
        this.mBluetoothDeviceAddress = mBluetoothDeviceAddress;
    }
}
