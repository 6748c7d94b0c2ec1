package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status reported in the JSON body of a camera command reply ({"status": n}); a non-zero status
 * is an error and this object is thrown for it.
 */
public class StatusResponseException extends Exception {

    private int mStatus;

    /**
     * Reads "status" from the body; an empty or non-JSON body leaves status 0.
     */
    public StatusResponseException fill(String body) {
        mStatus = 0;
        if (body != null && body.trim().length() > 0) {
            try {
                mStatus = new JSONObject(body).optInt("status", 0);
            } catch (JSONException e) {
                mStatus = 0;
            }
        }
        return this;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String getMessage() {
        return "camera status " + mStatus;
    }
}
