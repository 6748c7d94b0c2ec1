/*
 * Turns the "filters" array of a legacy JSON settings file into SettingBlackList objects. Each
 * usable filter gives one black list. Its conditions are every setting and value pair in the
 * activated_by entries, and its affected pairs come from the blacklist entry.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.support.annotation.Nullable;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the black lists of a legacy settings file: its "filters" array, each entry
 * {"activated_by": [{"setting": url, "values": [..]}], "blacklist": {"setting": url, "values": [..]}},
 * where settings are named by their legacy URL as in "master_settings".
 */
public class LegacyBlackListParser {
    private static final String TAG = "LegacyBlackListParser";

    /**
     * @return the black lists; empty when the file has none or cannot be read
     */
    public ArrayList<SettingBlackList> parseBlackList(@Nullable InputStream jsonSettingsData) {
        ArrayList<SettingBlackList> blackLists = new ArrayList<>();
        // A null stream, or a readString result of null, gives an empty list.
        String data = jsonSettingsData == null ? null : GPStreamUtil.readString(jsonSettingsData);
        if (data == null) {
            return blackLists;
        }
        try {
            JSONArray filters = new JSONObject(data).optJSONArray("filters");
            // If the filters array is missing, the loop runs zero times and the list stays empty.
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                JSONObject affected = filter.optJSONObject("blacklist");
                JSONArray criteria = filter.optJSONArray("activated_by");
                // Filters without a blacklist object, or with an empty or missing activated_by
                // array, are skipped rather than treated as errors.
                if (affected == null || criteria == null || criteria.length() == 0) {
                    continue;
                }
                SettingBlackList blackList = new SettingBlackList();
                for (int c = 0; c < criteria.length(); c++) {
                    JSONObject criterion = criteria.getJSONObject(c);
                    JSONArray values = criterion.getJSONArray("values");
                    for (int v = 0; v < values.length(); v++) {
                        // Each value adds one condition. For example, {"setting": u, "values": [1,
                        // 2]} adds (u, 1) and (u, 2).
                        blackList.addSettingCondition(criterion.getString("setting"), values.getInt(v));
                    }
                }
                JSONArray values = affected.getJSONArray("values");
                for (int v = 0; v < values.length(); v++) {
                    blackList.addAffected(affected.getString("setting"), values.getInt(v));
                }
                blackLists.add(blackList);
            }
        } catch (JSONException e) {
            Log.w(TAG, "parseBlackList: malformed filters, " + e.getMessage());
        }
        return blackLists;
    }
}
