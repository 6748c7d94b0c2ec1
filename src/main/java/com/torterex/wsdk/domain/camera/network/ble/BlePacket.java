/*
 * Splits a byte payload into length-prefixed Bluetooth LE packets and joins received packets back
 * into a payload. Encoder collects settings and builds a BlePacket, whose constructor picks a
 * header format from the payload size and the maximum packet length, builds the first packet at
 * once and counts the continuation packets; getEncodedPackets then returns the first packet
 * followed by slices of the payload behind a one-byte counter header. Decoder is fed packets one
 * at a time through addData: the first packet sets the expected length and the optional feature
 * and command ids, and later packets must carry the counter in order. Once the byte count matches,
 * decode rebuilds a BlePacket.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.support.annotation.Nullable;

import com.torterex.common.GPByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * A class to help encode and decode data packets that will be sent and received via BTLE (Bluetooth Low Energy). Each
 * packet is limited to a maximum packet length, so data that does not fit in the first packet is split into
 * continuation packets and re-assembled on the receiving side.
 * <p/>
 * The most significant bits of the first byte of a packet give the packet format:
 *
 * <ul>
 * <li>General packet
 * <ul>
 * <li>Bits 7 - 5 are 000 (msb)</li>
 * <li>Bits 4 - 0 are the data length (0 - 31)</li>
 * </ul>
 * </li>
 * <li>Extended packet
 * <ul>
 * <li>Bits 7 - 5 are 001 (msb)</li>
 * <li>Bits 4 - 0 and the following byte are a 13 bit data length (MSB first)</li>
 * </ul>
 * </li>
 * <li>Extended packet 16 (2 byte length)
 * <ul>
 * <li>Bits 7 - 5 are 010 (msb)</li>
 * <li>The following 2 bytes are the data length (MSB first)</li>
 * </ul>
 * </li>
 * <li>Continuation packet (packets after the general or extended packet)
 * <ul>
 * <li>Bit 7 set (msb)</li>
 * <li>Bits 4 - 0 are a packet counter that starts at 0 and wraps after 15 (old 4 bit counter) or 31</li>
 * </ul>
 * </li>
 * </ul>
 * When feature and command ids are used, they follow the length field and are included in the data length.
 */
public class BlePacket {
    /**
     * Each format value equals the top three bits of a packet's first byte. UNKNOWN is only a
     * return value for input that matches no format.
     */
    public static final int PACKET_FORMAT_UNKNOWN = -1;
    public static final int PACKET_FORMAT_GENERAL = 0x00;
    public static final int PACKET_FORMAT_EXTENDED = 0x20;
    public static final int PACKET_FORMAT_EXTENDED_16 = 0x40;
    public static final int PACKET_FORMAT_CONTINUE = 0x80;

    private static final String TAG = "BlePacket";

    /**
     * Shared zero-length array: the iterator returns it once nothing is left, and Encoder.encode
     * uses it in place of null data.
     */
    public static final byte[] EMPTY = new byte[0];

    /**
     * Sentinel returned by Decoder.decode while the payload is incomplete. With a maximum length
     * of 0 and two id bytes it becomes an extended packet: a single 4-byte first packet with
     * length field 2 and no continuation packets.
     */
    public static final BlePacket NULL = new BlePacket(TAG, 0, 0, 0, false, EMPTY);

    private static final boolean DEBUG_LOG_PACKET_W = false;

    /**
     * Header sizes in bytes for each format; the feature and command ids add two bytes to each.
     */
    private static final int GENERAL_PACKET_HEADER_LENGTH = 1;
    private static final int GENERAL_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID = 3;
    /**
     * 0x1F masks the 5-bit general length field, and initPacket also uses it to cap the
     * first-packet size that may use the general format.
     */
    private static final int GENERAL_PACKET_MAX_PAYLOAD_LENGTH_VALUE = 0x1F;
    private static final int EXTENDED_PACKET_HEADER_LENGTH = 2;
    private static final int EXTENDED_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID = 4;
    private static final int EXTENDED_16_PACKET_HEADER_LENGTH = 3;
    private static final int EXTENDED_16_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID = 5;
    /**
     * Largest value of the 13-bit extended length field, 8191; longer payloads use the 16-bit
     * format.
     */
    private static final int LONG_PACKET_MAX_PAYLOAD_LENGTH_VALUE = 0x1FFF;
    private static final int CONTINUATION_PACKET_HEADER_LENGTH = 1;
    /**
     * Counter limits: the counter runs 0..15 with the old 4-bit counter and 0..31 otherwise, then
     * wraps to 0.
     */
    private static final int CONTINUATION_PACKET_MAX_COUNTER_VALUE_OLD = 0xF;
    private static final int CONTINUATION_PACKET_MAX_COUNTER_VALUE_NEW = 0x1F;

