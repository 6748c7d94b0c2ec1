package com.torterex.wsdk.domain.camera.setting;

/**
 * Display labels for setting, section and option keys; null where there is none.
 */
public interface ILabelLookup {

    String getLabel(String key);

    String getOptionLabel(String optionKey);

    /**
     * Has no labels, so the camera's own names are used.
     */
    ILabelLookup EMPTY = new ILabelLookup() {
        @Override
        public String getLabel(String key) {
            return null;
        }

        @Override
        public String getOptionLabel(String optionKey) {
            return null;
        }
    };
}
