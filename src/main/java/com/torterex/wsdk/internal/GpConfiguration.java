package com.torterex.wsdk.internal;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.media.container.ltp.LtpParser;

/**
 * <p>
 * The configuration for native gpdp layer, e.g.: preview streaming.
 *
 * <p>
 *      Values start from hard coded defaults; the package-private setters override them.
 */
public final class GpConfiguration {

    /*
     ******************* Default values ********************
     */
    static final int LTP_PAYLOAD_SIZE = 1316;
    static final int DEFAULT_LTP_DATAGRAM_SIZE = LTP_PAYLOAD_SIZE + LtpParser.HEADER_SIZE; // (1316 + 12=1328)
    static final int DEFAULT_PREVIEW_STREAM_BITRATE = 700000; // unit bps
    /**
     * A value <= 0 disables wifi status polling (see getWifiStatusUpdaterPollingInterval), so by
     * default there is no polling.
     */
    static final int DEFAULT_WIFI_STATUS_POLLING_INTERVAL_CAMERA = -1;

    private static final String TAG = GpConfiguration.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so the constructor's log lines run once, on first use
     * of any static member.
     */
    private static final GpConfiguration mInstance = new GpConfiguration();

    /*
     ******************* Member fields ******************
     */
    private int mMaxLtpDatagramSize = DEFAULT_LTP_DATAGRAM_SIZE;
    private boolean mPreviewStreamMultipleVclSlicesEnabled = true;
    private boolean mIsCameraVideoStreamingDisabled = false;
    private int mPreviewStreamVideoBitrate = DEFAULT_PREVIEW_STREAM_BITRATE;
    private int mWifiStatusUpdatePollingIntervalMs = DEFAULT_WIFI_STATUS_POLLING_INTERVAL_CAMERA;
    /**
     * Field initializers run before the constructor body, so the values logged in the constructor
     * are already final. Both init methods always return false here.
     */
    private final boolean mAlwaysUseHttpAsyncStatusUpdater = initAlwaysUseHttpAsyncStatusUpdater();
    private final boolean mIsMockGpdpThirdPartyApp = initIsMockGpdpThirdPartyApp();

    //region Initializers
    private GpConfiguration() {
        Log.d(TAG, "mAlwaysUseHttpAsyncStatusUpdater: " + mAlwaysUseHttpAsyncStatusUpdater);
        Log.d(TAG, "mIsMockGpdpThirdPartyApp: " + mIsMockGpdpThirdPartyApp);
    }

    private boolean initAlwaysUseHttpAsyncStatusUpdater() {
        return false;
    }

    private boolean initIsMockGpdpThirdPartyApp() {
        return false;
    }
    //endregion Initializers


    /*
     ******************* Public APIs *******************
     */
    public static GpConfiguration getInstance() {
        return mInstance;
    }

    /**
     * <p>
     * Get the maximum LTP datagram size that is permitted to send over Wifi to/from camera. It can be
     * PDU (protocol data unit) size plus 12 bytes (LTP header).
     *
     * @return Maximum LTP datagram size in unit byte, excluding the UDP/IP layer element headers.
     */
    public int getMaxLtpDatagramSize() {
        return mMaxLtpDatagramSize;
    }

    /**
     * Stored as given with no range check. Callers in this package must pass a size that fits
     * their transport.
     */
    void setMaxLtpDatagramSize(final int maxLtpDatagramSize) {
        mMaxLtpDatagramSize = maxLtpDatagramSize;
    }

    /**
     * @return Whether multiple VCL NAL slice units are enabled, a value to be used by gpdp to operate on the video
     * stream over RTP.
     */
    public boolean isPreviewStreamMultipleVclSlicesEnabled() {
        return mPreviewStreamMultipleVclSlicesEnabled;
    }

    void setPreviewStreamMultipleVclSlicesEnabled(boolean streamMultipleVclSlicesEnabled) {
        mPreviewStreamMultipleVclSlicesEnabled = streamMultipleVclSlicesEnabled;
    }

    /**
     * @return Video preview streaming status. True: disabled; false: enabled
     */
    public boolean isCameraVideoStreamingDisabled() {
        return mIsCameraVideoStreamingDisabled;
    }

    void setCameraPreviewStreamingDisabled(boolean cameraVideoStreamingDisabled) {
        mIsCameraVideoStreamingDisabled = cameraVideoStreamingDisabled;
    }

    /**
     * @return Video preview streaming encoder bitrate in unit bps
     */
    public int getPreviewStreamVideoBitrate() {
        return mPreviewStreamVideoBitrate;
    }

    void setPreviewStreamVideoBitrate(int previewStreamVideoBitrate) {
        this.mPreviewStreamVideoBitrate = previewStreamVideoBitrate;
    }

    /**
     * @return The cycle interval of polling camera for wifi status. Value <=0 means the polling mechanism will be
     * disabled.
     */
    public int getWifiStatusUpdaterPollingInterval() {
        return mWifiStatusUpdatePollingIntervalMs;
    }

    /**
     * Any value <= 0, including this class's default of -1, turns polling off.
     */
    void setWifiStatusUpdaterPollingInterval(int wifiStatusUpdaterPollingInterval) {
        this.mWifiStatusUpdatePollingIntervalMs = wifiStatusUpdaterPollingInterval;
    }

    /**
     * @return test value represents a third party application.
     */
    private boolean isMockGpdpThirdPartyApp() {
        return mIsMockGpdpThirdPartyApp;
    }

    /**
     * @return Is HTTP polling used instead of default UDP push of camera wifi status.
     */
    public boolean alwaysUseHttpAsyncStatusUpdater() {
        return mAlwaysUseHttpAsyncStatusUpdater;
    }

    /**
     * @return Is a given context a third party application.
     */
    public boolean isAppThirdParty(@Nullable Context context) {
        // The mock flag takes precedence, so every context, including null, counts as third party
        // when it is set.
        if (isMockGpdpThirdPartyApp()) {
            return true;
        } else if (context != null) {
            String packageName = context.getPackageName();
            boolean isThirdParty;
            // An empty or missing package name counts as first party. The prefix includes the
            // trailing dot, so a name like "com.goprox.app" is still third party.
            isThirdParty = !TextUtils.isEmpty(packageName)
                && !packageName.startsWith("com.torterex.");
            Log.d(TAG, "isAppThirdParty: app package name=" + packageName + ", isThirdParty=" + isThirdParty);
            return isThirdParty;
        } else {
            // A null context is treated as first party.
            return false;
        }
    }

} // class
