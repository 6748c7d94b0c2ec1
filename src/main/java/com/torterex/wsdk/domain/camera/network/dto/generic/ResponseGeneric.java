/*
 * Models a command reply whose only content is a result code. A ResponseGeneric is immutable:
 * build one through Builder, or change one by calling newBuilder, editing the builder and calling
 * build. ADAPTER encodes and decodes the message by reading the @WireField annotation on result.
 */
package com.torterex.wsdk.domain.camera.network.dto.generic;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireField;

import okio.ByteString;

//
// Generic response: the result of a command that answers nothing else
//
public final class ResponseGeneric extends Message<ResponseGeneric, ResponseGeneric.Builder> {

    public static final ProtoAdapter<ResponseGeneric> ADAPTER = ProtoAdapter.newMessageAdapter(ResponseGeneric.class);

    private static final long serialVersionUID = 0L;

    /**
     * Tag 1 is the field number on the wire. The adapter string names EnumResultGeneric's ADAPTER
     * by its full class path, so moving or renaming that enum means updating this string as well.
     */
    @WireField(
            tag = 1,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.generic.EnumResultGeneric#ADAPTER"
    )
    public final EnumResultGeneric result;

    public ResponseGeneric(EnumResultGeneric result, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.result = result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.result = result;
        // Carrying the unknown fields into the builder means that a message rebuilt from it still
        // re-encodes data that this class has no field for.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public static final class Builder extends Message.Builder<ResponseGeneric, Builder> {
        public EnumResultGeneric result;

        public Builder() {
        }

        public Builder result(EnumResultGeneric result) {
            this.result = result;
            return this;
        }

        @Override
        public ResponseGeneric build() {
            return new ResponseGeneric(result, buildUnknownFields());
        }
    }
}
