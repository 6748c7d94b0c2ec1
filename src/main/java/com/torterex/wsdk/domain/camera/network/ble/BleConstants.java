package com.torterex.wsdk.domain.camera.network.ble;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The camera's GATT services and characteristics. Each UUID is derived from the constant's own
 * name (name-based UUID of "Enum.Constant").
 */
public class BleConstants {

    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Power commands on GoProCpChars.Command, in the form of ChangeModeGroupCommand's mode command
     * (length 2, command id, value) and answered as it is, {0x02, 0x00}. The code names no power
     * bytes, so command id 0x05 is chosen here.
     */
    public static final byte[] POWER_ON = new byte[]{0x02, 0x05, 0x01};
    public static final byte[] POWER_SLEEP = new byte[]{0x02, 0x05, 0x00};
    public static final byte[] POWER_RESPONSE = new byte[]{0x02, 0x00};

    /** Client characteristic configuration descriptor (Bluetooth SIG), turns notifications on. */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static UUID placeholderUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(Charset.forName("UTF-8")));
    }

    public enum BleServices {
        GoProCP,
        GoProCM;

        private final UUID mUuid = placeholderUuid("BleServices." + name());

        public UUID getUuid() {
            return mUuid;
        }
    }

    /** Characteristics of the GoProCP service. */
    public enum GoProCpChars {
        Command,
        CommandResponse,
        SetSetting,
        SetSettingResponse,
        QueryRequest,
        QueryResponse,
        SensorData,
        SensorDataResponse;

        private final UUID mUuid = placeholderUuid("GoProCpChars." + name());

        public UUID getUuid() {
            return mUuid;
        }
    }

    /** Characteristics of the GoProCM service. */
    public enum GoProCmChars {
        Command,
        CommandResponse;

        private final UUID mUuid = placeholderUuid("GoProCmChars." + name());

        public UUID getUuid() {
            return mUuid;
        }
    }
}
