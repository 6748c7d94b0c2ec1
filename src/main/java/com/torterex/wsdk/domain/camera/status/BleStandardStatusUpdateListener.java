/*
 * Keeps the camera object in step with status and setting notifications sent over the BLE control
 * service. register first adds this listener through the base class and resets the always-true
 * statuses. It then writes register requests for statuses and for settings, waiting for each reply
 * and checking it by echoed opcode and packet status; unregister sends the matching unregister
 * requests. Once the base class has reassembled a packet, it is routed by its opcode: setting
 * packets go to the camera's settings map, and status packets go to the status-update helper. The
 * mode group, camera time and stream-support holders are kept here, so each packet's helper sees
 * the values left by earlier packets.
 */
package com.torterex.wsdk.domain.camera.status;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.network.ble.BleConstants;
import com.torterex.wsdk.domain.camera.network.ble.BleGattResult;
import com.torterex.wsdk.domain.camera.network.ble.BleGattWriteAndGetResultRequest;
import com.torterex.wsdk.domain.camera.network.ble.BlePacket;
import com.torterex.wsdk.domain.camera.network.ble.BlePacketParser;
import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdater;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class responsible for updating GoProCamera based upon incoming BLE Setting and Status updates.
 */
class BleStandardStatusUpdateListener extends BleStatusUpdateListenerBase {
    private static final String TAG = BleStandardStatusUpdateListener.class.getSimpleName();
    private static final boolean DEBUG_LOG_BLE = false;
    /**
     * Status-update logging is on only when the general BLE debug flag is on; with both false, the
     * decoder is built without debug output.
     */
    private static final boolean DEBUG_LOG_BLE_STATUS_UPDATES = DEBUG_LOG_BLE && true;

    /**
     * Opcodes written to or read from the query characteristics; register, unregister, notify and
     * query-response variants exist for both status and setting updates, and processBlePacket
     * treats register, notify and query-response packets alike.
     */
    private static final int OP_TYPE_REGISTER_STATUS_UPDATE = 0x53;
    private static final int OP_TYPE_UNREGISTER_STATUS_UPDATE = 0x73;
    private static final int OP_TYPE_REGISTER_SETTING_UPDATE = 0x52;
    private static final int OP_TYPE_UNREGISTER_SETTING_UPDATE = 0x72;
    private static final int OP_TYPE_NOTIFY_STATUS_UPDATE = 0x93;
    private static final int OP_TYPE_NOTIFY_SETTING_UPDATE = 0x92;
    private static final int OP_TYPE_QUERY_RESPONSE_STATUS_UPDATE = 0x13;
    private static final int OP_TYPE_QUERY_RESPONSE_SETTING_UPDATE = 0x12;

    private final ICameraModeMapper mCameraModeMapper;
    private final GoProCamera mCamera;
    /**
     * Mode group -1 and the all-zero time string are the start values before any packet has set
     * them.
     */
    private final AtomicInteger mModeGroup = new AtomicInteger(-1);
    private final AtomicReference<String> mCameraTime =
            new AtomicReference<>("%00%00%00%00%00%00");
    private final AtomicInteger mSequentialStreamSupported =
            new AtomicInteger(0);

    BleStandardStatusUpdateListener(GoProCamera camera,
                                    ICameraModeMapper modeMapper,
                                    BleStatusUpdater bleStatusUpdater) {
        super(bleStatusUpdater, new BlePacket.Decoder(TAG, DEBUG_LOG_BLE_STATUS_UPDATES, true));
        mCamera = camera;
        mCameraModeMapper = modeMapper;
    }

