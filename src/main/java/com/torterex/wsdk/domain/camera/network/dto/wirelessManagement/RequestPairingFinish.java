/*
 * Wire protobuf message that carries the pairing outcome as field 1 and the phone name as field 2.
 * Instances are made through Builder and encoded or decoded by ADAPTER, and newBuilder copies
 * every field, unknown fields included, into a fresh builder so a message can be edited and
 * rebuilt.
 */
package com.torterex.wsdk.domain.camera.network.dto.wirelessManagement;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireField;

import okio.ByteString;

//
// Tells the camera how pairing ended and the name of the phone it paired with
//
public final class RequestPairingFinish extends Message<RequestPairingFinish, RequestPairingFinish.Builder> {

    /**
     * Built by reflection from the WireField annotations below, so the tags and adapters there
     * decide the wire format.
     */
    public static final ProtoAdapter<RequestPairingFinish> ADAPTER = ProtoAdapter.newMessageAdapter(RequestPairingFinish.class);

    private static final long serialVersionUID = 0L;

    @WireField(
            tag = 1,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.wirelessManagement.EnumPairingFinishState#ADAPTER"
    )
    public final EnumPairingFinishState result;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String phoneName;

    /**
     * No null checks are made, so either field may be null when it was never set.
     */
    public RequestPairingFinish(EnumPairingFinishState result, String phoneName, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.result = result;
        this.phoneName = phoneName;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.result = result;
        builder.phoneName = phoneName;
        // Keeps tags this class does not declare, so a decoded message that is copied and
        // re-encoded loses none of them.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public static final class Builder extends Message.Builder<RequestPairingFinish, Builder> {
        public EnumPairingFinishState result;

        public String phoneName;

        public Builder() {
        }

        public Builder result(EnumPairingFinishState result) {
            this.result = result;
            return this;
        }

        public Builder phoneName(String phoneName) {
            this.phoneName = phoneName;
            return this;
        }

        @Override
        public RequestPairingFinish build() {
            return new RequestPairingFinish(result, phoneName, buildUnknownFields());
        }
    }
}
