/*
 * Integer error codes for BLE operations, plus a mapping from code to name. Fixed negative codes
 * cover SDK-level failures. A raw GATT status is added to a per-operation base, so one int carries
 * both the operation and the status.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class BleErrorEnum {
    public static final int INVALID_PARAMETERS = -400;
    public static final int UNAVAILABLE = -410;
    public static final int INTERRUPTED = -800;
    public static final int CAMERA_NOT_FOUND = -900;
    public static final int CAMERA_NOT_READY = -901;
    public static final int BLE_NOT_AVAILABLE = -902;
    public static final int RESOURCES_FINISHED = -903;
    public static final int BUSY = -503;
    public static final int TIMEOUT = -504;
    public static final int UNKNOWN_ERROR = -500;

    public static final int CONNECT_ERROR_SYSTEM_DISCONNECTED = -1101;
    public static final int CONNECT_ERROR_PAIRING = -1102;
    public static final int CONNECT_ERROR_SERVICE_DISCOVERY = -1100;
    /**
     * A positive raw stack status, not one of the negative SDK codes. isFatalStackError compares
     * an unconverted status against it directly.
     */
    public final static int CONNECT_ERROR_FATAL_STACK_ERROR = 133;
    
    /**
     * The four bases form separate bands: read statuses land at 2000 and above, write at 3000,
     * write-and-read at 4000, and write-descriptor at 5000. The bands stay distinct only while the
     * status is below 1000.
     */
    public final static int GATT_READ_UNKNOWN_ERROR = 2000;
    public final static int GATT_WRITE_UNKNOWN_ERROR = 3000;
    public final static int GATT_WRITE_AND_READ_UNKNOWN_ERROR = 4000;
    public final static int GATT_WRITE_DESCRIPTOR_UNKNOWN_ERROR = 5000;

    public final static boolean isFatalStackError(int status) {
        return status == BleErrorEnum.CONNECT_ERROR_FATAL_STACK_ERROR;
    }

    /**
     * For example, GATT read status 5 gives 2005, and status 0 gives exactly 2000.
     */
    public static int gattReadStatusToErrorEnum(int status) {
        return GATT_READ_UNKNOWN_ERROR + status;
    }

    public static int gattWriteAndReadStatusToErrorEnum(int status) {
        return GATT_WRITE_AND_READ_UNKNOWN_ERROR + status;
    }

    public static int gattWriteStatusToErrorEnum(int status) {
        return GATT_WRITE_UNKNOWN_ERROR + status;
    }

    public static int gattWriteDescriptorStatusToErrorEnum(int status) {
        return GATT_WRITE_DESCRIPTOR_UNKNOWN_ERROR + status;
    }

    /**
     * Only exact codes are named. An offset GATT code such as 2005, or the raw 133, is not in the
     * switch, so it becomes "STACK_ERROR_2005" or "STACK_ERROR_133". The GATT names appear only
     * for a status of 0.
     */
    public final static String getErrorString(int errorCode) {
        switch (errorCode) {
            case BleErrorEnum.INVALID_PARAMETERS:
                return "INVALID_PARAMETERS";
            case BleErrorEnum.UNAVAILABLE:
                return "UNAVAILABLE";
            case BleErrorEnum.INTERRUPTED:
                return "INTERRUPTED";
            case BleErrorEnum.CAMERA_NOT_FOUND:
                return "CAMERA_NOT_FOUND";
            case BleErrorEnum.CAMERA_NOT_READY:
                return "CAMERA_NOT_READY";
            case BleErrorEnum.BLE_NOT_AVAILABLE:
                return "BLE_NOT_AVAILABLE";
            case BleErrorEnum.RESOURCES_FINISHED:
                return "RESOURCES_FINISHED";
            case BleErrorEnum.UNKNOWN_ERROR:
                return "UNKNOWN_ERROR";
            case BleErrorEnum.BUSY:
                return "BUSY";
            case BleErrorEnum.TIMEOUT:
                return "TIMEOUT";
            case GATT_WRITE_DESCRIPTOR_UNKNOWN_ERROR:
                return "GATT_WRITE_DESCRIPTOR_UNKNOWN_ERROR";
            case GATT_WRITE_AND_READ_UNKNOWN_ERROR:
                return "GATT_WRITE_AND_READ_UNKNOWN_ERROR";
            case GATT_WRITE_UNKNOWN_ERROR:
                return "GATT_WRITE_UNKNOWN_ERROR";
            case GATT_READ_UNKNOWN_ERROR:
                return "GATT_READ_UNKNOWN_ERROR";
            case CONNECT_ERROR_PAIRING:
                return "CONNECT_ERROR_PAIRING";
            case CONNECT_ERROR_SYSTEM_DISCONNECTED:
                return "CONNECT_ERROR_SYSTEM_DISCONNECTED";
            case CONNECT_ERROR_SERVICE_DISCOVERY:
                return "CONNECT_ERROR_SERVICE_DISCOVERY";
        }
        return "STACK_ERROR_"+errorCode;
    }
}
