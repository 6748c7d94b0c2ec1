package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraModel;

/**
 * Utility to help interpret camera battery information for various hardware models.
 */
class CameraBatteryHelper
{
    /**
     * The raw Hero 2 reading is scaled onto this range. BATTERY_RANGE is 1024 - 846 = 178.
     */
    private static final int MIN_BATTERY = 846;     // hero 2
    private static final int MAX_BATTERY = 1024;    // hero 2
    private static final int BATTERY_RANGE = MAX_BATTERY - MIN_BATTERY;
    private final GoProCamera mCamera;

    /**
     * CTOR
     * 
     * @param camera To be used to obtain battery information.
     */
    public CameraBatteryHelper(GoProCamera camera)
    {
        mCamera = camera;
    }

    /**
     * Judge whether camera battery is low
     * 
     * @return true if battery is low otherwise, false.
     */
    public boolean isCameraBatteryLow()
    {
        // A level of 0 counts as low. So does any negative level.
        return isCameraBatteryLow(getCameraBatteryLevel());
    }

    /**
     * Judge whether secondary camera battery is low
     * 
     * @return true if battery is low otherwise, false.
     */
    public boolean isSecondaryCameraBatteryLow()
    {
        return isCameraBatteryLow(mCamera.getSecondaryCameraBatteryLevel());
    }

    /**
     * Retrieves the camera's approximate battery level ranging from 0 - 4 inclusive.
     * 
     * @return Battery Level (0 - 4 inclusive)
     */
    public int getCameraBatteryLevel()
    {
        // This -1 is never returned, because both branches overwrite it.
        int batteryLevel = -1;
        int batteryPercent = mCamera.getCameraBatteryLevelFineGrained();
        // A negative fine-grained value means no percentage was reported, so the coarse per-model
        // constant is used instead.
        if (batteryPercent >= 0)
        {
            // Example: 55% falls in the 41-70 band and becomes level 2.
            batteryLevel = batteryPercentToLevel(batteryPercent);
        }
        else
        {
            batteryLevel = getCameraBatteryLevelConstant();
        }
        return batteryLevel;
    }

    /**
     * Retrieves the battery level as a percentage
     * 
     * @return Battery level as a percentage (0 - 100)
     */
    public int getCameraBatteryLevelPercentage()
    {
        int batteryLevel = -1;
        int batteryPercent = mCamera.getCameraBatteryLevelFineGrained();
        if (batteryPercent >= 0)
        {
            batteryLevel = batteryPercent;
        }
        else
        {
            // The coarse constant is widened to a representative percentage. An unrecognised
            // constant gives -1.
            batteryLevel = batteryLevelConstantToPercent(getCameraBatteryLevelConstant());
        }
        return batteryLevel;
    }

    /**
     * Whether the camera is currently charging
     * 
     * @return true if charging
     */
    public boolean isCharging()
    {
        // Constant battery level that indicates "Charging"
        final int GPCAMERA_BATTERY_LEVEL_CHARGING = 4;
        // For models other than 1 this compares the camera's raw level directly against 4.
        return GPCAMERA_BATTERY_LEVEL_CHARGING == getCameraBatteryLevelConstant();
    }

    // ===============================================================================================================
    // Private
    // ===============================================================================================================

    private int getCameraBatteryLevelConstant()
    {
        int hardwareModel = mCamera.getModel();
        // Model 1 packs a charging flag and a reading into one raw byte. Every other model reports
        // the level constant as is.
        if (CameraModel.HERO_2 != hardwareModel)
        {
            // Battery levels for mavericks and beyond are provided in the refined levels
            return getCameraBatteryLevelMavericks();
        }
        else
        {
            // HERO2 has a more coarse grained battery level.
            return getCameraBatteryLevelHero2();
        }
    }

    private int getCameraBatteryLevelMavericks()
    {
        return mCamera.getCameraBatteryLevelRaw();
    }

    private int getCameraBatteryLevelHero2()
    {
        // MSB is 1 if charging, remaining 7 bits are battery voltage in a range
        int result = 0;
        int rawBatteryValue = mCamera.getCameraBatteryLevelRaw();
        // Bit 7 (0x80) is the charging flag.
        boolean isCharging = (0 != (rawBatteryValue & 0x80));
        if (isCharging)
        {
            result = 4; // Battery data signal that Hero 2 is charging
        }
        else
        {
            // Example: raw 50 gives 178 * 50 / 100 = 89 and 846 + 89 = 935, which is level 2. Raw
            // 100 gives exactly 1024, which is level 3.
            int percentFull = (BATTERY_RANGE * rawBatteryValue) / 100;
            int adjustedBatteryVolts = MIN_BATTERY + percentFull;
            // Bands after scaling: up to 888 is 0, up to 911 is 1, up to 949 is 2, up to 1024 is
            // 3, and anything above is 4.
            if (adjustedBatteryVolts <= 888)
            {
                result = 0;
            }
            else if (adjustedBatteryVolts <= 911)
            {
                result = 1;
            }
            else if (adjustedBatteryVolts <= 949)
            {
                result = 2;
            }
            else if (adjustedBatteryVolts <= MAX_BATTERY)
            {
                result = 3;
            }
            else
            {
                result = 4;
            }

        }
        return result;
    }

    /**
     * Levels 3 and 4 both map to 100. Anything outside 0-4, including -1, gives -1.
     */
    private int batteryLevelConstantToPercent(int batteryLevel)
    {
        switch(batteryLevel)
        {
        case 0:
            return 10;
        case 1:
            return 40;
        case 2:
            return 70;
        case 3:
        case 4:
            return 100;
        default:
            return -1;
        }
    }

    /**
     * Callers pass only non-negative values. This never returns 4, so the fine-grained path cannot
     * produce the charging constant.
     */
    private int batteryPercentToLevel(int batteryPercentage)
    {
        if (batteryPercentage <= 10)
        {
            return 0;
        }
        else if (batteryPercentage <=40)
        {
            return 1;
        }
        else if (batteryPercentage <= 70)
        {
            return 2;
        }
        else
        {
            return 3;
        }
        
    }
    private boolean isCameraBatteryLow(int cameraBatteryLevel)
    {
        return cameraBatteryLevel <= 0;
    }
    
}
