/*
 * Shared parsing for JSON status messages received over HTTP. A subclass calls
 * updateCameraOnState, updateCameraStatus and updateCameraSettings with one change set, and
 * supplies parseCameraStatusUpdate for the status object. The three atomic holders live here so a
 * subclass can pass them to each status helper and keep their values across messages.
 * JsonStatusValueParser lets the helper read a JSON status object through the same interface the
 * BLE parser provides.
 */
package com.torterex.wsdk.domain.camera.status;

import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpJsonStatusUpdateListener {
    private static final String TAG = HttpJsonStatusUpdateListener.class.getSimpleName();

    private static final String KEY_SHUTDOWN = "shutdown_pending";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_STATE = "state";

    /**
     * Start values before any message sets them: mode group -1, the all-zero time string, and
     * stream support 0.
     */
    final AtomicInteger mModeGroup = new AtomicInteger(-1);
    final AtomicReference<String> mCameraTime = new AtomicReference<>("%00%00%00%00%00%00");
    final AtomicInteger mSequentialStreamSupported = new AtomicInteger(0);

    void updateCameraOnState(GoProCamera camera,
                             EnumSet<CameraFields> changedFields,
                             JSONObject status) throws JSONException {
        final JSONObject state = status.optJSONObject(KEY_STATE);
        // A missing state object, or a shutdown flag that is false or absent, leaves camera power
        // and the change set untouched.
        if (state != null) {
            // A pending shutdown means the camera is powering off.
            if (state.optBoolean(KEY_SHUTDOWN)) {
                camera.setCameraOn(false);
                changedFields.add(CameraFields.CameraPower);
            }
        }
    }

    void updateCameraStatus(StandardStatusCommand.StatusUpdateHelper helper,
                                   EnumSet<CameraFields> changedFields,
                                   JSONObject status) {
        // The scratch map is created on each call and passed to the subclass parser along with the
        // status object.
        final ArrayMap<String, Number> tempMap = new ArrayMap<>();

        final JSONObject jstatus = status.optJSONObject(KEY_STATUS);
        if (jstatus == null) {
            Log.v(TAG, "Status not found");
        } else {
            parseCameraStatusUpdate(helper, changedFields, tempMap, jstatus);
        }
    }

    void updateCameraSettings(GoProCamera camera,
                                     EnumSet<CameraFields> changedFields,
                                     JSONObject status) throws Exception {
        final ArrayMap<String, Number> tempMap = new ArrayMap<>();

        JSONObject jsettings = status.optJSONObject(KEY_SETTINGS);
        if (jsettings == null) {
            Log.v(TAG, "Settings not found");
        } else {
            JSONArray settingsKeys = jsettings.names();
            // names() gives null for an empty object, so the length is 0 and the loop is skipped;
            // otherwise each setting becomes an integer, with 0 for a value that is not numeric,
            // so "2": 9 becomes the entry "2" → 9.
            int length = settingsKeys == null ? 0 : settingsKeys.length();
            for (int i = 0; i < length; i++) {
                final String settingKey = settingsKeys.getString(i);
                tempMap.put(settingKey, jsettings.optInt(settingKey, 0));
            }
        }

        // updateSettings is called even when there is no settings object, in which case it gets an
        // empty map.
        if (camera.updateSettings(tempMap, changedFields)) {
            changedFields.add(CameraFields.General);
            changedFields.add(CameraFields.GeneralExtended);
        }
    }

    protected abstract void parseCameraStatusUpdate(StandardStatusCommand.StatusUpdateHelper helper,
                                                    EnumSet<CameraFields> changedFields,
                                                    ArrayMap<String, Number> tempMap,
                                                    JSONObject status);

    static class JsonStatusValueParser implements StandardStatusCommand.IStatusValueParser {
        private final JSONObject mStatus;
        /**
         * -1 means before the first key, so parse must be called before any getter.
         */
        private int mCurrentIndex;

        JsonStatusValueParser(JSONObject status) {
            mStatus = status;
            mCurrentIndex = -1;
        }

        @Override
        public int getInt(int defaultValue) {
            return mStatus.optInt(getStatusId(), defaultValue);
        }

        @Override
        public String getString(String defaultValue) {
            return mStatus.optString(getStatusId(), defaultValue);
        }

        @Override
        public long getLong(long defaultValue) {
            return mStatus.optLong(getStatusId(), defaultValue);
        }

        @Override
        public boolean parse() {
            ++mCurrentIndex;
            // Key order comes from names(), which getStatusId also calls to map the current index
            // back to a key.
            final JSONArray names = mStatus.names();
            return  (names != null && mCurrentIndex < names.length());
        }

        @Override
        public String getStatusId() {
            try {
                // An index past the last key makes getString throw JSONException, and the empty
                // string is returned instead.
                return mStatus.names().getString(mCurrentIndex);
            } catch (JSONException e) {
                android.util.Log.e(TAG, "getStatusId(): error", e);
                return "";
            }
        }
    }
}
