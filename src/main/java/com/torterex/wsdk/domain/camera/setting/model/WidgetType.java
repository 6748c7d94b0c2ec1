package com.torterex.wsdk.domain.camera.setting.model;

/**
 * How a setting or command is shown.
 */
public enum WidgetType {
    Button,
    Child,
    Empty,
    EditText,
    Readonly,
    Select,
    Slider,
    Toggle,
    Webview,
    Unknown;

    /**
     * The type whose name matches, ignoring case ("select", "readonly", "Toggle"); Unknown for
     * null or any other text.
     */
    public static WidgetType valueOfName(String name) {
        if (name != null) {
            for (WidgetType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return Unknown;
    }
}
