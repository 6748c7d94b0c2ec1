/*
 * Describes a command that is identified by a key. It carries string length bounds, a validation
 * regex and the network types the command may be sent over. The bounds and the regex are only
 * stored here, while isNetworkTypeSupported decides which transports are allowed.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public class GpCommand extends GpCommandBase {

    /**
     * Starts empty, so a new command counts as supported only over WIFI until setNetworkTypes is
     * given a non-empty array.
     */
    private GpNetworkType[] mNetworkTypes = new GpNetworkType[0];

    private int mMinLength;

    private int mMaxLength;

    private String mValidationRegex;

    private final String mKey;

    public GpCommand(String key, String displayName) {
        super(displayName);
        mKey = key;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public void notifyVisibilityChanged() {
        for (ISettingObserver observer : mObservers) {
        }
    }

    public String getKey() {
        return mKey;
    }

    public int getMinLength() {
        return mMinLength;

    }

    public void setMinLength(int stringLength) {
        mMinLength = stringLength;

    }

    public int getMaxLength() {
        return mMaxLength;

    }

    public void setMaxLength(int stringLength) {
        mMaxLength = stringLength;

    }

    public String getValidationRegex() {
        return mValidationRegex;

    }

    public void setValidationRegex(String validationRegex) {
        mValidationRegex = validationRegex;

    }

    public GpNetworkType[] getNetworkTypes() {

        return mNetworkTypes;

    }

    public boolean isNetworkTypeSupported(GpNetworkType type) {
        // A null or empty list falls back to WIFI only: with an empty array, WIFI returns true and
        // every other type returns false.
        if (mNetworkTypes == null || mNetworkTypes.length == 0)
            return type == GpNetworkType.WIFI;

        // Otherwise the type must appear in the list; WIFI gets no special treatment once the list
        // is non-empty.
        for (GpNetworkType t : mNetworkTypes)
            if (t == type)
                return true;

        return false;
    }

    public void setNetworkTypes(GpNetworkType[] networkTypes) {
        mNetworkTypes = networkTypes;

    }

}
