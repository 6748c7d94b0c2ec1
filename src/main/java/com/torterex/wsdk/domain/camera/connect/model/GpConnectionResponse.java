/*
 * Reports the result of a connection attempt together with the request that started it. Failures
 * carry a caller-supplied status and message but no camera, while the camera constructor always
 * records success with status 2 and no error message.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * Model describing the results of a connection attempt to a GoPro camera
 */
public class GpConnectionResponse {
    private final boolean mSuccess;
    private final GoProCamera mCamera;
    private final int mStatus;
    private final String mErrorMessage;
    private final GpConnectionRequest mRequest;

    public GpConnectionResponse(boolean success, int status, String errorMessage, @NonNull GpConnectionRequest request) {
        mSuccess = success;
        mStatus = status;
        mErrorMessage = errorMessage;
        mCamera = null;
        mRequest = request;
    }

    /**
     * Success is assumed without checking camera, so a null camera still yields isSuccess true.
     */
    public GpConnectionResponse(GoProCamera camera, @NonNull GpConnectionRequest request) {
        mCamera = camera;
        mStatus = 2;
        mErrorMessage = null;
        mSuccess = true;
        mRequest = request;
    }

    public GpConnectionRequest getRequest() {
        return mRequest;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    //TODO: make this an interface
    public GoProCamera getCamera() {
        // Always null for responses built with the failure constructor.
        return mCamera;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
