package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.constants.CameraModes;

/**
 * This interface will be implemented to do the mapping to and from {@link CameraModes}
 * and their group and mode values
 */
public interface ICameraModeMapper {
    /**
     * Read mode from values
     * @param groupValue Group value
     * @param modeValue Mode value
     * @return Camera mode
     */
    CameraModes readModeFromValues(int groupValue, int modeValue);

    /**
     * Retrieve mode values
     * @param mode Camera mode
     * @return Mode value pair
     */
    Pair<Integer, Integer> getModeValue(CameraModes mode);

    /**
     * Get mode group
     * @param mode Camera mode
     * @return Mode group
     */
    CameraModes.ModeGroup getModeGroup(CameraModes mode);

    /**
     * Get corresponding group value
     * @param modeGroup Mode group
     * @return Group value
     */
    int getGroupValue(CameraModes.ModeGroup modeGroup);

    /**
     * Empty mode mapper
     */
    ICameraModeMapper EMPTY = new ICameraModeMapper() {
        @Override
        public CameraModes readModeFromValues(int groupValue, int modeValue) {
            return CameraModes.Unknown;
        }

        @Override
        public Pair<Integer, Integer> getModeValue(CameraModes mode) {
            // Both the group value and the mode value are -1, the same "no value" marker that
            // getGroupValue returns.
            return new Pair<>(-1, -1);
        }

        @Override
        public CameraModes.ModeGroup getModeGroup(CameraModes mode) {
            return CameraModes.ModeGroup.None;
        }

        @Override
        public int getGroupValue(CameraModes.ModeGroup modeGroup) {
            return -1;
        }
    };
}
