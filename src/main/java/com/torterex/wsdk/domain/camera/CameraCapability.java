package com.torterex.wsdk.domain.camera;

import java.util.EnumSet;

/**
 * Camera Capabilities that the SDK is interested in
 */
public enum CameraCapability
{
    /**
     * An index of -1 means parseCapabilities never adds this capability.
     */
    HI_LIGHT(-1, -1),               // Hilight tag feature
    PAIRABLE(-1, -1),               // Supports pairing with another
    HAS_HLS(-1, -1),                // Supports HTTP Live Streaming
    CLIPPING(-1, -1),               // Clipped media
    /**
     * Byte 30 past the offset carries bit flags: bit 0 camera roll, bit 1 OTA, bit 2 LTP.
     */
    CAMERA_ROLL(30, 1 << 0x00),     // Supports Camera Roll
    OTA_UPDATABLE(30, 1 << 0x01),    // Supports Over The Air (OTA) updating
    VARIABLE_LENGTH_LTP(-1, -1),    // Supports file size < than 0xFFFFFFFF bytes for LTP transmission
    HAS_LTP(30, 1 << 0x02),         // Camera understands the LTP protocol
    ;

    /**
     * Initialize a Camera Capability
     * 
     * @param index The byte index into the raw status data to check (from 0)
     * @param bitmask The bit mask for the capability flag (a 0 or 1 value)
     */
    CameraCapability(int index, int bitmask)
    {
        mIdx = index;
        mBitmask = bitmask;
    }

    private final int mIdx;
    private final int mBitmask;

    /**
     * Generates a set of the current camera capabilities from its raw binary
     * representation.
     * 
     * @param rawData The raw camera data to parse
     * @param offset The byte offset to start checking the flags for each
     *            capability
     * @return A set of the current capabilities reported by the camera.
     */
    public static EnumSet<CameraCapability> parseCapabilities(byte[] rawData, int offset)
    {
        EnumSet<CameraCapability> capabilities = EnumSet.noneOf(CameraCapability.class);

        for (CameraCapability val : CameraCapability.values())
        {
            byte dataByte = 0;
            boolean isIndexValid = false;
            // A negative index skips the byte read entirely.
            if (val.mIdx >= 0)
            {
                int absoluteByteIndex = val.mIdx + offset;
                // If the data is too short the capability is simply left out, with no exception.
                if (absoluteByteIndex < rawData.length)
                {
                    isIndexValid = true;
                    dataByte = rawData[absoluteByteIndex];
                }
            }
            // Every bit of the mask must be set, not just any one of them.
            if (isIndexValid && (dataByte & val.mBitmask) == val.mBitmask)
            {
                capabilities.add(val);
            }
        }

        return capabilities;
    }
}
