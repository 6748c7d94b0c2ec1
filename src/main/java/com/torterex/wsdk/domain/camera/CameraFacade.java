package com.torterex.wsdk.domain.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModel;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Provides simplifications and projections on raw GoProCamera values in order to provide ease of use in streaming and handling of camera values.
 */
public class CameraFacade
{
    /** logger tag. */
    public static final String TAG = "CameraFacade";

    /** SD card missing. */
    private static final long SD_MISSING = 65535L;
    /** Countdown | photo count format. */
    private static final String FORMAT_SELF_TIMER_DYNAMIC = "%02d | %02d";
    /** Night lapse duration | photo count format. */
    private static final String FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE = "%s | %02d";
    /** Time lapse interval | photo count format. */
    private static final String FORMAT_SELF_TIMER_STATIC = "%s | %02d";

    /** Hrs remaining format. */
    private static final String FORMAT_VIDEO_REMAINING = "%dH %02d";
    /** Hrs:Min remaining format. */
    private static final String FORMAT_VIDEO_REMAINING_DETAIL = "%02d:%02d";
    /** Battery level format. */
    static final String FORMAT_CAM_BATTERY = "%d%%";
    /** Charging battery level format. */
    static final String FORMAT_CAM_BATTERY_CHARGING = "Charging (%d%%)";

    /** camera instance. */
    private GoProCamera mCamera;
    /** application context. */
    private Context mContext;
    /** String for full status. */
    private final String mFull;
    /** String for card error. */
    private final String mSdError;
    /** String for no card. */
    private final String mNoCard;
    /** For camera battery level. */
    private CameraBatteryHelper mCameraBatteryHelper;

    /**
     * Constructor.
     * 
     * @param c application context used for localization.
     * @param camera instance of the GoPro camera.
     */
    public CameraFacade(final Context c, final GoProCamera camera)
    {
        mCamera = camera;
        mContext = c;
        // These strings are resolved once here and stay fixed for the life of this instance.
        mFull = mContext.getString(R.string.sd_card_full);
        mSdError = mContext.getString(R.string.sd_card_error);
        mNoCard = mContext.getString(R.string.no_sd_card);
        mCameraBatteryHelper = new CameraBatteryHelper(camera);
    }

    /**
     * @return the version of the BacPac in a dual hero configuration.
     */
    public GpVersion getDualHeroBacPacVersion()
    {
        return mCamera.getDualHeroBacPacVersion();
    }

    /**
     * @return Whether the shutter is on or off.
     */
    public boolean isShutterOn()
    {
        return mCamera.isShutterOn();
    }

    /**
     * @return Camera name.
     * @deprecated replaced by {@link #getBacPacSSID()}
     */
    @Deprecated
    public String getCameraName()
    {
        return mCamera.getName();
    }

    /**
     * @return the SSID of the BacPac.
     */
    public String getBacPacSSID()
    {
        return mCamera.getBacPacSSID();
    }

    /**
     * @return the CameraModes Mode of the Camera.
     */
    public CameraModes getMode()
    {
        return mCamera.getMode();
    }

    /**
     * @return true if wifi signal is low. false otherwise.
     */
    public boolean isWifiSignalLow()
    {
        // A wifi level of 1 or below counts as low.
        return mCamera.getWifiLevel() <= 1;
    }

    /**
     * Judge whether battery is low.
     * 
     * @return true if battery is low otherwise, false.
     */
    public boolean isBatteryLow()
    {
        // This reads the camera's own battery level, not CameraBatteryHelper. A level of 0 or
        // below counts as low.
        return isBatteryLow(getCameraBatteryLevel());
    }

    /**
     * Judge whether secondary battery is low.
     * 
     * @return true if battery is low otherwise, false.
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public boolean isSecondaryCameraBatteryLow()
    {
        return isBatteryLow(mCamera.getSecondaryCameraBatteryLevel());
    }

    /**
     * @return true if the camera is ready for preview.
     */
    public boolean isCameraReadyForPreview()
    {
        return mCamera.isCommandAvailable("GPCAMERA_PREVIEW_ENABLED") && mCamera.isCameraAttached()
                && mCamera.isCameraReady() && mCamera.isBOSSReady() && mCamera.isCameraOn();
    }

