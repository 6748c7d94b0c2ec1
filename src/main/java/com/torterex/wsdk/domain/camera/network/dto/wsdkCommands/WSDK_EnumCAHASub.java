/*
 * Holds the six CAHA status subcategory codes and converts them to and from their integers, which
 * is how Wire's enum adapter writes and reads this field.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

//
// CAHA Status subcategory
//
public enum WSDK_EnumCAHASub implements WireEnum {

    WSDK_CAHA_SUB_0(0),

    WSDK_CAHA_SUB_1(1),

    WSDK_CAHA_SUB_2(2),

    WSDK_CAHA_SUB_3(3),

    WSDK_CAHA_SUB_4(4),

    // CAHA subcategory CSI Error
    WSDK_CAHA_SUB_CSI_ERR(127)
    ;

    /**
     * Created once at class load; encoding calls getValue on a constant, and decoding looks up the
     * constant through fromValue.
     */
    public static final ProtoAdapter<WSDK_EnumCAHASub> ADAPTER = ProtoAdapter.newEnumAdapter(WSDK_EnumCAHASub.class);

    private final int value;

    private WSDK_EnumCAHASub(int value) {
        this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static WSDK_EnumCAHASub fromValue(int value) {
        switch (value) {
            case 0: return WSDK_CAHA_SUB_0;
            case 1: return WSDK_CAHA_SUB_1;
            case 2: return WSDK_CAHA_SUB_2;
            case 3: return WSDK_CAHA_SUB_3;
            case 4: return WSDK_CAHA_SUB_4;
            case 127: return WSDK_CAHA_SUB_CSI_ERR;
            // Codes 5 to 126 have no constant here; for example fromValue(100) reaches this branch
            // and returns null.
            default: return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
