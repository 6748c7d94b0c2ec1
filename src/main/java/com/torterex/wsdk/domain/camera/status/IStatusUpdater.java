package com.torterex.wsdk.domain.camera.status;

/**
 * Delivers camera status over one network (or, for the manager, over the best of several).
 */
public interface IStatusUpdater {

    void registerStatus(ICameraStatusCommand command);

    /**
     * @param stopConnection whether the connection monitor may stop once nothing is registered
     */
    void unregisterStatus(ICameraStatusCommand command, boolean stopConnection);

    boolean supportsStatus(int statusId);

    void connect();

    String getNetworkId();

    void disconnect();

    void finish();
}
