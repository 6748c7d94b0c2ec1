/*
 * Callbacks a listener implements to hear about a light's discovery, connection state, readiness,
 * battery level, signal strength and write results, and about Bluetooth being powered off.
 */
package com.telnonex.lumecubesdk;

public interface LCBluetoothListener {

    void telnoNexLightDiscovered(LCPeripheral lcPeripheral);
    void telnoNexLightReady(LCPeripheral lcPeripheral);
    void telnoNexLightBatteryLevelUpdated(int batteryLevel, LCPeripheral lcPeripheral);
    void telnoNexLightConnected(LCPeripheral lcPeripheral);
    void telnoNexLightDisconnected(LCPeripheral lcPeripheral);
    void telnoNexLightSignalStrengthUpdated(int signalStrength, LCPeripheral lcPeripheral);
    void telnoNexLightWritten(LCPeripheral lcPeripheral, boolean write_success);
    void bluetoothPoweredOff();
}
