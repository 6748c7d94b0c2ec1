/*
 * Holds the settings and live readings of one light as a mutable bean: its identifier, brightness
 * levels, flash duration, trigger and mode flags, battery, signal, color key, status, model and an
 * optional custom name. Four constructors fill different subsets of fields, and any field a
 * constructor does not take keeps its Java default (0, false or null). Battery level and signal
 * strength are set only through their setters. A static helper derives the model from an
 * advertised peripheral name. An instance check tells whether the current duration is one of eight
 * listed durations.
 */
package com.telnonex.lumex;

public class LumeLight {

    /**
     * Set only by the constructors and has no setter, so it stays fixed for the object's life.
     */
    private String mLumeLightIdentifier;
    private int mFlashBrightness;
    private int mVideoBrightness;
    private LightDuration mDuration;
    private boolean mOptoTriggerOn;
    /**
     * Left false by the first and third constructors, which take no dive-mode argument.
     */
    private boolean mDiveModeOn;
    private boolean mRedEyeModeOn;
    private LCMode mLightMode;
    /**
     * No constructor sets this or mSignalStrength, so both read 0 until setBatteryLevel or
     * setSignalStrength is called.
     */
    private int mBatteryLevel;
    private int mSignalStrength;
    private LCColorKey mColorKey;
    private LightStatus mStatus;
    private LightModel mModel;
    /**
     * Only the twelve-argument constructor sets this; otherwise it is null until setCustomName.
     */
    private String mCustomName;

    /**
     * Only the third constructor and setOptoFlashBrightness assign this; every other constructor
     * leaves it at 0.
     */
    private int mOptoFlashBrightness;


    /**
     * Leaves dive mode false, the opto flash brightness 0 and the custom name null.
     */
    public LumeLight(String lumeLightIdentifier, int flashBrightness, int videoBrightness, LightDuration duration, boolean optoTriggerOn,
                     boolean redEyeModeOn, LCMode lightMode, LCColorKey colorKey, LightStatus status, LightModel model) {
        mLumeLightIdentifier = lumeLightIdentifier;
        mFlashBrightness = flashBrightness;
        mVideoBrightness = videoBrightness;
        mDuration = duration;
        mOptoTriggerOn = optoTriggerOn;
        mRedEyeModeOn = redEyeModeOn;
        mLightMode = lightMode;
        mColorKey = colorKey;
        mStatus = status;
        mModel = model;
    }

    /**
     * Same as the first constructor but also takes dive mode as the last argument.
     */
    public LumeLight(String lumeLightIdentifier, int flashBrightness, int videoBrightness, LightDuration duration, boolean optoTriggerOn,
                     boolean redEyeModeOn, LCMode lightMode, LCColorKey colorKey, LightStatus status, LightModel model, boolean diveModeOn) {
        mLumeLightIdentifier = lumeLightIdentifier;
        mFlashBrightness = flashBrightness;
        mVideoBrightness = videoBrightness;
        mDuration = duration;
        mOptoTriggerOn = optoTriggerOn;
        mRedEyeModeOn = redEyeModeOn;
        mLightMode = lightMode;
        mColorKey = colorKey;
        mStatus = status;
        mModel = model;
        mDiveModeOn = diveModeOn;
    }

    /**
     * The opto flash brightness is the fourth argument, between video brightness and duration, so
     * the argument order differs from the other constructors. Dive mode stays false and the custom
     * name null.
     */
    public LumeLight(String lumeLightIdentifier, int flashBrightness, int videoBrightness, int optoFlashBrightness, LightDuration duration,
                     boolean optoTriggerOn, boolean redEyeModeOn, LCMode lightMode, LCColorKey colorKey, LightStatus status, LightModel model) {
        mLumeLightIdentifier = lumeLightIdentifier;
        mFlashBrightness = flashBrightness;
        mVideoBrightness = videoBrightness;
        mOptoFlashBrightness = optoFlashBrightness;
        mDuration = duration;
        mOptoTriggerOn = optoTriggerOn;
        mRedEyeModeOn = redEyeModeOn;
        mLightMode = lightMode;
        mColorKey = colorKey;
        mStatus = status;
        mModel = model;
    }

