package com.torterex.wsdk.domain.camera.network.wifi;

/**
 * What a legacy camera's Wi-Fi BacPac reports about itself (bacpac/cv): a status byte, a
 * protocol version byte, then the camera's model number.
 */
public class BackPack {

    private final int mModel;

    private BackPack(int model) {
        mModel = model;
    }

    /**
     * @return the BacPac info, or null if the reply is too short or reports an error status
     */
    static BackPack parse(byte[] reply) {
        if (reply == null || reply.length < 3 || reply[0] != 0) {
            return null;
        }
        return new BackPack(reply[2] & 0xff);
    }

    public int getModel() {
        return mModel;
    }
}
