package com.torterex.wsdk.domain.camera.connect.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.IStatusUpdaterFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Outcome of connecting to a camera: on success the command senders per network and the
 * factories that build the status updaters once the camera's definition is known; on failure a
 * status and message.
 */
public class ConnectionResult {

    private final boolean mSuccess;
    private final int mStatus;
    private final String mMessage;
    private final Map<GpNetworkType, ICameraCommandSender> mCommandSenders;
    private final Map<GpNetworkType, IStatusUpdaterFactory> mStatusUpdaterFactories;

    /**
     * A success (status 2).
     */
    public ConnectionResult(Map<GpNetworkType, ICameraCommandSender> commandSenders,
                            Map<GpNetworkType, IStatusUpdaterFactory> statusUpdaterFactories) {
        mSuccess = true;
        mStatus = 2;
        mMessage = null;
        Map<GpNetworkType, ICameraCommandSender> senders = new EnumMap<>(GpNetworkType.class);
        senders.putAll(commandSenders);
        mCommandSenders = Collections.unmodifiableMap(senders);
        Map<GpNetworkType, IStatusUpdaterFactory> factories = new EnumMap<>(GpNetworkType.class);
        factories.putAll(statusUpdaterFactories);
        mStatusUpdaterFactories = Collections.unmodifiableMap(factories);
    }

    /**
     * A failure.
     */
    public ConnectionResult(int status, String message) {
        mSuccess = false;
        mStatus = status;
        mMessage = message;
        mCommandSenders = Collections.emptyMap();
        mStatusUpdaterFactories = Collections.emptyMap();
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    public Map<GpNetworkType, ICameraCommandSender> getCommandSenders() {
        return mCommandSenders;
    }

    /**
     * Builds a status updater per network for the camera described by cameraDefinition.
     */
    public Map<GpNetworkType, IStatusUpdater> getStatusUpdaters(CameraDefinition cameraDefinition) {
        Map<GpNetworkType, IStatusUpdater> updaters = new EnumMap<>(GpNetworkType.class);
        for (Map.Entry<GpNetworkType, IStatusUpdaterFactory> entry : mStatusUpdaterFactories.entrySet()) {
            updaters.put(entry.getKey(), entry.getValue().createStatusUpdater(cameraDefinition));
        }
        return updaters;
    }
}