    /**
     * Sets everything the second constructor does plus the custom name; the opto flash brightness
     * stays 0.
     */
    public LumeLight(String lumeLightIdentifier, int flashBrightness, int videoBrightness, LightDuration duration, boolean optoTriggerOn,
                     boolean redEyeModeOn, LCMode lightMode, LCColorKey colorKey, LightStatus status, LightModel model, boolean diveModeOn, String customName) {
        mLumeLightIdentifier = lumeLightIdentifier;
        mFlashBrightness = flashBrightness;
        mVideoBrightness = videoBrightness;
        mDuration = duration;
        mOptoTriggerOn = optoTriggerOn;
        mRedEyeModeOn = redEyeModeOn;
        mLightMode = lightMode;
        mColorKey = colorKey;
        mStatus = status;
        mModel = model;
        mDiveModeOn = diveModeOn;
        mCustomName = customName;
    }

    public String getLumeLightIdentifier() {
        return mLumeLightIdentifier;
    }

    public int getFlashBrightness() {
        return mFlashBrightness;
    }

    public void setFlashBrightness(int flashBrightness) {
        this.mFlashBrightness = flashBrightness;
    }

    public int getVideoBrightness() {
        return mVideoBrightness;
    }

    public void setVideoBrightness(int videoBrightness) {
        this.mVideoBrightness = videoBrightness;
    }


    public int getOptoFlashBrightness() {
        return mOptoFlashBrightness;
    }

    public void setOptoFlashBrightness(int optoFlashBrightness) {
        mOptoFlashBrightness = optoFlashBrightness;
    }

    public LightDuration getDuration() {
        return mDuration;
    }

    public void setDuration(LightDuration duration) {
        this.mDuration = duration;
    }

    public boolean isOptoTriggerOn() {
        return mOptoTriggerOn;
    }

    public void setOptoTriggerOn(boolean optoTriggerOn) {
        this.mOptoTriggerOn = optoTriggerOn;
    }

    public boolean isDiveModeOn() {
        return mDiveModeOn;
    }

    public void setDiveModeOn(boolean diveModeOn) {
        this.mDiveModeOn = diveModeOn;
    }

    public boolean isRedEyeModeOn() {
        return mRedEyeModeOn;
    }

    public void setRedEyeModeOn(boolean redEyeModeOn) {
        this.mRedEyeModeOn = redEyeModeOn;
    }

    public LCMode getLightMode() {
        return mLightMode;
    }

    public void setLightMode(LCMode lightMode) {
        this.mLightMode = lightMode;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.mSignalStrength = signalStrength;
    }

    public LCColorKey getColorKey() {
        return mColorKey;
    }

    public void setColorKey(LCColorKey colorKey) {
        this.mColorKey = colorKey;
    }

    public LightStatus getStatus() {
        return mStatus;
    }

    public void setStatus(LightStatus status) {
        this.mStatus = status;
    }

    public LightModel getModel() {
        return mModel;
    }

    public void setModel(LightModel model) {
        this.mModel = model;
    }

    public String getCustomName() {
        return mCustomName;
    }

    public void setCustomName(String customName) {
        this.mCustomName = customName;
    }

    /**
     * Maps an advertised name prefix to a model. peripheralName must be non-null. The checks are
     * case-sensitive prefix tests, and no two prefixes overlap, so their order does not change the
     * result. For example, "TelnoNexS-01" gives SumoPeripheral. "TelnoNexV1" and any other name
     * fall back to TelnoNexPeripheral.
     */
    public static LightModel getLightModelForPeripheralName(String peripheralName) {
        // Returned unchanged when none of the three prefixes matches.
        LightModel lightModel = LightModel.TelnoNexPeripheral;

        if (peripheralName.startsWith("TelnoNexL")) {
            lightModel = LightModel.LifeLitePeripheral;
        } else if (peripheralName.startsWith("TelnoNexS")) {
            lightModel = LightModel.SumoPeripheral;
        } else if (peripheralName.startsWith("TelnoNexV2")) {
            lightModel = LightModel.TelnoNexV2Peripheral;
		}

        return lightModel;
    }

    /**
     * Compares mDuration by reference against each array entry and returns on the first match. For
     * example, OneSecond gives true, while a null mDuration or any duration not in the list gives
     * false. The array is rebuilt on every call.
     */
    public boolean isDurationForOptoTriggerFlashOnly() {
        LightDuration[] optoTriggerFlashOnlyDurations = {LightDuration.OneOneTwentyFifthSecond, LightDuration.OneSixtiethSecond,
                LightDuration.OneThirtiethSecond, LightDuration.OneFifteenthSecond, LightDuration.OneEighthSecond,
                LightDuration.OneQuarterSecond, LightDuration.OneHalfSecond, LightDuration.OneSecond};

        for (LightDuration optoFlashDuration : optoTriggerFlashOnlyDurations) {
            if (mDuration == optoFlashDuration) {
                return true;
            }
        }

        return false;
    }

}