    static public boolean isExtendedPacket(byte[] bytes) {
        return (getPacketFormat(bytes) == PACKET_FORMAT_EXTENDED);
    }

    static public boolean isExtended16Packet(byte[] bytes) {
        return (getPacketFormat(bytes) == PACKET_FORMAT_EXTENDED_16);
    }

    static public boolean isGeneralPacket(byte[] bytes) {
        return (getPacketFormat(bytes) == PACKET_FORMAT_GENERAL);
    }

    static public boolean isContinuePacket(byte[] bytes) {
        return (getPacketFormat(bytes) == PACKET_FORMAT_CONTINUE);
    }

    /**
     * Masks the top three bits of byte 0 and tests the formats in this order, and each test also
     * needs the full header to be present. A first byte of 0x40 in a 2-byte array is therefore
     * UNKNOWN, and so is any byte whose top bits are 011.
     */
    static public int getPacketFormat(byte[] bytes) {
        int format = PACKET_FORMAT_UNKNOWN;

        if ((bytes == null) || (bytes.length == 0)) {
            return format;
        }

        if (((GPByteUtils.unsignedByteToInt(bytes[0]) & 0xE0) == PACKET_FORMAT_EXTENDED_16)
                && (bytes.length >= EXTENDED_16_PACKET_HEADER_LENGTH)) {
            format = PACKET_FORMAT_EXTENDED_16;
        } else if (((GPByteUtils.unsignedByteToInt(bytes[0]) & 0xE0) == PACKET_FORMAT_EXTENDED)
                && (bytes.length >= EXTENDED_PACKET_HEADER_LENGTH)) {
            format = PACKET_FORMAT_EXTENDED;
        } else if (((GPByteUtils.unsignedByteToInt(bytes[0]) & 0xE0) == PACKET_FORMAT_GENERAL)
                && (bytes.length >= GENERAL_PACKET_HEADER_LENGTH)) {
            format = PACKET_FORMAT_GENERAL;
        } else if ((GPByteUtils.unsignedByteToInt(bytes[0]) & 0x80) == PACKET_FORMAT_CONTINUE) {
            format = PACKET_FORMAT_CONTINUE;
        }

        return format;
    }

    /**
     * Returns the length field from the header, which includes the two id bytes when the sender
     * used them. Continuation and unknown packets give 0.
     */
    static public int getPacketDataLength(byte[] bytes) {
        int dataLength = 0;

        switch (getPacketFormat(bytes)) {
            case PACKET_FORMAT_CONTINUE:
                // should not have continuation packets here
                break;

            case PACKET_FORMAT_EXTENDED:
                // Example: bytes 0x21 0x04 give ((0x21 & 0x1F) << 8) | 0x04 = 256 + 4 = 260.
                dataLength =
                        (GPByteUtils.unsignedByteToInt(bytes[0]) & 0x1F) << 8 |
                                GPByteUtils.unsignedByteToInt(bytes[1]);
                break;

            case PACKET_FORMAT_EXTENDED_16:
                dataLength =
                        (GPByteUtils.unsignedByteToInt(bytes[1]) << 8) +
                                (GPByteUtils.unsignedByteToInt(bytes[2]));
                break;

            case PACKET_FORMAT_GENERAL:
                dataLength = GPByteUtils.unsignedByteToInt(bytes[0]) & 0x1F;
                break;
        }

        return dataLength;
    }

    /**
     * @param bytes
     * @return Returns continuation packet counter - 0 in case of wrong packet type
     */
    static public int getContinuedPacketCounter(byte[] bytes) {
        // The mask keeps 5 bits, so the same call reads both the 4-bit and the 5-bit counter.
        int continuedPacketCounter = 0;

        if (isContinuePacket(bytes)) {
            continuedPacketCounter = (GPByteUtils.unsignedByteToInt(bytes[0]) & 0x1F);
        }

        return continuedPacketCounter;
    }

    private final String mDebugTag;
    /**
     * Set once by initPacket from the needed length, before the first packet is built.
     */
    private int mPacketFormat;
    private boolean mUsesFeatureAndCommandIds;
    private int mFeatureId;
    private int mCommandId;
    private int mMaxPacketLength;
    /**
     * Payload without header or id bytes; with ids, the length field in the header is two more
     * than its length.
     */
    private byte[] mData;
    private int mTotalPacketCount;
    /**
     * Complete first packet, built at construction; the iterator returns this array itself.
     */
    private byte[] mFirstPacket;
    /**
     * Index in mData of the first byte not carried by the first packet, or -1 when the first
     * packet holds the whole payload.
     */
    private int mContinuePacketStartIndex;
    private boolean mUse4BitPacketCounter;

