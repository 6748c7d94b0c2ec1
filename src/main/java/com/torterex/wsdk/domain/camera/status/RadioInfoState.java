/*
 * Keeps one GpRadioInfo per radio named at construction, in an EnumMap keyed by network type; no
 * radio is added or removed afterwards, so getRadioInfo returns null and setRadioEnabled returns
 * false for any other radio.
 */
package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Radio infos for a fixed set of radios; all start disabled in state 0.
 */
public class RadioInfoState implements IRadioInfoState {

    private final Map<GpNetworkType, GpRadioInfo> mRadios = new EnumMap<>(GpNetworkType.class);

    public RadioInfoState(EnumSet<GpNetworkType> radios) {
        for (GpNetworkType radio : radios) {
            mRadios.put(radio, new GpRadioInfo(radio));
        }
    }

    @Override
    public EnumSet<GpNetworkType> getSupportedRadios() {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty map
        // takes the noneOf branch; either way the caller gets its own set, and changing it leaves
        // the map alone.
        return mRadios.isEmpty() ? EnumSet.noneOf(GpNetworkType.class) : EnumSet.copyOf(mRadios.keySet());
    }

    @Override
    public GpRadioInfo getRadioInfo(GpNetworkType radio) {
        return mRadios.get(radio);
    }

    /**
     * An unsupported radio is left alone and reported unchanged.
     */
    @Override
    public boolean setRadioEnabled(GpNetworkType radio, boolean enabled) {
        GpRadioInfo info = mRadios.get(radio);
        return info != null && info.setEnabled(enabled);
    }

    @Override
    public String toString() {
        return "RadioInfoState" + mRadios.values();
    }
}