    @Override
    public boolean register() {
        super.register();

        // Initialize state
        final StandardStatusCommand.StatusUpdateHelper helper =
                new StandardStatusCommand.StatusUpdateHelper(mCamera,
                        mCameraModeMapper,
                        mModeGroup,
                        mCameraTime,
                        mSequentialStreamSupported);
        helper.setAlwaysTrueStatuses(EnumSet.noneOf(CameraFields.class));

        // Both requests are always sent even if the first fails; the result is false if either one
        // fails.
        boolean result = true;

        byte[] data = sendBleNotifyConfigRequest(mBleStatusUpdater,
                new byte[] { OP_TYPE_REGISTER_STATUS_UPDATE });

        // A request counts as successful only if a reply came back, its first byte echoes the sent
        // opcode, and its packet status is zero; the empty array returned on transport failure
        // fails the first test before any byte is read.
        if (data.length == 0 ||
                OP_TYPE_REGISTER_STATUS_UPDATE != data[0] ||
                BlePacketParser.getPacketStatus(data) != 0) {
            Log.e(TAG, "registerForUpdates(): error registering status updates");
            result = false;
        }

        data = sendBleNotifyConfigRequest(mBleStatusUpdater,
                new byte[] { OP_TYPE_REGISTER_SETTING_UPDATE });

        if (data.length == 0 ||
                OP_TYPE_REGISTER_SETTING_UPDATE != data[0] ||
                BlePacketParser.getPacketStatus(data) != 0) {
            Log.e(TAG, "registerForUpdates(): error registering setting updates");
            result = false;
        }

        return result;
    }

    @Override
    public boolean unregister() {
        // Both requests are sent and checked the same way as in register; the result is false if
        // either fails.
        boolean result = true;

        byte[] data = sendBleNotifyConfigRequest(mBleStatusUpdater,
                new byte[] { OP_TYPE_UNREGISTER_STATUS_UPDATE });

        if (data.length == 0 ||
                OP_TYPE_UNREGISTER_STATUS_UPDATE != data[0] ||
                BlePacketParser.getPacketStatus(data) != 0) {
            Log.e(TAG, "unregisterForUpdates(): error unregistering status updates");
            result = false;
        }

        data = sendBleNotifyConfigRequest(mBleStatusUpdater,
                new byte[] { OP_TYPE_UNREGISTER_SETTING_UPDATE });

        if (data.length == 0 ||
                OP_TYPE_UNREGISTER_SETTING_UPDATE != data[0] ||
                BlePacketParser.getPacketStatus(data) != 0) {
            Log.e(TAG, "unregisterForUpdates(): error unregistering setting updates");
            result = false;
        }

        return result;
    }

