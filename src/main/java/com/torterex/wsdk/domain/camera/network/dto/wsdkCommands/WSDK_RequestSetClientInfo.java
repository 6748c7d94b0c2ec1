/*
 * A Wire protobuf message that carries one optional boolean saying whether the client is a
 * developer program accessory, plus a Builder to create or copy it. ADAPTER encodes and decodes it
 * by field tag 1. Unknown fields read from the wire are kept, and they pass through newBuilder and
 * build so that re-encoding keeps them.
 */
package com.torterex.wsdk.domain.camera.network.dto.wsdkCommands;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireField;

import okio.ByteString;

//
// Client information sent to the camera (WSDK_CMD_ID_REQUEST_SET_CLIENT_INFO)
//
public final class WSDK_RequestSetClientInfo extends Message<WSDK_RequestSetClientInfo, WSDK_RequestSetClientInfo.Builder> {

    public static final ProtoAdapter<WSDK_RequestSetClientInfo> ADAPTER = ProtoAdapter.newMessageAdapter(WSDK_RequestSetClientInfo.class);

    private static final long serialVersionUID = 0L;

    // True when the client is a developer program accessory
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean developer_prog_accessory;

    /**
     * A null developer_prog_accessory leaves field 1 unset in the encoding.
     */
    public WSDK_RequestSetClientInfo(Boolean developer_prog_accessory, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.developer_prog_accessory = developer_prog_accessory;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        // Both the field and the unknown fields are copied, so a message rebuilt from this builder
        // encodes the same bytes.
        builder.developer_prog_accessory = developer_prog_accessory;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public static final class Builder extends Message.Builder<WSDK_RequestSetClientInfo, Builder> {
        public Boolean developer_prog_accessory;

        public Builder() {
        }

        public Builder developer_prog_accessory(Boolean developer_prog_accessory) {
            this.developer_prog_accessory = developer_prog_accessory;
            return this;
        }

        @Override
        public WSDK_RequestSetClientInfo build() {
            return new WSDK_RequestSetClientInfo(developer_prog_accessory, buildUnknownFields());
        }
    }
}