    /**
     * Without ids, the length that must fit is just the payload length.
     */
    private BlePacket(String debugTag, int maxPacketLength, boolean use4BitPacketCounter, byte[] data) {
        mDebugTag = debugTag;
        mUsesFeatureAndCommandIds = false;
        mMaxPacketLength = maxPacketLength;
        mData = data;
        mUse4BitPacketCounter = use4BitPacketCounter;
        int lengthNeeded = mData.length;
        initPacket(lengthNeeded);
    }

    private BlePacket(String debugTag, int featureId, int commandId, int maxPacketLength, boolean use4BitPacketCounter,
            byte[] data) {
        mDebugTag = debugTag;
        mUsesFeatureAndCommandIds = true;
        mFeatureId = featureId;
        mCommandId = commandId;
        mMaxPacketLength = maxPacketLength;
        mData = data;
        mUse4BitPacketCounter = use4BitPacketCounter;
        // The feature and command id bytes count toward the header length field, so two are added.
        int lengthNeeded = mData.length + 2;
        initPacket(lengthNeeded);
    }

    public int getPacketFormat() {
        return mPacketFormat;
    }

    /**
     * The general format is chosen only when the needed length fits in min(max, 31) - 1 bytes.
     * Example with max 20: the limit is 19, so 17 data bytes plus 2 ids (19) are general, and 18
     * plus ids (20) are extended. Lengths up to 8191 use the 13-bit extended header and larger
     * ones the 16-bit header.
     */
    private void initPacket(int lengthNeeded) {
        int preliminaryRawDataThreshold = Math.min(getMaxPacketLength(), GENERAL_PACKET_MAX_PAYLOAD_LENGTH_VALUE);
        int lengthWithoutHeader = preliminaryRawDataThreshold - 1;

        mPacketFormat = (lengthNeeded <= lengthWithoutHeader) ? PACKET_FORMAT_GENERAL : (lengthNeeded <= LONG_PACKET_MAX_PAYLOAD_LENGTH_VALUE) ? PACKET_FORMAT_EXTENDED : PACKET_FORMAT_EXTENDED_16;
        switch (mPacketFormat) {
            case BlePacket.PACKET_FORMAT_GENERAL:
                initFirstGeneralPacket();
                break;
            case BlePacket.PACKET_FORMAT_EXTENDED:
                initFirstExtendedPacket();
                break;
            case BlePacket.PACKET_FORMAT_EXTENDED_16:
                initFirstExtended16Packet();
                break;
            // The ternary above yields only the three handled formats, so this branch is not
            // reached.
            default:
                initFirstExtendedPacket();
                break;
        }
    }

    public boolean isUsingFeatureAndCommandIds() {
        return mUsesFeatureAndCommandIds;
    }

    public int getMaxPacketLength() {
        return mMaxPacketLength;
    }

    public long getTotalPacketCount() {
        return mTotalPacketCount;
    }

    public int getFeatureId() {
        return mFeatureId;
    }

    public int getCommandId() {
        return mCommandId;
    }

    /**
     * @return the payload data
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Each call returns a new iterator with its own data index and counter starting at 0, so the
     * packets can be produced again from the start.
     */
    public Iterator<byte[]> getEncodedPackets() {
        return new BlePacketIterator(mContinuePacketStartIndex, mUse4BitPacketCounter);
    }

