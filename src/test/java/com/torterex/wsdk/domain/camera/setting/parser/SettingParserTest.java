/*
 * Tests SettingParser on a settings JSON held in a string, read as a UTF-8 stream. Besides the
 * returned results, the parser fills the URL map and network-command map the caller passes in, so
 * both tests supply fresh maps. The first test parses SETTINGS_JSON as it stands. The second
 * splices a camera_mode_map and a services block in before "info" and checks the mode groups and
 * service URLs read from them.
 */
package com.torterex.wsdk.domain.camera.setting.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingParserTest {

    /** Video mode (group 0) offering sub-modes 0 and 1 in setting 70, two commands, two filters. */
    static final String SETTINGS_JSON = "{\"version\":4.0,\"schema_version\":2,"
            + "\"modes\":[{\"value\":0,\"path_segment\":\"video\",\"display_name\":\"Video\",\"settings\":["
            + "{\"id\":70,\"path_segment\":\"sub_mode\",\"display_name\":\"Sub Mode\",\"options\":["
            + "{\"display_name\":\"Video\",\"value\":0},{\"display_name\":\"Time Lapse Video\",\"value\":1}]},"
            + "{\"id\":2,\"path_segment\":\"resolution\",\"display_name\":\"Resolution\",\"options\":["
            + "{\"display_name\":\"4K\",\"value\":1},{\"display_name\":\"1080\",\"value\":9}]}]}],"
            + "\"filters\":[{\"activated_by\":[{\"setting_id\":2,\"values\":[1]}],\"blacklist\":{\"setting_id\":70,\"values\":[1]}},"
            + "{\"activated_by\":[{}],\"blacklist\":{\"setting_id\":2,\"values\":[9]}}],"
            + "\"display_hints\":[{\"key\":\"GPCAMERA_GROUP_VIDEO\",\"display_name\":\"Video Settings\","
            + "\"settings\":[{\"setting_id\":2,\"widget_type\":\"select\",\"precedence\":1}],"
            + "\"commands\":[{\"command_key\":\"GPCAMERA_SHUTTER\",\"precedence\":2}]}],"
            + "\"commands\":[{\"key\":\"GPCAMERA_SHUTTER\",\"display_name\":\"Shutter\",\"url\":\"/command/shutter\","
            + "\"network_types\":[\"wifi\",\"ble\"],\"widget_type\":\"button\"},"
            + "{\"key\":\"GPCAMERA_MODE\",\"display_name\":\"Mode\",\"url\":\"/command/mode\",\"network_types\":[\"wifi\",\"nfc\"]}],"
            + "\"info\":{\"firmware_version\":\"HD4.02.05.00.00\",\"model_number\":13}}";

    @Test
    public void settingsJsonBecomesModesCommandsAndFilters() {
        Map<String, String> urls = new HashMap<>();
        Map<GpNetworkType, Set<String>> networkCommands = new HashMap<>();

        // The same call returns the results and writes into urls and networkCommands, so those
        // maps are checked after it rather than read from results.
        SettingParser.SettingParseResults results = new SettingParser().parseSettingSections(
                new ByteArrayInputStream(SETTINGS_JSON.getBytes(StandardCharsets.UTF_8)), urls, networkCommands);

        // Options 0 and 1 of setting 70 under mode value 0 are expected to give exactly these two
        // modes, so an extra or missing option changes this set.
        assertEquals(EnumSet.of(CameraModes.Video, CameraModes.VideoTimeLapse), results.Modes);
        assertEquals(4.0f, results.Version, 0f);
        assertEquals("HD4.02.05.00.00", results.CameraInfo.firmware_version);
        // Settings 70 and 2 are flattened across modes, which gives two entries.
        assertEquals(2, results.SettingsFlatList.size());

        assertEquals(new HashSet<>(Arrays.asList("GPCAMERA_SHUTTER", "GPCAMERA_MODE")), results.Commands.keySet());
        assertEquals("/command/mode", urls.get("GPCAMERA_MODE"));
        // Unknown network names ("nfc") are dropped; BLE lists only the command that names it.
        assertEquals(new HashSet<>(Arrays.asList("GPCAMERA_SHUTTER", "GPCAMERA_MODE")), networkCommands.get(GpNetworkType.WIFI));
        assertEquals(new HashSet<>(Arrays.asList("GPCAMERA_SHUTTER")), networkCommands.get(GpNetworkType.BLE));

        // The one display hint becomes one section. Its command keys come from the hint's commands
        // list, not from the top-level commands.
        assertEquals(1, results.SettingSections.size());
        assertEquals(Arrays.asList("GPCAMERA_SHUTTER"), results.SettingSections.iterator().next().getCommandKeys());

        // The filter without any setting or status id is dropped.
        assertEquals(1, results.Filters.size());
        SettingBlackList blackList = results.Filters.get(0);
        // Both maps are keyed by the setting id as a string: "70" maps to the blacklisted values
        // [1], and "2" to the condition values that activate it.
        assertEquals(Arrays.asList(1), blackList.getAffected().get("70"));
        assertTrue(blackList.getSettingConditions().get("2").contains(1));
    }

    @Test
    public void unknownModeGroupAndLiveStreamServicesAreRead() {
        // The replace relies on "info": appearing once in SETTINGS_JSON. Inserting just before it
        // keeps the JSON valid because the inserted text ends with a comma.
        String json = SETTINGS_JSON.replace("\"info\":", "\"camera_mode_map\":[{\"mapping_type\":\"read\",\"mode_value\":0,"
                + "\"sub_mode_value\":1,\"wsdk_mode_group_key\":\"timelapse\",\"wsdk_mode_key\":\"video_time_lapse\"}],"
                + "\"services\":{\"live_stream_start_v2\":{\"url\":\"/v2/start\"},\"live_stream_stop_v2\":{\"url\":\"/v2/stop\"}},\"info\":");

        SettingParser.SettingParseResults results = new SettingParser().parseSettingSections(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), new HashMap<String, String>(),
                new HashMap<GpNetworkType, Set<String>>());

        // A group name the parser doesn't know leaves the mode in no group; the parse goes on.
        assertEquals(ModeGroup.None, results.ModeToGroupMap.get(CameraModes.VideoTimeLapse));
        // Services are keyed by their JSON name, each carrying the url given under it.
        assertEquals("/v2/stop", results.CameraServices.get("live_stream_stop_v2").url);
    }
}