    /**
     * @return true if battery is low for OTA update otherwise false.
     */
    public boolean isCameraBatteryLowOta()
    {
        // Note: for OTA firmware update, it's a problem if the battery drops. Therefore we don't
        // allow OTA firmware update unless the battery has enough charge.
        final int BATTERY_ACCEPTABLE_PCT = 40;

        // A negative value means no percentage is available.
        int batteryLevel = mCamera.getCameraBatteryLevelFineGrained();
        // Example: 39% blocks the update and 40% allows it. Without a percentage, coarse level 1
        // or below blocks it.
        if (batteryLevel >= 0)
        {
            // with fine-grained battery level, use the acceptable percentage as minimum
            return batteryLevel < BATTERY_ACCEPTABLE_PCT;
        }
        else
        {
            // with constant battery level, yellow/orange state as minimum
            return getCameraBatteryLevel() <= 1;
        }
    }

    /**
     * @return If the shutter is available... prevents the shutters from getting out of sync
     */
    public boolean isShutterAvailable()
    {
        // The null check comes first, so a null camera short-circuits before any other call. A
        // busy camera blocks the shutter except in the listed timer and multi-capture modes.
        return (mCamera != null) && mCamera.isCommandAvailable("GPCAMERA_SHUTTER") && mCamera.isCameraAttached()
                && mCamera.isBOSSReady() && mCamera.isCameraOn() && !isSDFull() && !isSDMissing()
                && !(isCameraBusy() && !((mCamera.getMode() == CameraModes.SelfTimer)
                        || (mCamera.getMode() == CameraModes.TimeLapse) || (mCamera.getMode() == CameraModes.NightLapse)
                        || (mCamera.getMode() == CameraModes.VideoTimeLapse)
                        || (mCamera.getMode() == CameraModes.ContinuousShot)
                        || (mCamera.getMode() == CameraModes.VideoPlusPhoto)));
    }

    /**
     * @return true if Camera is busy for given mode otherwise false.
     */
    public boolean isCameraBusy()
    {
        CameraModes mode = mCamera.getMode();
        CameraModes.ModeGroup group = mCamera.getModeGroup(mode);

        // Busy only matters here in Photo or Multishot group modes. A busy camera in video modes
        // is not reported as busy.
        boolean isBurstMode = group == CameraModes.ModeGroup.Multishot || group == CameraModes.ModeGroup.Photo;

        return mCamera.isCameraBusy() && isBurstMode;
    }

    /**
     * @return the availability of camera controls based on the busy flag, shutter and power switch.
     */
    public boolean isControlsAvailable()
    {
        // Unlike isShutterAvailable, any busy state blocks the controls, whatever the mode.
        return mCamera.isCameraAttached() && mCamera.isBOSSReady() && mCamera.isCameraOn() && !mCamera.isShutterOn()
                && !mCamera.isCameraBusy() && !mCamera.is3dCamerasIncompatible();
    }

    /**
     * Determine if the app should allow access to the media download
     * 
     * @return True if the functionality should be available
     */
    public boolean isMediaAvailable()
    {
        return isControlsAvailable() && !isSDMissing() && mCamera.isCommandAvailable("GPCAMERA_MEDIA_LIST");
    }

    /**
     * @return true if HiLight is available otherwise false.
     */
    public boolean isHiLightAvailable()
    {
        return mCamera.isShutterOn() && mCamera.isCommandAvailable("GPCAMERA_TAG_MOMENT");
    }

    /**
     * @return true if HiLight is available during playback otherwise false.
     */
    public boolean isHiLightDuringPlaybackAvailable()
    {
        return !mCamera.isShutterOn()
                && mCamera.isCommandAvailable("GPCAMERA_HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT");
    }

    /**
     * Whether this data change was made solely for the battery and time changes
     * @param cameraChanges The camera field changes
     * @return True if the only changes are for the battery and time
     */
    public boolean isOnlyBatteryOrTimeChanged(EnumSet<CameraFields> cameraChanges)
    {
        // If there is battery or time change and there are no other changes, then...
        return cameraChanges.contains(CameraFields.BatteryLevelsAndTime) && (cameraChanges.size() == 1);
    }