    /**
     * Copies as much payload as fits after the 1- or 3-byte header; the rest is left for
     * continuation packets.
     */
    private void initFirstGeneralPacket() {
        int reusableDataSize;

        int DATA_NUMBER_OF_BYTES_LENGTH;
        int DATA_INDEX_BLE_GEN;

        if (mUsesFeatureAndCommandIds) {
            DATA_NUMBER_OF_BYTES_LENGTH = 3;    // Number of bytes field (1), feature id field (1) and command id field (1)
            DATA_INDEX_BLE_GEN = GENERAL_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize)
                reusableDataSize = maxDataSize;
            // maxDataSize is negative when the maximum packet length is smaller than the header,
            // as it is for NULL; the first packet then holds only the header.
            if (reusableDataSize < 0)
                reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
            mFirstPacket[1] = (byte) mFeatureId;
            mFirstPacket[2] = (byte) mCommandId;
        } else {
            DATA_NUMBER_OF_BYTES_LENGTH = 1;
            DATA_INDEX_BLE_GEN = GENERAL_PACKET_HEADER_LENGTH;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize)
                reusableDataSize = maxDataSize;
            if (reusableDataSize < 0)
                reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
        }

        int lengthField = mUsesFeatureAndCommandIds ? mData.length + 2 : mData.length;
        // Only the low 5 bits fit, and the top bits stay 000 to mark the general format;
        // initPacket ensures the length is below 31 here.
        mFirstPacket[0] = (byte) (lengthField & GENERAL_PACKET_MAX_PAYLOAD_LENGTH_VALUE);

        if (reusableDataSize > 0) {
            System.arraycopy(mData, 0, mFirstPacket, DATA_INDEX_BLE_GEN, reusableDataSize);
        }

        int continuePacketCount = computeExtendedPackets(mData.length - reusableDataSize);
        mTotalPacketCount = 1 + continuePacketCount;
        // -1 tells the iterator that no continuation packets follow.
        mContinuePacketStartIndex = (reusableDataSize == mData.length) ? -1 : reusableDataSize;
    }

    /**
     * Same steps as the general case, with a 2- or 4-byte header whose first two bytes hold the
     * 13-bit length.
     */
    private void initFirstExtendedPacket() {
        int DATA_NUMBER_OF_BYTES_LENGTH;
        int DATA_INDEX_BLE_EXT;

        int reusableDataSize;

        if (mUsesFeatureAndCommandIds) {
            DATA_NUMBER_OF_BYTES_LENGTH = 4;    // Number of bytes field (2), feature id field (1) and command id field (1)
            DATA_INDEX_BLE_EXT = EXTENDED_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize)
                reusableDataSize = maxDataSize;
            if (reusableDataSize < 0)
                reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
            mFirstPacket[2] = (byte) mFeatureId;
            mFirstPacket[3] = (byte) mCommandId;
        } else {
            DATA_NUMBER_OF_BYTES_LENGTH = 2;
            DATA_INDEX_BLE_EXT = EXTENDED_PACKET_HEADER_LENGTH;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize)
                reusableDataSize = maxDataSize;
            if (reusableDataSize < 0)
                reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
        }

        int lengthField = mUsesFeatureAndCommandIds ? mData.length + 2 : mData.length;
        // Example: length field 260 (0x104) gives byte 0 = 0x20 + 0x01 = 0x21 and byte 1 = 0x04.
        mFirstPacket[0] = (byte) (PACKET_FORMAT_EXTENDED + ((lengthField & LONG_PACKET_MAX_PAYLOAD_LENGTH_VALUE) >> 8));
        mFirstPacket[1] = (byte) (lengthField & 0xFF);

        if (reusableDataSize > 0) {
            System.arraycopy(mData, 0, mFirstPacket, DATA_INDEX_BLE_EXT, reusableDataSize);
        }

        int continuePacketCount = computeExtendedPackets(mData.length - reusableDataSize);
        mTotalPacketCount = 1 + continuePacketCount;
        mContinuePacketStartIndex = (reusableDataSize == mData.length) ? -1 : reusableDataSize;
    }

    private void initFirstExtended16Packet() {
        int DATA_NUMBER_OF_BYTES_LENGTH;
        int DATA_INDEX_BLE_EXT;


        int reusableDataSize;

        if (mUsesFeatureAndCommandIds) {
            DATA_NUMBER_OF_BYTES_LENGTH = 5;    // Format field (1), number of bytes field (2), feature id field (1) and command id field (1)
            DATA_INDEX_BLE_EXT = EXTENDED_16_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize)
                reusableDataSize = maxDataSize;
            if (reusableDataSize < 0)
                reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
            mFirstPacket[3] = (byte) mFeatureId;
            mFirstPacket[4] = (byte) mCommandId;

        } else {
            DATA_NUMBER_OF_BYTES_LENGTH = 3;
            DATA_INDEX_BLE_EXT = EXTENDED_16_PACKET_HEADER_LENGTH;
            reusableDataSize = mData.length;
            int maxDataSize = mMaxPacketLength - DATA_NUMBER_OF_BYTES_LENGTH;
            if (reusableDataSize > maxDataSize) reusableDataSize = maxDataSize;
            if (reusableDataSize < 0) reusableDataSize = 0;
            mFirstPacket = new byte[DATA_NUMBER_OF_BYTES_LENGTH + reusableDataSize];
        }

        long lengthField = mUsesFeatureAndCommandIds ? (mData.length + 2) : mData.length;
        // In this format byte 0 holds only the format bits; the length is entirely in bytes 1 and
        // 2.
        mFirstPacket[0] = (byte) PACKET_FORMAT_EXTENDED_16;
        // Example: length field 10000 (0x2710) gives bytes 0x27 and 0x10.
        mFirstPacket[1] = (byte) ((lengthField & 0xFF00) >> 8);
        mFirstPacket[2] = (byte) (lengthField & 0xFF);


        if (reusableDataSize > 0) {
            System.arraycopy(mData, 0, mFirstPacket, DATA_INDEX_BLE_EXT, reusableDataSize);
        }

        // The first packet takes max minus 3 or 5 bytes of payload; every continuation packet
        // takes max minus 1.
        int continuePacketCount = computeExtended16Packets(mData.length - reusableDataSize);
        mTotalPacketCount = 1 + continuePacketCount;
        mContinuePacketStartIndex = (reusableDataSize == mData.length) ? -1 : reusableDataSize;
    }

    /**
     * Example: 22 bytes with max 20 gives 22 / 19 = 1, with remainder 3, so 2 packets. No
     * remaining data gives 0 packets before any division.
     */
    private int computeExtendedPackets(int dataSize) {
        // Returning early means no division is done when the first packet carries the whole
        // payload.
        if (dataSize <= 0) return 0;
        int raw_data_threshold_w_ble_hdr_size = getMaxPacketLength() - 1; // header size is 1 for continuation packets
        int totalRawDataPackets = dataSize / raw_data_threshold_w_ble_hdr_size;
        int lastPieceSize = dataSize % raw_data_threshold_w_ble_hdr_size;
        if (lastPieceSize > 0) totalRawDataPackets++;
        return totalRawDataPackets;
    }

    /**
     * Continuation packets look the same whichever header format the first packet used, so the
     * count is shared.
     */
    private int computeExtended16Packets(int dataSize) {
        return computeExtendedPackets(dataSize);
    }

    /**
     * Produces the first packet, then slices of mData starting at mContinuePacketStartIndex, each
     * behind a one-byte header of 0x80 plus the counter.
     */
    private class BlePacketIterator implements Iterator<byte[]> {

        int mDataIndex;
        boolean mFirstPacketSent;
        int mContinuePacketCounter;
        int mMaxContinuePacketCounter;

        private BlePacketIterator(int startIndex, boolean use4BitPacketCounter) {
            mFirstPacketSent = false;
            mDataIndex = startIndex;
            mContinuePacketCounter = 0;
            // The counter limit must match the one given to the receiving Decoder, or its sequence
            // check fails after the wrap.
            mMaxContinuePacketCounter = use4BitPacketCounter ? BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_OLD :
                    BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_NEW;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext;

            if (!mFirstPacketSent) {
                // The packet byte stream must contain at least the packet type byte, otherwise something is wrong
                hasNext = mFirstPacket.length > 0;
            } else {
                // The data index is set to the starting continue packet data byte index
                // or -1 when all data fits in the first packet
                hasNext = (mDataIndex >= 0) && (mDataIndex < mData.length);
            }

            return hasNext;
        }

        @Override
        public byte[] next() {
            byte[] buffer;

            if (!mFirstPacketSent) {
                mFirstPacketSent = true;

                // The packet byte stream must contain at least the packet type byte, otherwise something is wrong
                buffer = (mFirstPacket.length > 0) ? mFirstPacket : EMPTY;
            } else {
                // The data index is set to the starting continue packet data byte index
                // or -1 when all data fits in the first packet
                if ((mDataIndex >= 0) && (mDataIndex < mData.length)) {
                    int bytesRemaining = mData.length - mDataIndex;
                    // Example with max 20 and 32 bytes left: 19 bytes go in this packet and 13 in
                    // the next, giving sizes 20 and 14.
                    int nextPayLoadSize = Math.min(mMaxPacketLength - 1, bytesRemaining);

                    buffer = new byte[nextPayLoadSize + CONTINUATION_PACKET_HEADER_LENGTH];

                    // BLE packet type byte
                    buffer[0] = (byte) (PACKET_FORMAT_CONTINUE + getNextContinuePacketCounter() & 0xFF);

                    System.arraycopy(mData, mDataIndex, buffer, 1, nextPayLoadSize);
                    // When the index reaches mData.length, hasNext turns false.
                    mDataIndex += nextPayLoadSize;
                } else {
                    buffer = EMPTY;
                }
            }

            return buffer;
        }

        @Override
        public void remove() {
            // Not supported
        }

        /**
         * Returns the current value, then advances it. With the 4-bit limit the sequence is 0, 1,
         * ..., 15, 0.
         */
        private int getNextContinuePacketCounter() {
            int counter = mContinuePacketCounter++;
            if (mContinuePacketCounter > mMaxContinuePacketCounter) {
                mContinuePacketCounter = 0;
            }
            return counter;
        }
    }

    /**
     * Feed packets in arrival order through addData until expectsMoreData is false, then call
     * decode. After any error code, call reset before starting a new payload.
     */
    public static class Decoder {
        public static final String TAG = BlePacket.class.getSimpleName() + "." + Decoder.class.getSimpleName();

        public static final int SUCCESS = 0;
        public static final int ERROR_UNEXPECTED_PACKET = 1;
        public static final int ERROR_INVALID_START_PACKET = 2;
        public static final int ERROR_INVALID_CONTINUE_PACKET = 3;
        public static final int ERROR_CONTINUE_PACKET_OUT_OF_SEQUENCE = 4;

        private String mDebugTag;
        private final boolean mUsesFeatureAndCommandId;
        private ByteArrayOutputStream mDataStream;
        /**
         * Expected payload length taken from the first packet, with the two id bytes already
         * subtracted when ids are used.
         */
        private long mDataLength;
        private int mFeatureId;
        private int mCommandId;
        /**
         * Size of the first packet received; decode passes it on as the maximum packet length of
         * the rebuilt packet.
         */
        private int mPacketLength;
        private boolean mFirstPacketProcessed;
        private int mContinuationPacketCounter;
        private int mPacketsProcessed;
        private int mError;
        private final int mMaxPacketCounter;

        /**
         * Data start index for a first packet without ids, or -1 for continuation and unknown
         * packets.
         */
        public static int getFirstPacketFirstDataByteIndex(byte[] bytes) {
            int dataByteIndex;

            switch (getPacketFormat(bytes)) {
                case PACKET_FORMAT_CONTINUE:
                    dataByteIndex = -1;
                    break;

                case PACKET_FORMAT_EXTENDED:
                    dataByteIndex = EXTENDED_PACKET_HEADER_LENGTH;
                    break;

                case PACKET_FORMAT_EXTENDED_16:
                    dataByteIndex = EXTENDED_16_PACKET_HEADER_LENGTH;
                    break;

                case PACKET_FORMAT_GENERAL:
                    dataByteIndex = GENERAL_PACKET_HEADER_LENGTH;
                    break;

                default:
                    dataByteIndex = -1;
                    break;
            }

            return dataByteIndex;
        }

        public Decoder(boolean usesFeatureAndCommandId, boolean use4BitPacketCounter) {
            this(TAG, usesFeatureAndCommandId, use4BitPacketCounter);
        }

        public Decoder(String debugTag, boolean usesFeatureAndCommandId, boolean use4BitPacketCounter) {
            mDebugTag = debugTag;
            mUsesFeatureAndCommandId = usesFeatureAndCommandId;
            // Must match the sender's counter width, or the order check in parseContinuationPacket
            // fails once the counter passes 15.
            mMaxPacketCounter = use4BitPacketCounter ?
                    BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_OLD
                    : BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_NEW;
            reset();
        }

        /**
         * Makes the decoder ready for the next payload's first packet and clears any error.
         */
        public void reset() {
            mDataStream = new ByteArrayOutputStream();
            mDataLength = 0;
            mFeatureId = 0;
            mPacketLength = 0;
            mFirstPacketProcessed = false;
            mContinuationPacketCounter = 0;
            mPacketsProcessed = 0;
            clearError();
        }

        public void clearError() {
            mError = SUCCESS;
        }

        public int getFeatureId() {
            return mFeatureId;
        }

        public int getCommandId() {
            return mCommandId;
        }

        public boolean isFirstPacketProcessed() {
            return mFirstPacketProcessed;
        }

        public int getProcessedPackets() {
            return mPacketsProcessed;
        }

        /**
         * The first packet is parsed as a start packet; later packets are parsed as continuation
         * packets only while bytes are still missing.
         */
        public int addData(byte[] bytes) {
            // An error stays until reset or clearError, so every packet after a failed one is
            // refused.
            if (mError != SUCCESS) {
                // Decoder in error state - need to reset before adding data
                return ERROR_UNEXPECTED_PACKET;
            }

            if (!mFirstPacketProcessed) {
                if (parseFirstPacket(bytes)) {
                    mFirstPacketProcessed = true;
                    mError = SUCCESS;
                    mPacketsProcessed = 1;
                } else {
                    mError = ERROR_INVALID_START_PACKET;
                }
            } else if (expectsMoreData()) {
                int parseResult = parseContinuationPacket(bytes);
                if (parseResult == SUCCESS) {
                    mPacketsProcessed++;
                }
                return parseResult;
            } else {
                // A packet after a complete payload is refused, but mError is not set, so the
                // decoder is not blocked.
                return ERROR_UNEXPECTED_PACKET;
            }

            return mError;
        }

        public long getExpectedDataLength() {
            return mDataLength;
        }

        public long getCurrentDataLength() {
            return mDataStream.size();
        }

        /**
         * Before the first packet the length is unknown, so more data is always expected.
         */
        public boolean expectsMoreData() {
            return !mFirstPacketProcessed ? true :
                    mDataStream.size() < mDataLength;
        }

        private boolean parseFirstPacket(byte[] bytes) {
            boolean result;
            int packetFormat = getPacketFormat(bytes);

            if (packetFormat == PACKET_FORMAT_CONTINUE) {
                // First packet can't be a continuation packet
                return false;
            } else {
                // Recorded before the format switch, so a start packet that fails parsing still
                // sets it.
                mPacketLength = bytes.length;
            }

            switch (packetFormat) {
                case PACKET_FORMAT_GENERAL:
                    result = parseGeneralPacket(bytes);
                    break;

                case PACKET_FORMAT_EXTENDED:
                    result = parseExtendedPacket(bytes);
                    break;

                case PACKET_FORMAT_EXTENDED_16:
                    result = parseExtended16Packet(bytes);
                    break;

                default:
                    // Unknown packet format
                    result = false;
                    break;
            }

            if (!result) {
                mError = ERROR_INVALID_START_PACKET;
            }

            return result;
        }

        private boolean parseGeneralPacket(byte[] bytes) {
            mDataLength = 0;
            int DATA_INDEX_BLE_GEN;

            if (mUsesFeatureAndCommandId) {
                if (bytes.length < GENERAL_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID)
                    return false;
                DATA_INDEX_BLE_GEN = GENERAL_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
                // Example: first byte 0x05 gives 5 - 2 = 3 payload bytes. A length field below 2
                // makes the value negative, and the packet is rejected below.
                mDataLength = (bytes[0] & GENERAL_PACKET_MAX_PAYLOAD_LENGTH_VALUE) - 2; // Number of bytes field minus 2 bytes (for featureId & commandId)
                mFeatureId = GPByteUtils.unsignedByteToInt(bytes[1]); // byte 1 (index 1) field contains feature id
                mCommandId = GPByteUtils.unsignedByteToInt(bytes[2]); // byte 2 (index 2) field contains command id
            } else {
                if (bytes.length < GENERAL_PACKET_HEADER_LENGTH) return false;
                DATA_INDEX_BLE_GEN = GENERAL_PACKET_HEADER_LENGTH;
                mDataLength = (bytes[0] & GENERAL_PACKET_MAX_PAYLOAD_LENGTH_VALUE);
            }

            // This rejects only a length field too small to hold the two id bytes.
            if (mDataLength < 0) return false;

            // The payload part of the first packet is stored without any check against
            // mDataLength.
            if (bytes.length > DATA_INDEX_BLE_GEN) {
                mDataStream.write(bytes, DATA_INDEX_BLE_GEN, bytes.length - DATA_INDEX_BLE_GEN);
            }

            return true;
        }

        private boolean parseExtendedPacket(byte[] bytes) {
            mDataLength = 0;
            int DATA_INDEX_BLE_EXT;

            if (mUsesFeatureAndCommandId) {
                if (bytes.length < EXTENDED_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID)
                    return false;
                DATA_INDEX_BLE_EXT = EXTENDED_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
                // Number of bytes field minus 2 bytes (for featureId & commandId) with two bytes MSB field.
                // Bits of the first byte (MSB) that we keep.
                mDataLength = ((bytes[0] & 0x1F) << 8) + (bytes[1] & 0xFF) - 2;
                mFeatureId = GPByteUtils.unsignedByteToInt(bytes[2]); // byte 2 (index 2) field contains feature id
                mCommandId = GPByteUtils.unsignedByteToInt(bytes[3]); // byte 3 (index 3) field contains command id
            } else {
                if (bytes.length < EXTENDED_PACKET_HEADER_LENGTH) return false;
                DATA_INDEX_BLE_EXT = EXTENDED_PACKET_HEADER_LENGTH;
                mDataLength = ((bytes[0] & 0x1F) << 8) + (bytes[1] & 0xFF);
            }

            if (mDataLength < 0) return false;

            if (bytes.length > DATA_INDEX_BLE_EXT) {
                mDataStream.write(bytes, DATA_INDEX_BLE_EXT, bytes.length - DATA_INDEX_BLE_EXT);
            }

            return true;
        }

        private boolean parseExtended16Packet(byte[] bytes) {
            mDataLength = 0;
            int DATA_INDEX_BLE_EXT;

            if (mUsesFeatureAndCommandId) {
                if (bytes.length < EXTENDED_16_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID)
                    return false;
                DATA_INDEX_BLE_EXT = EXTENDED_16_PACKET_HEADER_LENGTH_WITH_FEATURE_AND_COMMAND_ID;
                // Number of bytes field minus 2 bytes (for featureId & commandId), two byte length field with MSB first.
                mDataLength = ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF) - 2;
                mFeatureId = GPByteUtils.unsignedByteToInt(bytes[3]); // byte 3 (index 3) field contains feature id
                mCommandId = GPByteUtils.unsignedByteToInt(bytes[4]); // byte 4 (index 4) field contains command id
            } else {
                if (bytes.length < EXTENDED_16_PACKET_HEADER_LENGTH) return false;
                DATA_INDEX_BLE_EXT = EXTENDED_16_PACKET_HEADER_LENGTH;
                mDataLength = ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF);
            }

            if (mDataLength < 0) return false;

            if (bytes.length > DATA_INDEX_BLE_EXT) {
                mDataStream.write(bytes, DATA_INDEX_BLE_EXT, bytes.length - DATA_INDEX_BLE_EXT);
            }

            return true;
        }

        private int parseContinuationPacket(byte[] bytes) {
            // Ensure this is a continuation packet
            if ((bytes[0] & PACKET_FORMAT_CONTINUE) == 0) {
                mError = ERROR_INVALID_CONTINUE_PACKET;

                return mError;
            }

            // Ensure this is the correct continuation packet
            if ((bytes[0] & 0x1F) != mContinuationPacketCounter) {
                mError = ERROR_CONTINUE_PACKET_OUT_OF_SEQUENCE;

                return mError;
            }

            mContinuationPacketCounter++;
            if (mContinuationPacketCounter > mMaxPacketCounter) mContinuationPacketCounter = 0;

            // Ensure that we are not adding too much data
            if ((mDataStream.size() + (bytes.length - 1)) > mDataLength) {
                mError = ERROR_INVALID_CONTINUE_PACKET;

                return mError;
            }

            // Append continuation packet data into the full data stream
            mDataStream.write(bytes, 1, bytes.length - 1);
            mError = SUCCESS;

            return mError;
        }

        /**
         * Returns NULL rather than failing when the byte count does not match, including before
         * any packet arrives if the expected length is nonzero.
         */
        public BlePacket decode() {
            // Ensure that we got the expected number of bytes -> no failure, just return a null buffer
            if (mDataStream.size() != mDataLength) return BlePacket.NULL;

            if (mUsesFeatureAndCommandId) {
                return new BlePacket(mDebugTag, mFeatureId, mCommandId, mPacketLength,
                        mMaxPacketCounter == BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_OLD, mDataStream
                        .toByteArray());
            } else {
                return new BlePacket(mDebugTag, mPacketLength,
                        mMaxPacketCounter == BlePacket.CONTINUATION_PACKET_MAX_COUNTER_VALUE_OLD, mDataStream
                        .toByteArray());
            }
        }
    }

    /**
     * The setters return the Encoder so they can be chained, and the ids are used only if the
     * constructor flag is set. Defaults are a maximum packet length of 20, the 5-bit counter and
     * ids of 0.
     */
    static public class Encoder {
        public static final String TAG = BlePacket.class.getSimpleName() + "." + Encoder.class.getSimpleName();

        // Default max packet length
        public static final int DEFAULT_MAX_PACKET_LENGTH_BYTES = 20;

        private final boolean mUsesFeatureAndCommandId;
        private String mDebugTag;
        private int mFeatureId;
        private int mCommandId;
        private int mMaxPacketLength;
        private boolean mUse4BitPacketCounter;
        private byte[] mData;

        public Encoder(boolean usesFeatureAndCommandId) {
            mDebugTag = TAG;
            mUsesFeatureAndCommandId = usesFeatureAndCommandId;
            mMaxPacketLength = DEFAULT_MAX_PACKET_LENGTH_BYTES;
            mUse4BitPacketCounter = false;
        }

        public Encoder setDebugTag(String debugTag) {
            mDebugTag = debugTag;
            return this;
        }

        public Encoder setFeatureId(int featureId) {
            mFeatureId = featureId;
            return this;
        }

        public Encoder setCommandId(int commandId) {
            mCommandId = commandId;
            return this;
        }

        public Encoder setMaxPacketLength(int maxPacketLength) {
            mMaxPacketLength = maxPacketLength;
            return this;
        }

        public Encoder setData(@Nullable byte[] data) {
            mData = data;
            return this;
        }

        public Encoder setUseOld4BitPacketCounter(boolean use4BitPacketCounter) {
            mUse4BitPacketCounter = use4BitPacketCounter;
            return this;
        }

        public BlePacket encode() {
            // A null or unset payload encodes as an empty one, giving a single header-only packet.
            byte[] encodeData = (mData == null) ? EMPTY : mData;
            return mUsesFeatureAndCommandId ?
                    new BlePacket(mDebugTag, mFeatureId, mCommandId, mMaxPacketLength, mUse4BitPacketCounter, encodeData) :
                    new BlePacket(mDebugTag, mMaxPacketLength, mUse4BitPacketCounter, encodeData);
        }
    }
}
