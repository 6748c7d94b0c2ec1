/*
 * Sends and reads an app-local broadcast that carries the camera's power state.
 * sendPowerStateChange posts an intent with the power action and a boolean extra through
 * LocalBroadcastManager, and isPowerOn reads that extra back.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

public class GoProInternalActions {
    public static final String ACTION_CAMERA_POWER_STATE_CHANGED = "gopro.intent.internal.action.POWER_STATE_CHANGED";

    public static final String EXTRA_IS_POWER_ON = "is_power_on";

    public static void sendPowerStateChange(Context context, boolean isPowerOn) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(GoProInternalActions.ACTION_CAMERA_POWER_STATE_CHANGED);
        intent.putExtra(GoProInternalActions.EXTRA_IS_POWER_ON, isPowerOn);
        broadcastManager.sendBroadcast(intent);
    }

    public static boolean isPowerOn(@NonNull Intent intent) {
        // An intent without the extra reads as power off.
        return intent.getBooleanExtra(GoProInternalActions.EXTRA_IS_POWER_ON, false);
    }
}
