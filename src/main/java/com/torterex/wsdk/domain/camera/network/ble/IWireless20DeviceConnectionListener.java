package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Connection state changes of a Wireless20Device. disconnectReason is the GATT status.
 */
public interface IWireless20DeviceConnectionListener {

    void onDeviceConnected(Wireless20Device device);

    void onDeviceDisconnected(Wireless20Device device, int disconnectReason);

    /** The device dropped and a reconnect attempt is starting. */
    void onDeviceDisconnectedRetrying(Wireless20Device device, int disconnectReason);
}
