/*
 * Models one camera setting: a list of integer-valued options, the option currently selected, and
 * option values hidden by black lists that are stored by id. Changes to the selection, the options
 * or the visibility are pushed to the inherited observers together with the setting key.
 * getOptions filters the full option list through the union of all black lists. checkVisibility
 * uses that filtered list, so a setting whose options are all blacklisted hides itself unless it
 * is a Webview. A Readonly setting with no options reports free text, set through the String
 * overload of setSelectedValue, instead of an option.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

import java.util.ArrayList;

public class GoProSetting extends GpCommandBase {

    /**
     * Set only from options found in mOptions; while it is null, getSelectedValue returns -1 and
     * getSelectedName returns "".
     */
    protected SettingOption mSelected;

    private final String mKey;

    /**
     * Free text used by getSelectedName only when the setting is Readonly and has no options.
     */
    protected String mSelectedString;

    /**
     * Values to hide, keyed by the id of the black list that supplied them, so each source can be
     * replaced or removed on its own.
     */
    private SparseArray<ArrayList<Integer>> mBlackList = new SparseArray<ArrayList<Integer>>();

    /**
     * Holds every added option, blacklisted ones included; findOption and setSelectedValue(int)
     * search this full list, so the selection may be a hidden option.
     */
    protected ArrayList<SettingOption> mOptions = new ArrayList<SettingOption>();

    protected String mOperation;

    public GoProSetting(String key, String displayName, String text, int precedence) {
        super(displayName);
        mOperation = text;
        mKey = key;
        mPrecedence = precedence;
    }

    public void notifySelectedChanged() {
        for (ISettingObserver observer : mObservers)
            observer.onSelectedValueChanged(mKey, mSelected);
    }

    @Override
    public void notifyVisibilityChanged() {
        for (ISettingObserver observer : mObservers)
            observer.onEnabledChanged(mKey, mVisible);
    }

    public void notifyOptionsChanged() {
        // Built once so that every observer receives the same filtered list.
        ArrayList<SettingOption> options = getOptions();
        for (ISettingObserver observer : mObservers)
            observer.onSettingOptionsChanged(mKey, options);
    }

    public String getKey() {
        return mKey;
    }

    public SettingOption getSelectedOption() {
        return mSelected;
    }

    public String getSelectedName() {
        if (mType == WidgetType.Readonly && mOptions.size() == 0)
            return mSelectedString == null ? "" : mSelectedString;

        return mSelected == null ? "" : mSelected.getDisplayName();
    }

    public int getSelectedValue() {
        return mSelected == null ? -1 : mSelected.getValue();
    }

    public void setSelectedValue(String value) {
        // TextUtils.equals treats two nulls as equal, so observers are notified only on a real
        // change.
        if (TextUtils.equals(mSelectedString, value))
            return;

        mSelectedString = value;
        notifySelectedChanged();
    }

    public void setSelectedValue(int value) {
        // With options 0, 1 and 2 and 1 selected, a value of 2 selects that option and notifies. A
        // value of 5 changes nothing. With no options at all, observers are still notified with
        // the unchanged selection.
        if (mSelected == null || mSelected.getValue() != value) {
            SettingOption temp = null;
            for (SettingOption option : mOptions)
                if (option.getValue() == value) {
                    temp = option;
                    break;
                }
            if (temp != null)
                setSelected(temp);
            else if (mOptions.isEmpty())
                notifySelectedChanged();
        }
    }

    private void setSelected(SettingOption option) {
        if (option == mSelected)
            return;

        mSelected = option;
        notifySelectedChanged();
    }

    public ArrayList<SettingOption> getOptions() {

        ArrayList<SettingOption> options = new ArrayList<SettingOption>();
        // The union may contain duplicates, which does not affect contains.
        ArrayList<Integer> blackList = this.getOptionBlackList();
        for (SettingOption option : mOptions) {
            if (blackList.contains(option.getValue()))
                continue;

            options.add(option);
        }

        return options;
    }

    public SettingOption findOption(int value) {
        for (SettingOption option : mOptions)
            if (option.getValue() == value)
                return option;

        return null;
    }

    public void addOption(SettingOption option) {
        mOptions.add(option);
    }

    // *** Business methods

    public ArrayList<Integer> getOptionBlackList() {
        // Concatenates the stored lists in order, so {1,2} and {2,3} give [1,2,2,3]; the result is
        // empty when no black list is stored.
        ArrayList<Integer> blackList = new ArrayList<Integer>();
        for (int i = 0; i < mBlackList.size(); i++)
            blackList.addAll(mBlackList.valueAt(i));

        return blackList;
    }

    /**
     * Called from SettingBlackList.syncBlackLists when its conditions stop holding.
     */
    void removeFromBlackList(int blackListId) {
        mBlackList.remove(blackListId);
    }

    void setOptionBlackList(int blackListId, ArrayList<Integer> blackList) {
        // An existing id is overwritten, so re-syncing the same black list replaces its values
        // instead of adding to them.
        mBlackList.put(blackListId, blackList);
    }

    // *** Visibility

    public void checkVisibility() {
        // A Webview is always visible; any other type is visible only while at least one option
        // survives the black lists.
        setVisibility(mType == WidgetType.Webview || getOptions().size() > 0);
    }

    @Override
    public String toString() {
        return mDisplayName;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }
}