    /**
     * @return the video white balance description. Searches by video white balance setting ID for a setting value
     *         description.
     */
    public String getVideoWhiteBalanceText()
    {
        return mCamera.getSettingSelectedText("11");
    }

    /**
     * @return The photo white balance description. Search by PHOTO_WBMODE setting ID for a text description of the
     *         selected value
     */
    public String getPhotoWhiteBalanceText()
    {
        return mCamera.getSettingSelectedText("22");
    }

    /**
     * @return The MultiShot white balance description. Search by MULTI_WBMODE setting ID for a text description of the
     *         selected value.
     */
    public String getMultiShotWhiteBalanceText()
    {
        return mCamera.getSettingSelectedText("35");
    }

    /**
     * @return the major camera version number.
     */
    public int getCameraMajorVersion()
    {
        // A missing version object reads as 0 rather than throwing.
        return mCamera.getCameraVersionObj() == null ? 0 : mCamera.getCameraVersionObj().getMajorVersion();
    }

    /**
     * @return the minor camera version number.
     */
    public int getCameraMinorVersion()
    {
        return mCamera.getCameraVersionObj() == null ? 0 : mCamera.getCameraVersionObj().getMinorVersion();
    }

    /**
     * @return the Camera FW version.
     */
    public String getCameraVersion()
    {
        return mCamera.getCameraVersion();
    }

    /**
     * @return WiFi FW version.
     */
    public String getBacPacVersion()
    {
        return mCamera.getWiFiFwVersion();
    }

    /**
     * @param abbreviateFOV flag to abbreviate the FOV to a single letter if true, otherwise false to show full string.
     * @return If abbreviateFOV is true, then the first letter of the current setting is returned (e.g.
     *         "W"), otherwise full name will be returned.
     */
    public String getFieldOfViewText(final boolean abbreviateFOV)
    {
        GoProSetting setting = mCamera.findSetting("4");
        // A missing setting gives an empty string.
        if (setting == null)
        {
            return "";
        }

        String fullText = setting.getSelectedName();
        // TextUtils.isEmpty also accepts null, so substring is never reached on null or empty
        // text.
        if (abbreviateFOV && !TextUtils.isEmpty(fullText))
        {
            return fullText.substring(0, 1); // First letter only
        }
        else
        {
            return fullText;
        }
    }

    /**
     * @return the burst rate e.g. "10/1" - a description of the setting value regarding Burst framerate.
     */
    public String getBurstRateText()
    {
        // Model 1 has no burst rate setting, so a fixed rate text is returned.
        if (mCamera.getModel() == CameraModel.HERO_2)
        {
            return "10/1";
        }
        return mCamera.getSettingSelectedText("29");
    }

    /**
     * @return the framerate setting readable value.
     */
    public String getFrameRateText()
    {
        return mCamera.getSettingSelectedText("3");
    }

    /**
     * @return the VideoPlusPhoto Rate description. Search by VIDEO_PLUS_PHOTO_RATE setting ID for a text description of
     *         the selected value.
     */
    public String getVideoPlusPhotoRateText()
    {
        return mCamera.getSettingSelectedText("7");
    }

    /**
     * @return the Video Timelapse Rate description. Search by FRAMES_PER_SECOND_VIDEO_TIME_LAPSE setting ID for a text
     *         description of the selected value.
     */
    public String getVideoTimelapseRateText()
    {
        return mCamera.getSettingSelectedText("5");
    }

    /**
     * @return looping setting as a readable value.
     */
    public String getVideoLoopingText()
    {
        return mCamera.getSettingSelectedText("6");
    }

    /**
     * @return The Photo Resolution description. Search by PHOTO_RESOLUTION setting ID for a text description of the
     *         selected value.
     */
    public String getPhotoResolutionText()
    {
        return mCamera.getSettingSelectedText("17");
    }

    /**
     * @return The ContinuousShot rate description. Search by CONTINUOUS_SHOT_RATE setting ID for a text description of
     *         the selected value.
     */
    public String getContinuousRateText()
    {
        return mCamera.getSettingSelectedText("18");
    }

