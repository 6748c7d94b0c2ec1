/*
 * Parses a settings JSON into a GsonSettingResponse, converts it to the Settings message and
 * round-trips that through Settings.ADAPTER. It then checks that converting the original and the
 * decoded message back gives equal results, and that selected fields survived.
 */
package com.torterex.wsdk.domain.camera.network.dto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torterex.wsdk.domain.camera.setting.parser.GsonSettingModels.GsonSettingResponse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SettingsTest {

    /**
     * A minimal document with one mode, filter, display hint, command and mode map, enough to
     * touch each part of the schema.
     */
    private static final String SETTINGS_JSON = "{\"version\":5.1,\"schema_version\":2,"
            + "\"modes\":[{\"value\":1,\"path_segment\":\"photo\",\"display_name\":\"Photo\",\"settings\":["
            + "{\"id\":68,\"path_segment\":\"sub_mode\",\"display_name\":\"Sub Mode\",\"options\":[{\"display_name\":\"Single\",\"value\":0}]}]}],"
            + "\"filters\":[{\"activated_by\":[{\"status_id\":8,\"values\":[1]},{\"setting_id\":68,\"setting_value\":0}],"
            + "\"blacklist\":{\"setting_id\":68,\"values\":[0,1]}}],"
            + "\"display_hints\":[{\"key\":\"GPCAMERA_GROUP_PHOTO\",\"display_name\":\"Photo\","
            + "\"settings\":[{\"setting_id\":68,\"widget_type\":\"select\",\"precedence\":1}],\"commands\":[]}],"
            + "\"commands\":[{\"key\":\"GPCAMERA_NAME\",\"display_name\":\"Name\",\"url\":\"/command/name\","
            + "\"network_types\":[\"wifi\",\"ble\"],\"widget_type\":\"edit_text\",\"regex\":\"[a-z]+\",\"max_length\":30}],"
            + "\"camera_mode_map\":[{\"mapping_type\":\"read_write\",\"mode_value\":1,\"sub_mode_value\":0,"
            + "\"wsdk_mode_group_key\":\"photo\",\"wsdk_mode_key\":\"photo\"}]}";

    @Test
    public void settingsSurviveEncodingAndDecodingThroughTheAdapter() throws Exception {
        Settings settings = GsonSettingResponse.newInstance(
                new ByteArrayInputStream(SETTINGS_JSON.getBytes(StandardCharsets.UTF_8))).toProto();

        // Encodes to bytes and decodes again, so any field lost by the adapter shows up below.
        Settings decoded = Settings.ADAPTER.decode(settings.encode());

        // Both messages are compared after conversion back, so equality covers every field that
        // conversion maps.
        assertEquals(GsonSettingResponse.fromProto(settings), GsonSettingResponse.fromProto(decoded));
        // The JSON version 5.1 is split into major 5 and minor 1.
        assertEquals(Integer.valueOf(5), decoded.version_major);
        assertEquals(Integer.valueOf(1), decoded.version_minor);
        assertEquals(Arrays.asList("wifi", "ble"), decoded.commands.get(0).network_types);
        assertEquals(Integer.valueOf(30), decoded.commands.get(0).max_length);
        // A length of 0 in the JSON means none and is not sent.
        assertNull(decoded.commands.get(0).min_length);
        // A status_id in activated_by is stored as id, while a setting_id keeps its name.
        assertEquals(Integer.valueOf(8), decoded.filters.get(0).activated_by.get(0).id);
        assertEquals(Integer.valueOf(68), decoded.filters.get(0).activated_by.get(1).setting_id);
        // The strings read_write and photo become enum values.
        assertEquals(Settings.ModeMap.Mapping.ReadWrite, decoded.modeMaps.get(0).mapping_type);
        assertEquals(Settings.ModeMap.WsdkModeGroup.GroupPhoto, decoded.modeMaps.get(0).wsdk_mode_group);
    }
}
