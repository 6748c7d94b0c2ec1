package com.torterex.media.player.contract;

/**
 * Receives the metadata payloads carried beside the video stream.
 */
public interface IMetaDataConsumer {

    IMetaDataConsumer EMPTY = new IMetaDataConsumer() {
        @Override
        public void handleMetaData(byte[] data) {
        }
    };

    void handleMetaData(byte[] data);
}