    /**
     * @return The Photo shutter Exposure description. Search by PHOTO_EXPOSURE setting ID for a text description of the
     *         selected value.
     */
    public String getShutterExposureText()
    {
        return mCamera.getSettingSelectedText("19");
    }

    /**
     * @return video resolution setting as a readable value.
     */
    @SuppressLint("WrongConstant")
    public String getVideoResolutionText()
    {
        // Model 1 looks up video resolution under a different key.
        return (mCamera.getModel() == CameraModel.HERO_2) ?
                mCamera.getSettingSelectedText("camera/VR") :
                mCamera.getSettingSelectedText("2");
    }

    /**
     * Search by MULTI_RESOLUTION setting ID for a text description of the selected value.
     * <p/>
     * Some cameras may not have MULTI_RESOLUTION setting ID, in this case the photo resolution is used.
     *
     * @return The Multishot resolution description.
     */
    public String getMultiShotResolutionText()
    {
        // The multishot resolution setting is used when present. Otherwise this falls back to
        // photo resolution.
        return mCamera.findSetting("28") != null ?
                mCamera.getSettingSelectedText("28") :
                getPhotoResolutionText();
    }

    /**
     * @return The Multishot shutter Exposure description. Search by MULTI_EXPOSURE setting ID for a text description of
     *         the selected value.
     */
    public String getMultiShotShutterExposureText()
    {
        return mCamera.getSettingSelectedText("31");
    }

    /**
     * @return the TimeLapse duration
     */
    public String getTimeLapseSeconds()
    {
        int second = mCamera.getSettingSelectedValue("30");

        // A selected value of 0 is shown as "0.5". Other values are printed as whole numbers.
        return second == 0 ? "0.5" : String.valueOf(second);
    }

    /**
     * @return The TimeLapse duration (higher level view) description. Search by TIME_LAPSE_RATE setting ID for a text
     *         description of the selected value.
     */
    public String getTimeLapseText()
    {
        return mCamera.getSettingSelectedText("30");
    }

    /**
     * @return The NightLapse duration description. Search by NIGHTLAPSE_SETTINGS setting ID for a text description of
     *         the selected value.
     */
    public String getNightLapseText()
    {
        return mCamera.getSettingSelectedText("32");
    }

    /**
     * @return String formatted camera's free space
     */
    public String getVideosAvailable()
    {
        // A card error takes precedence over a missing card.
        if (mCamera.isSdError())
        {
            return mSdError;
        }
        return (mCamera.isSdMissing() ?
                mNoCard :
                conversionVideo(mCamera.getVideoAvailable(), FORMAT_VIDEO_REMAINING_DETAIL));
    }

    /**
     * @return String formatted video recording details (passed time / available time)
     */
    public String getVideoDetailsExpanded()
    {
        // Returns empty when there is no usable card.
        if (mCamera.isSdMissing() || mCamera.isSdError())
        {
            return "";
        }
        // Hours are forced on the elapsed part, so both sides of " / " carry hours.
        return getCountDownTimerAsString(true) + " / " + getVideosAvailableDetail();
    }

    /**
     * @return String formatted video recording total available time
     */
    public String getVideosAvailableDetail()
    {
        return getVideosAvailableDetail(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable());
    }

    /**
     * @return String formatted video total available time
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public String getSecondaryVideosAvailableDetail()
    {
        return getVideosAvailableDetail(mCamera.getSecondaryCameraAvailablePhotoCount(), mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Helper method for videos available detail
     * 
     * @param photoCount
     * @param videoMinutes
     * @return String formatted video time
     */
    private String getVideosAvailableDetail(final long photoCount, final long videoMinutes)
    {
        // A full card shows "00:00" instead of the converted minutes.
        return isSDFull(photoCount, videoMinutes) ? "00:00" : conversionVideo(videoMinutes, FORMAT_VIDEO_REMAINING_DETAIL);
    }

    /**
     * @return photos available on the camera.
     */
    public String getPhotosAvailable()
    {
        if (mCamera.isSdError())
        {
            return mSdError;
        }
        return (mCamera.isSdMissing() ? mNoCard : String.valueOf(mCamera.getPhotosAvailable()));
    }

