package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GpNetworkType;

/**
 * One radio: whether the client wants it used, and its state (0 unknown, 1 scanning,
 * 2 connected and ready, 3 disconnected).
 */
public class GpRadioInfo {

    private final GpNetworkType mNetworkType;
    private volatile boolean mEnabled;
    private volatile int mRadioState;

    public GpRadioInfo(GpNetworkType networkType) {
        mNetworkType = networkType;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * @return true if the flag changed
     */
    boolean setEnabled(boolean enabled) {
        boolean changed = mEnabled != enabled;
        mEnabled = enabled;
        return changed;
    }

    public int getRadioState() {
        return mRadioState;
    }

    public void setRadioState(int radioState) {
        mRadioState = radioState;
    }

    @Override
    public String toString() {
        return mNetworkType + ": enabled=" + mEnabled + ", state=" + mRadioState;
    }
}