    @Override
    protected boolean canProcessCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Only notifications on the query-response characteristic of the control service are
        // handled; all others are dropped before decoding.
        return isCharacteristicEqual(BleConstants.BleServices.GoProCP.getUuid(),
                BleConstants.GoProCpChars.QueryResponse.getUuid(),
                serviceUUID, characteristicUUID);
    }

    @Override
    protected boolean canProcessCommand(int featureId, int actionId) {
        // A first packet is accepted whenever its feature id is below 240, including -1, which is
        // what the base class passes when the packet has no data byte.
        return featureId < 240;
    }

    @Override
    protected void processBlePacket(BlePacket packet) {
        final StandardStatusCommand.StatusUpdateHelper helper =
                new StandardStatusCommand.StatusUpdateHelper(mCamera,
                        mCameraModeMapper,
                        mModeGroup,
                        mCameraTime,
                        mSequentialStreamSupported);

        final EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);
        // The packet type comes from the decoded payload; a packet whose type is in neither opcode
        // group changes nothing and triggers no notification.
        final int packetType = BlePacketParser.getPacketType(packet.getData());
        if (OP_TYPE_REGISTER_SETTING_UPDATE == packetType ||
                OP_TYPE_NOTIFY_SETTING_UPDATE == packetType ||
                OP_TYPE_QUERY_RESPONSE_SETTING_UPDATE == packetType) {
            processSettingUpdates(changedFields, packet);
        } else if (OP_TYPE_REGISTER_STATUS_UPDATE == packetType ||
                OP_TYPE_NOTIFY_STATUS_UPDATE == packetType ||
                OP_TYPE_QUERY_RESPONSE_STATUS_UPDATE == packetType) {
            final byte[] data = packet.getData();
            final BleStatusValueParser valueParser = new BleStatusValueParser(data);
            // One scratch map is passed to every status entry parsed from this packet.
            final ArrayMap<String, Number> tempMap = new ArrayMap<>();

            while (valueParser.parse()) {
                helper.processCameraStatusUpdate(changedFields, tempMap, valueParser.getStatusId(),
                        valueParser);
            }
        }

        // Observers hear only about non-empty change sets.
        sendChangedFieldsNotification(mCamera, changedFields);
    }

    private void processSettingUpdates(EnumSet<CameraFields> changedFields,
                                       BlePacket settingPacket) {

        // Settings are keyed by the parser's field id string, so a duplicate id later in the
        // packet overwrites the earlier value.
        Map<String,Number> settings = new ArrayMap<>();
        final byte[] data = settingPacket.getData();
        final BlePacketParser settingPacketParser = new BlePacketParser(data, 0, true);
        while (settingPacketParser.parse()) {
            // -1 is passed as the default, so a value that cannot be read comes back negative and
            // is skipped below.
            final int value = GPByteUtils.getIntFromUnsignedBytes(data,
                    settingPacketParser.getValueOffset(),
                    settingPacketParser.getValueLength(),
                    -1,
                    true);

            // Value should never be negative since all settings should have only unsigned values.
            if (value < 0) {
                Log.e(TAG, "processCameraSettingUpdates: invalid settings: settingId=" +
                        settingPacketParser.getFieldId() + ", value=" + value);
                continue;
            }

            settings.put(settingPacketParser.getFieldId(), value);
        }

        // When the camera reports any setting change, General and GeneralExtended are flagged as
        // well, on top of whatever fields updateSettings added.
        if (mCamera.updateSettings(settings, changedFields)) {
            changedFields.add(CameraFields.General);
            changedFields.add(CameraFields.GeneralExtended);
        }
    }

    private byte[] sendBleNotifyConfigRequest(BleStatusUpdater bleStatusUpdater, byte[] requestData) {
        // The request is a single opcode byte framed by the packet encoder at the default maximum
        // packet length.
        BlePacket requestPacket = new BlePacket.Encoder(DEBUG_LOG_BLE)
                .setMaxPacketLength(BlePacket.Encoder.DEFAULT_MAX_PACKET_LENGTH_BYTES)
                .setData(requestData)
                .encode();
        // Blocks until the write to the query-request characteristic is answered on
        // query-response; the answer is matched by the legacy packet counter rather than by
        // feature and command ids.
        BleGattResult result = bleStatusUpdater.executeRequestAndWait(
                new BleGattWriteAndGetResultRequest.Builder()
                        .setRequestType("BleNotifyConfig")
                        .setUUIDs(BleConstants.BleServices.GoProCP.getUuid(),
                                BleConstants.GoProCpChars.QueryRequest.getUuid(),
                                BleConstants.GoProCpChars.QueryResponse.getUuid())
                        .setPacket(requestPacket)
                        .setResponseUsesFeatureAndCommandId(false, 0, 0)
                        .setResponseUsesLegacyPacketCounter(true)
                        .build());

        if (!result.isSuccess()) {
            Log.w(TAG, "sendBleNotifyConfigRequest: error returned");
            // Returning an empty array instead of null lets callers handle transport failure
            // through their length check.
            return GPByteUtils.EMPTY_BYTES;
        }

        // On success the result data is cast to a packet, and the first byte of its payload is the
        // echoed opcode that callers check.
        return ((BlePacket)result.getResultData()).getData();
    }

    private static void sendChangedFieldsNotification(GoProCamera camera, EnumSet<CameraFields> changedFields) {
        if (changedFields.size() > 0) {
            camera.notifyObservers(changedFields);
        }
    }

    /**
     * Adapts the packet field parser to the status-value interface: each parse step exposes one
     * field, whose id becomes the status id and whose value bytes are read as an int, long or
     * string, falling back to the caller's default.
     */
    private static class BleStatusValueParser extends BlePacketParser implements StandardStatusCommand.IStatusValueParser {

        public BleStatusValueParser(byte[] data) {
            super(data, 0, true);
        }

        @Override
        public String getStatusId() {
            return getFieldId();
        }

        @Override
        public int getInt(int defaultValue) {
            return GPByteUtils.getIntFromUnsignedBytes(getData(), getValueOffset(), getValueLength(),
                    defaultValue, true);
        }

        @Override
        public String getString(String defaultValue) {
            return GPByteUtils.getStringFromBytes(getData(), getValueOffset(), getValueLength(),
                    defaultValue);
        }

        @Override
        public long getLong(long defaultValue) {
            return GPByteUtils.getLongFromUnsignedBytes(getData(), getValueOffset(), getValueLength(),
                    defaultValue, true);
        }
    }
}