    /**
     * @return String containing photo(s) that will fit on the SDcard
     */
    public String getPhotosAvailableDetail()
    {
        return getPhotosAvailableDetail(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable());
    }

    /**
     * Helper for getPhotosAvailableDetail
     * 
     * @param photoCount
     * @param videoMin
     * @return String containing photo(s) that will fit on the SDcard
     */
    private String getPhotosAvailableDetail(final long photoCount, final long videoMin)
    {
        if (mCamera.isSdError())
        {
            return mSdError;
        }
        return isSDFull(photoCount, videoMin) ? mFull : String.valueOf(photoCount);
    }

    /**
     * @return Photos on card as a string.
     */
    public String getPhotosOnCard()
    {
        return getPhotosOnCard(mCamera.getPhotosOnCard());
    }

    /**
     * Helper method for getPhotosOnCard.
     * 
     * @param onCard
     * @return formatted photos on sdcard string
     */
    private String getPhotosOnCard(final long onCard)
    {
        return onSDCard(onCard);
    }

    /**
     * @return Videos on card as a string.
     */
    public String getVideosOnCard()
    {
        return getVideosOnCard(mCamera.getVideoOnCard());
    }

    /**
     * Helper method for getVideosOnCard
     * 
     * @param onCard
     * @return formatted videos on sdcard string
     */
    private String getVideosOnCard(final long onCard)
    {
        return onSDCard(onCard);
    }

    /**
     * Shared helper for the photos and videos on card strings.
     * 
     * @param onCard
     * @return string
     */
    private String onSDCard(final long onCard)
    {
        if (mCamera.isSdError())
        {
            return mSdError;
        }
        return (mCamera.isSdMissing() ? mNoCard : String.valueOf(onCard));
    }

    /**
     * @return true if the SDCard is missing.
     */
    public boolean isSDMissing()
    {
        return mCamera.isSdMissing();
    }

    /**
     * @return true if the SDCard is missing.
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public boolean isSecondarySDMissing()
    {
        // The secondary camera signals a missing card with an available-photo count of 65535.
        return (mCamera.getSecondaryCameraAvailablePhotoCount() == SD_MISSING);
    }

    /**
     * @return true if camera power is on otherwise false.
     */
    public boolean isCameraOn()
    {
        return mCamera.isCameraOn();
    }

    /**
     * @return true if the SDCard is full.
     */
    public boolean isSDFull()
    {
        return mCamera.isSdFull();
    }

    /**
     * Helper method to tell us if the SD card is full.
     * 
     * @return return true if sd card is full or else return false.
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public boolean isSecondarySdFull()
    {
        return isSDFull(mCamera.getSecondaryCameraAvailablePhotoCount(), mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Helper method to tell us if the SD card is full.
     * 
     * @param photoCount
     * @param videoMin
     * @return return true if sd is full or else return false.
     */
    private boolean isSDFull(final long photoCount, final long videoMin)
    {
        // A missing card is never full. Full means a card is present and both remaining counts are
        // exactly 0.
        return ((!mCamera.isSdMissing()) && (photoCount == 0) && (videoMin == 0));
    }

    /**
     * @return true if when in 3D mode both cameras are ready to capture and this camera is the one to begin./ A
     *         Dualhero 3D must be paired, recording has began, card space available, no battery errors, no SD card
     *         errors, are both cameras the same type.
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public boolean is3dReady()
    {
        return mCamera.is3dReady();
    }

    /**
     * @return content on card as a string.
     */
    public String getContentOnCard()
    {
        if (mCamera.isSdError())
        {
            return mSdError;
        }

        return getContentOnCard(
                mCamera.getMode(),
                mCamera.getVideoOnCard(),
                mCamera.getPhotosOnCard(),
                mCamera.getPhotosAvailable(),
                mCamera.getVideoAvailable());
    }

