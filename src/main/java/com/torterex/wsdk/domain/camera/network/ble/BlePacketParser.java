/*
 * Walks the fields that follow a two-byte header (packet type, then status) in a byte array. Each
 * field is an optional id byte, a length byte and that many value bytes. Every true result from
 * parse moves to the next field and sets the id, offset and length getters, which point into
 * mData.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import com.torterex.common.GPByteUtils;

public class BlePacketParser {
    public static final int PACKET_TYPE_INDEX = 0x00;
    public static final int STATUS_INDEX = 0x01;
    public static final int DATA_START_INDEX = 0x02;

    private boolean mDataFieldIdIncluded;
    private int mNextFieldIndex;
    private int valueOffset;
    private int valueLength;
    private String fieldId;
    public final byte[] mData;

    static public int getPacketType(byte[] bytes) {
        // Reads byte 0 as an unsigned value; null or empty input gives -1.
        return ((bytes != null) && (bytes.length >= 1)) ?
                GPByteUtils.getIntFromUnsignedBytes(bytes, PACKET_TYPE_INDEX, 1, -1, true) : -1;
    }

    static public int getPacketStatus(byte[] bytes) {
        // Needs at least one byte past the status byte, so a 2-byte array gives -1.
        return ((bytes != null) && (bytes.length > DATA_START_INDEX)) ?
                GPByteUtils.getIntFromUnsignedBytes(bytes, STATUS_INDEX, 1, -1, true) : -1;
    }

    public BlePacketParser(byte[] data, int offset, boolean dataFieldIdIncluded) {
        mData = data;
        if ((mData == null) || (mData.length == 0)) return;
        // offset skips bytes after the status byte; parsing starts at index 2 plus offset.
        mNextFieldIndex = DATA_START_INDEX + offset;
        mDataFieldIdIncluded = dataFieldIdIncluded;
    }

    public byte[] getData() {
        return mData;
    }

    public String getFieldId() {
        return fieldId;
    }

    public int getValueLength() {
        return valueLength;
    }

    public int getValueOffset() {
        return valueOffset;
    }

    public boolean parse() {
        byte _fieldID = 0;
        int _fieldLen;

        if (mNextFieldIndex >= mData.length) {
            // If there are no more fields to parse, exit right here.
            return false;
        }
        if (mDataFieldIdIncluded) {
            _fieldID = mData[mNextFieldIndex++];
            if (mNextFieldIndex >= mData.length) {
                return false;
            }
        }
        // The length byte is read as unsigned, 0 to 255.
        _fieldLen = GPByteUtils.unsignedByteToInt(mData[mNextFieldIndex++]);

        // A field needs at least one byte after its length byte, even when its length is zero.
        if (mNextFieldIndex >= mData.length) {
            return false;
        }

        int _fieldOffset = mNextFieldIndex;

        //check for instances where _fieldLen extends beyond packet size
        if (_fieldOffset + _fieldLen > mData.length) {
            return false;
        }

        mNextFieldIndex += _fieldLen;

        // The signed byte becomes a decimal string, so 0xFF gives "-1". Without id bytes the id is
        // always "0".
        fieldId = String.valueOf(_fieldID);
        valueOffset = _fieldOffset;
        valueLength = _fieldLen;

        return true;
    }
}
