/*
 * Maps a video metadata JSON object with short keys onto fields, using Gson through newInstance.
 * The getters convert the raw values. Integer flags become booleans, and any positive value counts
 * as true. The creation time in seconds becomes a Date. The frame-rate numerator and denominator
 * become a double. The scan-method and audio-option codes go through the enums' toEnum methods.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GpVideoMetaDataV2
{
    @SerializedName("s")
    @Expose
    private long mFileSizeBytes;

    @SerializedName("cre")
    @Expose
    private long mCreateSecondsFromEpoch;

    @SerializedName("eis")
    @Expose
    private int mIsEisEnabled;

    @SerializedName("hc")
    @Expose
    private int mHighlightCount;

    @SerializedName("tr")
    @Expose
    private int mIsTranscoded;

    @SerializedName("gumi")
    @Expose
    private String mGumi;

    @SerializedName("w")
    @Expose
    private int mWidth;

    @SerializedName("h")
    @Expose
    private int mHeight;

    @SerializedName("pta")
    @Expose
    private int mIsProtuneAudioEnabled;

    @SerializedName("mp")
    @Expose
    private int isMetaDataAvailable;

    @SerializedName("ls")
    @Expose
    private int mLowResFileSizeBytes;

    @SerializedName("cl")
    @Expose
    private int isClip;

    @SerializedName("subsample")
    @Expose
    private int mIsSubsampled;

    /**
     * Gson builds the object through the implicit no-argument constructor, so this list stays
     * empty when the "hi" key is absent.
     */
    @SerializedName("hi")
    @Expose
    private List<Integer> mHighLightTimes = new ArrayList<>();

    @SerializedName("dur")
    @Expose
    private int mDurationSeconds;

    @SerializedName("fps")
    @Expose
    private int mFpsNumerator;

    @SerializedName("fps_denom")
    @Expose
    private int mFpsDenominator;

    @SerializedName("prog")
    @Expose
    private int mVideoScanningMethod;

    @SerializedName("ao")
    @Expose
    private String mAudioOption;

    @SerializedName("us")
    @Expose
    private int mUploadStatus;

    /**
     * No charset is given, so the reader decodes with the platform default. The stream is not
     * closed here, so the caller still owns it. Gson returns null when the stream reaches its end
     * before any JSON.
     */
    public static GpVideoMetaDataV2 newInstance(InputStream in)
    {
        Gson gson = new Gson();
        Reader reader = new InputStreamReader(in);

        return gson.fromJson(reader, GpVideoMetaDataV2.class);
    }

    public Date getCreatedAt()
    {
        // Converts seconds to milliseconds. For example, 1,500,000,000 becomes 1,500,000,000,000
        // ms. If "cre" is absent the value is 0, which gives the epoch itself.
        return new Date(TimeUnit.SECONDS.toMillis(mCreateSecondsFromEpoch));
    }

    public long getFileSizeBytes()
    {
        return mFileSizeBytes;
    }

    public int getHighlightCount()
    {
        return mHighlightCount;
    }

    public boolean isEisEnabled()
    {
        // Any positive value is true. 0, a missing key and negative values are false, and the
        // other flag getters below follow the same rule.
        return mIsEisEnabled > 0;
    }

    public boolean isTranscoded()
    {
        return mIsTranscoded > 0;
    }

    public String getGumi()
    {
        return mGumi;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public boolean isProtuneAudioEnabled()
    {
        return mIsProtuneAudioEnabled > 0;
    }

    public boolean isMetaDataAvailable()
    {
        return isMetaDataAvailable > 0;
    }

    public int getLowResFileSizeBytes()
    {
        return mLowResFileSizeBytes;
    }

    public boolean isClip()
    {
        return isClip > 0;
    }

    public boolean isSubsampled()
    {
        return mIsSubsampled > 0;
    }

    public List<Integer> getHighLightTimes()
    {
        return mHighLightTimes;
    }

    public int getDurationSeconds()
    {
        return mDurationSeconds;
    }

    public double getFps()
    {
        // A denominator of 0, including a missing "fps_denom" key, returns the numerator
        // unchanged, so 30 gives 30.0. Otherwise the two are divided, so 30000 over 1001 gives
        // about 29.97.
        if (mFpsDenominator == 0)
        {
            return mFpsNumerator;
        }
        else
        {
            return (double) mFpsNumerator / mFpsDenominator;
        }
    }

    public GpVideoScanningMethodEnum getVideoScanningMethod()
    {
        return GpVideoScanningMethodEnum.toEnum(mVideoScanningMethod);
    }

    public GpAudioOptionEnum getAudioOption()
    {
        return GpAudioOptionEnum.toEnum(mAudioOption);
    }
}
