package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.util.EnumSet;

/**
 * Enabled flag and state of each radio a camera can be reached over.
 */
public interface IRadioInfoState {

    EnumSet<GpNetworkType> getSupportedRadios();

    /**
     * @return the radio's info, or null for a radio the camera is not reached over
     */
    GpRadioInfo getRadioInfo(GpNetworkType radio);

    /**
     * @return true if the enabled flag changed
     */
    boolean setRadioEnabled(GpNetworkType radio, boolean enabled);
}