    /**
     * @return content on card as a string
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public String getContentOnCardSecondary()
    {
        return getContentOnCard(
                (mCamera.getMode() == CameraModes.DualHero ? CameraModes.Photo : mCamera.getMode()),
                mCamera.getSecondaryCameraStoredVideoCount(),
                mCamera.getSecondaryCameraStoredPhotoCount(),
                mCamera.getSecondaryCameraAvailablePhotoCount(),
                mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Helper for buiding string for cards content @ x state this method will return the following if not active video n
     * /p /b or timer... else return string based on states.
     * 
     * @param mode
     * @param videosStored
     * @param photosTaken
     * @param photosRemaining
     * @param videoMin
     * @return string representation of photo/video card content.
     */
    private String getContentOnCard(CameraModes mode, final long videosStored, final long photosTaken,
            final long photosRemaining, final long videoMin)
    {

        // The default text is either the full message or the photos on card. The switch below
        // overrides it per mode. Modes with no case keep the default. The mode must not be null,
        // because a switch on a null enum throws NullPointerException.
        String mode_string = null;

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // FULL screen

        // is full
        if (isSDFull(photosRemaining, videoMin))
        {
            mode_string = mFull;
        }

        // not full show how much stuff is on the cards.
        else
        {
            // This may itself return the card-error or no-card text.
            mode_string = getPhotosOnCard(photosTaken);
        }

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // MODES

        switch (mode)
        {
            // pic taken duration.
        case SelfTimer:
            // record time remaining 00:00
            if (mCamera.isShutterOn())
            {
                mode_string = String.valueOf(getCountDownTimer());
            }
            break;

            // TimeLapse photos back lit screen and Photo + 00:00 record time.
        case TimeLapse:
            // record time remaining 00:00
            if (mCamera.isShutterOn())
            {
                int timeLapse = mCamera.getSettingSelectedValue("30");
                // A time-lapse value of 2 or less shows the interval text. Larger values show the
                // live countdown.
                if (timeLapse <= 2)
                {
                    mode_string = String.format(Locale.US, FORMAT_SELF_TIMER_STATIC, getTimeLapseSeconds(), photosTaken);
                }
                else
                {
                    // Example: countdown 7 with 3 photos gives "07 | 03".
                    mode_string = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC, getCountDownTimer(), photosTaken);
                }
            }
            break;

        case Video:
        case DualHero:
        case VideoPlusPhoto:
        case VideoTimeLapse:
        case Looping:
            // is on
            if (mCamera.isShutterOn())
            {
                // While recording, this shows elapsed time rather than card contents.
                mode_string = getCountDownTimerAsString();
            }
            // not on show videos remaining
            else
            {
                // With the shutter off, video modes show the video count, or the full message when
                // the card is full.
                if (isSDFull(photosRemaining, videoMin))
                {
                    mode_string = mFull;
                }
                else
                {
                    mode_string = getVideosOnCard(videosStored);
                }
            }
            break;

        case NightLapse:
            // record time remaining 00:00
            if (mCamera.isShutterOn())
            {
                // timer in background
                final GPTextUtil.TimeFormat format = GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES;
                // Locale.US keeps the digits and separators the same across device locales.
                mode_string = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE,
                        GPTextUtil.getDurationString(getCountDownTimer(), format), photosTaken);
            }
            break;

