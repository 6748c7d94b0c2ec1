/*
 * Converts offload states between their wire integers 0, 1 and 2 and enum constants, for encoding
 * and decoding through Wire's enum adapter.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Offload State
//
public enum WSDK_EnumOffloadState implements WireEnum {

    // Offload state unknown
    WSDK_OFFLOAD_STATE_UNKNOWN(0),

    // Offload State Active
    WSDK_OFFLOAD_STATE_ACTIVE(1),

    // Offload State Suspended
    WSDK_OFFLOAD_STATE_SUSPENDED(2)
    ;

    public static final ProtoAdapter<WSDK_EnumOffloadState> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumOffloadState.class);

    private final int value;

    private WSDK_EnumOffloadState(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumOffloadState fromValue(int value) {
        switch (value) {
            // Zero yields the unknown state constant, whereas anything above 2 or below 0 yields
            // null from the default branch, so these two cases differ.
            case 0: return WSDK_OFFLOAD_STATE_UNKNOWN;
            case 1: return WSDK_OFFLOAD_STATE_ACTIVE;
            case 2: return WSDK_OFFLOAD_STATE_SUSPENDED;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
