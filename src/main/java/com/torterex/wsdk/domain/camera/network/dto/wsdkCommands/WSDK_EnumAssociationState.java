package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// Association State
//
public enum WSDK_EnumAssociationState implements WireEnum {

    // Camera not associated with client
    WSDK_ASSOCIATION_STATE_NOT_ASSOCIATED(0),

    // Camera associated with client
    WSDK_ASSOCIATION_STATE_ASSOCIATED(1),

    // Camera associated with another user
    WSDK_ASSOCIATION_STATE_ASSOCIATED_ANOTHER_USER(2)
    ;

    /**
     * Wire's adapter writes getValue and reads back through fromValue, so every constant needs a
     * matching case in the switch below or it cannot be decoded.
     */
    public static final ProtoAdapter<WSDK_EnumAssociationState> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumAssociationState.class);

    private final int value;

    private WSDK_EnumAssociationState(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumAssociationState fromValue(int value) {
        switch (value) {
            case 0: return WSDK_ASSOCIATION_STATE_NOT_ASSOCIATED;
            case 1: return WSDK_ASSOCIATION_STATE_ASSOCIATED;
            case 2: return WSDK_ASSOCIATION_STATE_ASSOCIATED_ANOTHER_USER;
            // Unlisted numbers such as 3 yield null, not an exception; switching on that null
            // result throws.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
