/*
 * Value describing one stream: built through Builder, duplicated with copy(), and compared field
 * by field, so two configurations built from the same values are equal and hash alike. The
 * videoPids array is cloned on construction, so later changes to the array given to setVideoPids
 * do not reach a built configuration; the public field still exposes that clone.
 */
package com.torterex.wsdk.streaming;

import android.text.TextUtils;

import com.torterex.wsdk.internal.GpConfiguration;

import java.util.Arrays;

/**
 * What a playback streamer streams: camera, transport, server address, buffering and video PIDs.
 * Equal configurations stream the same thing.
 */
public class StreamConfiguration {

    public final String cameraGuid;
    public final boolean useLtp;
    public final String serverIp;
    public final int maxLtpDatagramSize;
    public final long bufferingThresholdUs;
    public final int[] videoPids;

    private StreamConfiguration(Builder builder) {
        cameraGuid = builder.mCameraGuid;
        useLtp = builder.mUseLtp;
        serverIp = builder.mServerIp;
        maxLtpDatagramSize = builder.mMaxLtpDatagramSize;
        bufferingThresholdUs = builder.mBufferingThresholdUs;
        // The builder holds the caller's array by reference until build; a null array passed to
        // setVideoPids makes build throw a NullPointerException here.
        videoPids = builder.mVideoPids.clone();
    }

    public StreamConfiguration copy() {
        // Goes through the builder, so the copy gets its own PID clone and keeps this datagram
        // size even if the configured default has changed since.
        return new Builder()
                .setCameraGuid(cameraGuid)
                .setUseLtp(useLtp)
                .setServerIp(serverIp)
                .setMaxLtpDatagramSize(maxLtpDatagramSize)
                .setBufferingThresholdUs(bufferingThresholdUs)
                .setVideoPids(videoPids)
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamConfiguration)) {
            return false;
        }
        StreamConfiguration other = (StreamConfiguration) o;
        // Strings go through TextUtils.equals, so null matches null; PIDs are compared element by
        // element, so {68, 69} equals another {68, 69} but not {69, 68}.
        return useLtp == other.useLtp
                && maxLtpDatagramSize == other.maxLtpDatagramSize
                && bufferingThresholdUs == other.bufferingThresholdUs
                && TextUtils.equals(cameraGuid, other.cameraGuid)
                && TextUtils.equals(serverIp, other.serverIp)
                && Arrays.equals(videoPids, other.videoPids);
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares, with the PID array hashed by content and mixed in by
        // a factor of 31, so equal configurations hash alike.
        return Arrays.hashCode(new Object[]{cameraGuid, useLtp, serverIp, maxLtpDatagramSize, bufferingThresholdUs})
                * 31 + Arrays.hashCode(videoPids);
    }

    public static class Builder {
        private String mCameraGuid;
        private boolean mUseLtp;
        private String mServerIp;
        /**
         * Read from GpConfiguration when the builder is created, not when build runs.
         */
        private int mMaxLtpDatagramSize = GpConfiguration.getInstance().getMaxLtpDatagramSize();
        private long mBufferingThresholdUs;
        private int[] mVideoPids = {};

        public Builder setCameraGuid(String cameraGuid) {
            mCameraGuid = cameraGuid;
            return this;
        }

        public Builder setUseLtp(boolean useLtp) {
            mUseLtp = useLtp;
            return this;
        }

        public Builder setServerIp(String serverIp) {
            mServerIp = serverIp;
            return this;
        }

        public Builder setMaxLtpDatagramSize(int maxLtpDatagramSize) {
            mMaxLtpDatagramSize = maxLtpDatagramSize;
            return this;
        }

        public Builder setBufferingThresholdUs(long bufferingThresholdUs) {
            mBufferingThresholdUs = bufferingThresholdUs;
            return this;
        }

        public Builder setVideoPids(int... videoPids) {
            mVideoPids = videoPids;
            return this;
        }

        public StreamConfiguration build() {
            return new StreamConfiguration(this);
        }
    }
}
