/*
 * Sends sensor metadata and sensor readings to a Wireless20Device through one request shape. Each
 * public method builds a small byte payload whose first byte is a command id. It encodes the
 * payload into a BlePacket and sends it as a write to the SensorData characteristic, with the
 * response expected on SensorDataResponse. It then blocks in executeRequestAndWait. A method
 * returns true only when the request succeeded and produced a result packet; rejected input
 * returns false before anything is sent.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import com.torterex.common.GPByteUtils;
import com.torterex.common.Log;

public class BleSensorHelper {

    private static final String TAG = BleSensorHelper.class.getSimpleName();

    public static final char SENSOR_TYPE_LONG = 'L';

    private static final byte COMMAND_ID_SEND_DATA = 0x01;
    private static final byte COMMAND_ID_REGISTER_NAME = 0x02;
    private static final byte COMMAND_ID_REGISTER_4CC = 0x03;

    private Wireless20Device mBleDevice;
    /**
     * Caps the name length in registerSensorName and, as the same constant, the payload length
     * accepted by sendSensorData.
     */
    private static final int MAX_SENSOR_NAME_LENGTH = 18;

    public BleSensorHelper(Wireless20Device device) {
        mBleDevice = device;
    }

    /**
     * Names longer than 18 characters are cut to 18. Each char keeps only its low 8 bits, so
     * non-Latin-1 characters change value. For example, "abc" becomes {0x02, 'a', 'b', 'c'}.
     */
    public boolean registerSensorName(String sensorName) {
        if (sensorName == null) return false;
        sensorName = (sensorName.length() > MAX_SENSOR_NAME_LENGTH) ? sensorName.substring(0, MAX_SENSOR_NAME_LENGTH) : sensorName;
        char[] sensorNameChars = sensorName.toCharArray();

        byte[] requestData = new byte[sensorNameChars.length + 1];
        requestData[0] = COMMAND_ID_REGISTER_NAME;
        for (int i = 0; i < sensorNameChars.length; i++) requestData[1 + i] = (byte) sensorNameChars[i];

        BlePacket requestPacket = new BlePacket.Encoder(false).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES).setData(requestData).encode();
        Log.d(TAG, "registerSensorName: requestData= " + GPByteUtils.dumpBytes(requestData));

        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType("SENSOR_METADATA")
                .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                        BleConstants.GoProCpChars.SensorData.getUuid(),
                        BleConstants.GoProCpChars.SensorDataResponse.getUuid())
                .setResponseUsesFeatureAndCommandId(false, 0, 0)
                .setResponseUsesLegacyPacketCounter(true)
                .setPacket(requestPacket)
                .build();
        BleGattResult result = mBleDevice.executeRequestAndWait(request);
        boolean success = result.isSuccess();
        android.util.Log.d(TAG, "sendSensorData: success= " + success);
        // A failed request or a null result packet both yield false; the response bytes themselves
        // are not examined.
        BlePacket responsePacket = success ? (BlePacket) result.getResultData() : null;
        return responsePacket != null;
    }

    /**
     * Payload is 10 bytes: command id, four 4CC characters, index, enabled flag, sensor type,
     * update interval and pass-to-phone flag. Numeric fields keep only their low 8 bits, e.g. an
     * updateInterval of 300 is sent as 44.
     */
    public boolean register4CC(String sensor4Cc, int index, boolean isEnabled, char sensorType, int updateInterval,
                               boolean passToPhone) {
        // The 4CC must be exactly four characters, since bytes 1 to 4 are reserved for it.
        if (sensor4Cc == null || sensor4Cc.length() != 4) return false;
        char[] sensor4CcChars = sensor4Cc.toCharArray();

        byte[] requestData = new byte[10];
        requestData[0] = COMMAND_ID_REGISTER_4CC;
        for (int i = 0; i < sensor4CcChars.length; i++) requestData[1 + i] = (byte) sensor4CcChars[i];
        requestData[5] = (byte) index;
        requestData[6] = (byte) (isEnabled ? 1 : 0);
        requestData[7] = (byte) sensorType;
        requestData[8] = (byte) updateInterval;
        requestData[9] = (byte) (passToPhone ? 1 : 0);

        BlePacket requestPacket = new BlePacket.Encoder(false).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES).setData(requestData).encode();

        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType("SENSOR_METADATA")
                .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                        BleConstants.GoProCpChars.SensorData.getUuid(),
                        BleConstants.GoProCpChars.SensorDataResponse.getUuid())
                .setResponseUsesFeatureAndCommandId(false, 0, 0)
                .setResponseUsesLegacyPacketCounter(true)
                .setPacket(requestPacket)
                .build();
        BleGattResult result = mBleDevice.executeRequestAndWait(request);
        boolean success = result.isSuccess();
        android.util.Log.d(TAG, "register4CC: success= " + success);
        BlePacket responsePacket = success ? (BlePacket) result.getResultData() : null;
        return responsePacket != null;
    }

    /**
     * Accepts 1 to 18 data bytes and prefixes them with the command id and sensorIndex, so 4 bytes
     * of data give a 6-byte payload. A null, empty or longer array returns false without sending.
     */
    public boolean sendSensorData(int sensorIndex, byte[] sensorData) {
        if (sensorData == null || sensorData.length == 0 || sensorData.length > MAX_SENSOR_NAME_LENGTH) return false;
        byte[] requestData = new byte[sensorData.length + 2];
        requestData[0] = COMMAND_ID_SEND_DATA;
        requestData[1] = (byte) sensorIndex;
        System.arraycopy(sensorData, 0, requestData, 2, sensorData.length);

        BlePacket requestPacket = new BlePacket.Encoder(false).setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES).setData(requestData).encode();

        BleGattWriteAndGetResultRequest request = new BleGattWriteAndGetResultRequest.Builder()
                .setRequestType("SENSOR_METADATA")
                .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                        BleConstants.GoProCpChars.SensorData.getUuid(),
                        BleConstants.GoProCpChars.SensorDataResponse.getUuid())
                .setResponseUsesFeatureAndCommandId(false, 0, 0)
                .setResponseUsesLegacyPacketCounter(true)
                .setPacket(requestPacket)
                .build();
        BleGattResult result = mBleDevice.executeRequestAndWait(request);
        boolean success = result.isSuccess();
        android.util.Log.d(TAG, "sendSensorData: success= " + success);
        BlePacket responsePacket = success ? (BlePacket) result.getResultData() : null;
        return responsePacket != null;
    }
}