            // no string in settings.
        case Settings:
            // Settings mode shows nothing.
            mode_string = "";
            break;
        }
        return mode_string;
    }

    /**
     * Helper for returning string value of photos & videos on SD card.
     * 
     * @return string representation of card expanded content.
     */
    public String getContentOnCardExpanded()
    {
        return getContentOnCardDetail(mCamera.getMode(), mCamera.getPhotosOnCard(), mCamera.getVideoOnCard(),
                mCamera.getPhotosAvailable(), mCamera.getVideoAvailable());
    }

    /**
     * Returns detailed string of what is on the secondary camera's SD card.
     * 
     * @return detail string of the secondary sdCard content.
     * @deprecated Support dual hero has been ended.
     */
    @Deprecated
    public String getSecondaryContentOnCardExpanded()
    {
        return getContentOnCardDetail( // gets detailed @ state
                (mCamera.getMode() == CameraModes.DualHero ? CameraModes.Photo : mCamera.getMode()),
                mCamera.getSecondaryCameraStoredPhotoCount(), mCamera.getSecondaryCameraStoredVideoCount(),
                mCamera.getSecondaryCameraAvailablePhotoCount(), mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Returns detailed string of what is on the SD card.
     * 
     * @param mode
     * @param photosTaken
     * @param videosStored
     * @param photosRemaining
     * @param minutes
     * @return detail string of sdCard content
     */
    private String getContentOnCardDetail(CameraModes mode, final long photosTaken, final long videosStored,
            final long photosRemaining, final long minutes)
    {
        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // ERROR states for EXPANDED photo/videos

        // SDcard error
        if (mCamera.isSdError())
        {
            // The error, missing and full checks come first. So the switch only formats text for a
            // usable card.
            return mSdError;
        }

        // SDcard missing
        if (isSDMissing())
        {
            return mNoCard;
        }

        // SDcard full
        if (isSDFull(photosRemaining, minutes))
        {
            return mFull;
        }

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // FULL SCREEN

        // clean defaults!
        String photosValue = getPhotosOnCard(photosTaken);
        String available = getPhotosAvailableDetail(photosRemaining, minutes);
        // The default reads as photos on card over photos available, e.g. "12 / 340".
        String value = photosValue + " / " + available;

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // MODES

        switch (mode)
        {
            case TimeLapse:
                // record time remaining 00:00
                if (mCamera.isShutterOn())
                {
                    int timeLapse = mCamera.getSettingSelectedValue("30");
                    if (timeLapse <= 2)
                    {
                        value = String.format(Locale.US, FORMAT_SELF_TIMER_STATIC, getTimeLapseSeconds(), photosTaken);
                    }
                    else
                    {
                        value = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC, getCountDownTimer(), photosTaken);
                    }
                }
                break;

            // pic taken duration.
            default:
                // Java matches cases regardless of their order. This default covers modes such as
                // SelfTimer, showing the countdown while the shutter is on.
                if (mCamera.isShutterOn())
                {
                    value = mCamera.isShutterOn() ? String.valueOf(getCountDownTimer()) : value;
                }
                break;

            // photo modes keep the default photos value.
            case Photo:
            case ContinuousShot:
            case Night:
            case Burst:
                break;

            case Video:
            case DualHero:
            case VideoPlusPhoto:
            case VideoTimeLapse:
            case Looping:
                // Video modes show the stored video count here whether or not the shutter is on.
                value = getVideosOnCard(videosStored);
                break;

            case NightLapse:
                // record time remaining 00:00
                if (mCamera.isShutterOn())
                {
                    // timer in background
                    value = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE,
                            GPTextUtil.getDurationString(getCountDownTimer(),
                                    GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES), photosTaken);
                }
                break;

            // no string in settings.
            case Settings:
                value = "";
                break;
        }

        return value;
    }

    /**
     * @return camera battery level.
     */
    public int getCameraBatteryLevel()
    {
        // This comes straight from the camera, not from CameraBatteryHelper.
        return mCamera.getCameraBatteryLevel();
    }

    /**
     * @return the camera battery level as a percentage (e.g. 55)
     */
    public int getCameraBatteryLevelPercent()
    {
        return mCameraBatteryHelper.getCameraBatteryLevelPercentage();
    }

    /**
     * @return true if the camera battery charging otherwise false.
     */
    public boolean isCameraCharging()
    {
        return mCameraBatteryHelper.isCharging();
    }

    /**
     * Provides a string that represents the camera status, e.g. "78%", "Charging", "Charging (45%)", etc...
     *
     * @return Description of the camera battery status
     */
    public String getCameraBatteryText()
    {
        // Hero2 reports its battery differently from later models
        if (mCamera.getModel() == CameraModel.HERO_2)
        {
            return getCameraBatteryTextHero2();
        }
        else if (isCameraCharging())
        {
            // Other models show plain charging text with no percentage.
            return mContext.getString(R.string.charging);
        }
        
        int level = mCameraBatteryHelper.getCameraBatteryLevelPercentage();
        // A negative percentage means the level is unknown.
        if (level >= 0)
        {
            return String.format(Locale.US, FORMAT_CAM_BATTERY, level);
        }
        else
        {
            return mContext.getString(R.string.unknown);
        }
    }

    /**
     * Get the correct format of HERO2 battery level.
     *
     * @return Description of the Hero 2 charging status
     */
    private String getCameraBatteryTextHero2()
    {
        int raw = mCamera.getCameraBatteryLevelRaw();
        boolean isCharging = (0 != (raw & 0x80));

        if (isCharging)
        {
            // The low 7 bits hold the percentage. Example: raw 0xB2 gives 0x32 = 50, shown as
            // "Charging (50%)".
            int percent = raw & 0x7F; // 0-100
            return String.format(Locale.US, FORMAT_CAM_BATTERY_CHARGING, percent);
        }
        else
        {
            // Bit 7 is clear here, so the raw value is printed directly as the percentage.
            return String.format(Locale.US, FORMAT_CAM_BATTERY, raw);
        }
    }

    /**
     * @return Bac Pac battery level as string.
     */
    public String getBacPacBatteryText()
    {
        int batteryLevel = mCamera.getBacPacBatteryLevel(); // 0 to 100, 254 = camera power, 253/255 = charging.
        String batteryText;
        // 253 and 255 both mean charging.
        if ((batteryLevel == 255) || (batteryLevel == 253))
        {
            batteryText = mContext.getString(R.string.charging);
        }
        else if (batteryLevel == 254)
        {
            batteryText = "Using Camera Power";
        }
        else
        {
            // Any other value is printed unchanged as a percentage.
            batteryText = batteryLevel + "%";
        }
        return batteryText;
    }

    /**
     * @return count down timer as an integer value.
     */
    private int getCountDownTimer()
    {
        return mCamera.getMultiShotCountdown();
    }

    /**
     * Computes count down timer as a readable text.
     *
     * @return count down timer as a readable string.
     */
    public String getCountDownTimerAsString()
    {
        return getCountDownTimerAsString(false);
    }

    /**
     * Computes count down timer as a readable text.
     * 
     * @param requiresHour if true, hours are always included, otherwise only from one hour on.
     * @return count down timer as a readable string.
     */
    public String getCountDownTimerAsString(final boolean requiresHour)
    {
        // The playback position is treated as seconds: 3600 and above forces hours into the
        // output.
        int timerCountDown = mCamera.getPlayBackPosition();
        boolean returnWithHours = timerCountDown >= 3600 || requiresHour;
        GPTextUtil.TimeFormat timeFormat = returnWithHours ? GPTextUtil.TimeFormat.ALWAYS_INCLUDE_HOURS : GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES;

        return GPTextUtil.getDurationString(timerCountDown, timeFormat);
    }

    /**
     * Converts videoMinutes to a readable string.
     * 
     * @param videoMinutes
     * @param pattern
     * @return formatted video minute string
     */
    private String conversionVideo(final long videoMinutes, final String pattern)
    {
        String format = "";
        // The cast keeps only the low 32 bits of the long. Example: 135 minutes gives hours 2 and
        // minutes 15, shown as "02:15".
        int totalMinutes = (int) videoMinutes;
        try
        {
            int hr = totalMinutes / 60;

            int min = totalMinutes % 60;

            format = String.format(Locale.US, pattern, hr, min);
        }
        catch (Exception ex)
        {
            // Any formatting failure leaves the result as an empty string instead of throwing.
            ex.printStackTrace();
        }
        return format;
    }

    /**
     * @return Returns the amount of free space available on the SD card in bytes(video and photos).
     */
    public long getFreeSpaceBytes()
    {
        final long kilobytes = 1024;
        // Remaining space is counted in kilobytes. Example: 2048 gives 2,097,152 bytes.
        return mCamera.getRemainingSpace() * kilobytes;
    }

    /**
     * Judge whether battery is low: if drops off to 0/4
     * 
     * @param cameraBatteryLevel
     * @return true if camera battery is low otherwise false
     */
    private boolean isBatteryLow(final int cameraBatteryLevel)
    {
        // A level of 0 or below counts as low.
        return cameraBatteryLevel <= 0;
    }
}
