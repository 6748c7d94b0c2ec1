package com.torterex.wsdk.domain.camera.network.dto.wirelessManagement;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Outcome of pairing, reported to the camera when pairing ends
//
public enum EnumPairingFinishState implements WireEnum {

    SUCCESS(1),

    FAILED(2)
    ;

    public static final ProtoAdapter<EnumPairingFinishState> ADAPTER = ProtoAdapter.newEnumAdapter(EnumPairingFinishState.class);

    private final int value;

    private EnumPairingFinishState(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static EnumPairingFinishState fromValue(int value) {
        switch (value) {
            case 1: return SUCCESS;
            case 2: return FAILED;
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
