/*
 * Decodes a camera's BLE advertisement bytes and scan-response bytes into a BleCameraScanData,
 * built through its Builder. parse chooses a decoder from the schema byte at index 0. The schema-1
 * decoder reads status and feature bitmasks, a model id and a hex hash from the advertisement. It
 * then adds partial Wi-Fi MAC and serial-number hex strings from the scan response. Short or
 * missing input does not throw: absent bytes read as 0, and absent byte ranges read as an empty
 * string.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.util.Log;

public class BleCameraScanDataParser {
    private static final String TAG = BleCameraScanDataParser.class.getSimpleName();

    /**
     * A single shared instance is returned for empty input and for unknown schemas, so every such
     * caller receives the same object.
     */
    private static final BleCameraScanData EMPTY_SCAN_DATA = new BleCameraScanData();

    /**
     * scanResponseData may be null. Only the schema-1 path reads it, and there a null or short
     * array yields empty MAC and serial strings.
     */
    public static BleCameraScanData parse(byte[] scanData, byte[] scanResponseData) {
        if (scanData == null || scanData.length == 0) {
            return EMPTY_SCAN_DATA;
        }
        // For example, {1, ...} goes to the schema-1 decoder, while {2, ...} logs a warning and
        // returns EMPTY_SCAN_DATA.
        byte schemaVersion = scanData[0];
        switch (schemaVersion) {
            case 1:
                return parseScanDataSchemaVersion1(scanData, scanResponseData);
        }
        Log.w(TAG, "Unsupported schema: " + schemaVersion);
        return EMPTY_SCAN_DATA;
    }

    private static BleCameraScanData parseScanDataSchemaVersion1(byte[] scanData, byte[] scanResponseData) {
        final BleCameraScanData.Builder cameraScanDataBuilder = new BleCameraScanData.Builder();

        // A short array yields 0 instead of throwing. Byte 3 is read whenever it is present,
        // otherwise every feature flag reads false.
        final byte statusFlags1 = scanData.length < 2 ? 0 : scanData[1];
        final byte featureFlags1 = scanData.length < 4 ? 0 : scanData[3];

        Log.d(TAG, "parseScanDataSchemaVersion1: camera status = " + statusFlags1 + "/ featureMask = " + featureFlags1);

        // Byte 2: camera model id
        cameraScanDataBuilder.setCameraModelId(
                scanData.length < 3 ? 0 : scanData[2]);

        // Bytes 5-10: camera hash
        cameraScanDataBuilder.setCameraHash(
                toByteString(scanData, 5, 6));

        // Each status bit sets one flag, and the byte is widened to int before masking. For
        // example, status 0x13 sets host power, Wi-Fi and new media (0x01, 0x02 and 0x10) and
        // leaves pairing and central role false.
        cameraScanDataBuilder.setHostPowerOn((statusFlags1 & (byte)0x01) > 0);
        cameraScanDataBuilder.setWifiOn((statusFlags1 & (byte)0x02) > 0);
        cameraScanDataBuilder.setPairing((statusFlags1 & (byte)0x04) > 0);
        cameraScanDataBuilder.setCentralRole((statusFlags1 & (byte)0x08) > 0);
        cameraScanDataBuilder.setNewMediaAvailable((statusFlags1 & (byte)0x10) > 0);

        // Feature bits map the same way, so a feature byte of 0x30 sets only the Wireless20 camera
        // and soft-tubes flags.
        cameraScanDataBuilder.setSupportsCameraControl(
                (featureFlags1 & (byte)0x01) > 0);
        cameraScanDataBuilder.setSupportsBleSensorData(
                (featureFlags1 & (byte)0x02) > 0);
        cameraScanDataBuilder.setSupportsWidebandAudio(
                (featureFlags1 & (byte)0x04) > 0);
        cameraScanDataBuilder.setSupportsBleMasterAndSlave(
                (featureFlags1 & (byte)0x08) > 0);
        cameraScanDataBuilder.setWireless20Camera(
                (featureFlags1 & 0x10) > 0);
        cameraScanDataBuilder.setSupportsSoftTubes(
                (featureFlags1 & 0x20) > 0);

        // The scan response is written last onto the same builder, so a missing response leaves
        // the advertisement fields intact.
        parseScanResponseServiceData(cameraScanDataBuilder, scanResponseData);

        return cameraScanDataBuilder.build();
    }

    private static void parseScanResponseServiceData(BleCameraScanData.Builder cameraScanDataBuilder, byte[] scanResponseData) {
        // Byte 2-5: partial Wifi MAC address.
        cameraScanDataBuilder.setCameraPartialWifiMacAddress(
                toByteString(scanResponseData, 2, 4));

        // Byte 6-7: partial serial number.
        cameraScanDataBuilder.setCameraPartialSerialNumber(
                toByteString(scanResponseData, 6, 2));
    }

    /**
     * The range index to index+len-1 must lie inside the array. For bytes {0x00, 0x1A, 0xFF},
     * index 1 and len 2 give "1AFF", while index 2 and len 2 exceed the length of 3 and give "".
     * The camera hash therefore needs at least 11 advertisement bytes.
     */
    private static String toByteString(byte[] bytes, int index, int len) {
        if (bytes == null || index + len > bytes.length) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", bytes[i + index]));
        }
        return sb.toString();
    }
}
