/*
 * Describes a selectable option: its display text, integer value, optional operation string, a
 * widget type that defaults to Select, and a precedence. equals and hashCode use only the
 * operation and the value. As a result, options that differ only in display name, type or
 * precedence count as equal in collections.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.contract.IPickerOption;

public class SettingOption implements IPickerOption {

    private String mDisplayName;

    private int mValue;

    private WidgetType mType;

    private int mPrecedence;

    private String mOperation;

    public SettingOption() {
        // Value -1 is the same number GoProSetting.getSelectedValue returns when nothing is
        // selected.
        this("", -1);
    }

    public SettingOption(String displayName, int value) {
        this(displayName, value, null);
    }

    public SettingOption(String displayName, int value, String operation) {
        mDisplayName = displayName;
        mValue = value;
        mOperation = operation;
        mType = WidgetType.Select;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public WidgetType getType() {
        return mType;
    }

    public void setType(WidgetType type) {
        mType = type;
    }

    public int getPrecedence() {
        return mPrecedence;
    }

    public void setPrecedence(int precedence) {
        mPrecedence = precedence;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    @Override
    public String toString() {
        return mDisplayName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For a null operation and value 3, the hash is 31*(31*1+0)+3 = 964.
        result = prime * result + ((mOperation == null) ? 0 : mOperation.hashCode());
        result = prime * result + mValue;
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
        SettingOption other = (SettingOption) obj;
        // A null operation equals only another null operation.
        if (mOperation == null) {
            if (other.mOperation != null)
                return false;
        }
        else if (!mOperation.equals(other.mOperation))
            return false;
        // The display name, type and precedence are left out here, which keeps equals consistent
        // with hashCode.
        if (mValue != other.mValue)
            return false;
        return true;
    }

}
