/*
 * Defines a rule that hides chosen option values of settings while all of its conditions hold.
 * Each setting or status condition maps a key to a set of accepted values. A key is met when its
 * current value is in that set, and every key must be met. syncBlackLists applies the rule to one
 * setting: it stores the affected values under this rule's id while the conditions hold and
 * removes them otherwise, so calling it after each value change keeps the setting's black list
 * current.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SettingBlackList {

    private static final String TAG = SettingBlackList.class.getSimpleName();

    private int mId;

    /**
     * Maps a setting key to the values it may take for the rule to apply.
     */
    private ArrayMap<String, HashSet<Integer>> mSettingConditions = new ArrayMap<String, HashSet<Integer>>();

    private ArrayMap<String, HashSet<Integer>> mStatusConditions = new ArrayMap<String, HashSet<Integer>>();

    /**
     * Maps an affected setting key to the option values hidden while the rule applies.
     */
    private ArrayMap<String, ArrayList<Integer>> mAffected = new ArrayMap<String, ArrayList<Integer>>();

    public SettingBlackList() {
        /*
         * Identifies this black list among the option black lists of a setting
         */
        mId = UUID.randomUUID().hashCode();
    }

    public void syncBlackLists(GoProSetting setting, Map<String, Number> settingValues, Map<String, Number> statusValues) {
        // A setting this rule does not affect is left untouched, so entries from other rules stay
        // in place.
        if (!isAffecting(setting.getKey()))
            return;

        if (isValidFor(settingValues, statusValues))
            setting.setOptionBlackList(getId(), getBlackListFor(setting.getKey()));
        else
            setting.removeFromBlackList(getId());
    }

    public boolean isAffecting(String key) {
        return mAffected.containsKey(key);
    }

    /**
     * With setting condition "a" -> {1,2}, a=2 passes, while a=3 or a missing "a" fails. With no
     * conditions at all the method returns true, so the rule always applies.
     */
    public boolean isValidFor(Map<String, Number> settingValues, Map<String, Number> statusValues) {
        Set<String> keys = mSettingConditions.keySet();
        for (String key : keys) {
            if (!settingValues.containsKey(key))
                return false;
            // intValue truncates non-integer numbers before the lookup, so 2.7 is checked as 2.
            if (!mSettingConditions.get(key).contains(settingValues.get(key).intValue()))
                return false;
        }

        keys = mStatusConditions.keySet();
        for (String key : keys) {
            if (!statusValues.containsKey(key))
                return false;
            if (!mStatusConditions.get(key).contains(statusValues.get(key).intValue()))
                return false;
        }

        return true;
    }

    public ArrayList<Integer> getBlackListFor(String key) {
        // Unaffected keys get a new empty list rather than null.
        return mAffected.containsKey(key) ? mAffected.get(key) : new ArrayList<Integer>();
    }

    public void addSettingCondition(String key, int value) {
        HashSet<Integer> list = mSettingConditions.get(key);
        if (list == null) {
            list = new HashSet<>();
            mSettingConditions.put(key, list);
        }
        list.add(value);
    }

    public void addStatusCondition(String key, int value) {
        HashSet<Integer> list = mStatusConditions.get(key);
        if (list == null) {
            list = new HashSet<>();
            mStatusConditions.put(key, list);
        }
        list.add(value);
    }

    public void addAffected(String key, ArrayList<Integer> values) {
        // Replaces any list already stored for the key, whereas the int overload appends to it.
        mAffected.put(key, values);
    }

    public void addAffected(String key, int value) {
        if (!mAffected.containsKey(key)) {
            mAffected.put(key, new ArrayList<Integer>());
        }
        mAffected.get(key).add(value);

    }

    public int getId() {
        return mId;
    }

    public Map<String, HashSet<Integer>> getSettingConditions() {
        return mSettingConditions;
    }

    public Map<String, HashSet<Integer>> getStatusConditions() {
        return mStatusConditions;
    }

    public Map<String, ArrayList<Integer>> getAffected() {
        return mAffected;
    }

}
