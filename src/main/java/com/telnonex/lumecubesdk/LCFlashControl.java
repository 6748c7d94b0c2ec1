package com.telnonex.lumecubesdk;

/**
 * Use this class to send commands to a Lume Cube. The SDK contains
 * a number of different lighting controls to fire different kinds
 * of lighting effects including strobe, video, and flash.
 */

public class LCFlashControl {

    /**
     * Each method sends one command through writeCommandToTelnoNexPeripheral, and flashCode here
     * is sent unchanged. True only means the write reached the Bluetooth stack; the outcome
     * arrives through telnoNexLightWritten. Both arguments must be non-null, and services must
     * already be discovered.
     */
    public static boolean fireFlashOnTelnoNexWithType(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral, String flashCode) {
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean fireFlashOnTelnoNexWithBrightnessAndDuration(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral,
                                                                       FlashBrightness brightness, FlashDuration duration) {
        String flashCode = LCProtocolLookup.getHexCodeForFlashWithBrightnessAndDuration(brightness, duration);
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    /**
     * Enable and disable are separate fixed commands. Each call sends one write whether or not the
     * mode is already set.
     */
    public static boolean enableOptoTriggerOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral) {
        String flashCode = "FCC00100";
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean disableOptoTriggerOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral) {
        String flashCode = "FCC00000";
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral,
                                                                       int brightness, VideoDuration duration) {
        String flashCode = LCProtocolLookup.getHexCodeForVideoLightWithBrightnessAndDuration(brightness, duration);
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean turnOnStrobeLightOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral,
                                                                   int brightness, StrobeFrequency frequency) {
        String flashCode = LCProtocolLookup.getHexCodeForStrobeLightWithBrightnessAndFrequency(brightness, frequency);
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean turnOffVideoLightOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral) {
        String flashCode = "FCA00000";
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean enableDiveModeOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral) {
        String flashCode = "FCC00300";
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }

    public static boolean disableDiveModeOnTelnoNex(LCBluetoothService bluetoothService, LCPeripheral lcPeripheral) {
        String flashCode = "FCC00200";
        return bluetoothService.writeCommandToTelnoNexPeripheral(flashCode, lcPeripheral);
    }
}
