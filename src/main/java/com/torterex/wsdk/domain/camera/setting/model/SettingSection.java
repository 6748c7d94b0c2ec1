/*
 * Describes a labelled group that lists the keys of commands and settings in the order they were
 * added. Duplicate keys are kept. The getters return copies, so changes can be made only through
 * the add methods.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import java.util.ArrayList;
import java.util.List;

public class SettingSection {

    private final String mId;

    private final String mLabel;

    private final List<String> mCommandKeys = new ArrayList<String>();

    private final List<String> mSettingKeys = new ArrayList<String>();

    public SettingSection(String id, String label) {
        mId = id;
        mLabel = label;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public List<String> getCommandKeys() {
        // A copy, so changes made by the caller do not reach this section.
        return new ArrayList<String>(mCommandKeys);
    }

    public List<String> getSettingKeys() {
        return new ArrayList<String>(mSettingKeys);
    }

    public void addCommandKey(String key) {
        mCommandKeys.add(key);
    }

    public void addSettingKey(String key) {
        mSettingKeys.add(key);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id and the label are hashed; the key lists are ignored, matching equals.
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mLabel != null) ? mLabel.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingSection other = (SettingSection) obj;
        // Null-safe comparison: a null id equals only another null id, and the label below is
        // compared the same way. Two sections with the same id and label are equal even when their
        // key lists differ.
        if (mId == null) {
            if (other.mId != null)
                return false;
        }
        else if (!mId.equals(other.mId))
            return false;
        if (mLabel == null) {
            if (other.mLabel != null)
                return false;
        }
        else if (!mLabel.equals(other.mLabel))
            return false;
        return true;
    }

}
