/*
 * Stand-in for the action camera: not a camera. A small HTTP server on 127.0.0.1:8080 (the port
 * the camera SDK names; runs point the SDK's camera address at 127.0.0.1 with the system property
 * wsdk.camera.ip) serving the gpControl endpoints the SDK calls:
 * - GET /gp/gpControl: the settings JSON (schema of GsonSettingModels; firmware HD4.02.05.00.00,
 *   modes Video/Photo/Burst, a resolution setting (id 2), the Wi-Fi commands below);
 * - GET /gp/gpControl/status: {"status":{"<id>":v},"settings":{"<id>":v}} from its own state
 *   (8 busy, 10 shutter, 38 photos, 43 mode group, 44 sub-mode, 45 locate, 2/70 battery,
 *   33 SD card OK, 54 free space, 55 stream supported, 60 poll interval);
 * - GET /gp/gpControl/command/mode?p=G, /command/sub_mode?mode=G&sub_mode=S, /command/shutter?p=1|0,
 *   /command/system/locate?p=, /command/system/sleep, /command/setup/date_time?p=,
 *   /command/set_client_info, /setting/<id>/<v>,
 *   /execute?p1=gpStream&c1=restart|stop: change that state and answer {"status":0}.
 * The shutter in the video group starts/stops a recording (busy while recording); in the photo
 * group it takes a picture. While the preview is on, it streams it (PreviewStreamSender) to UDP
 * 127.0.0.1:8554. While setNotAnswering(true), requests get no answer until the caller's
 * timeout. Anything else is answered 404. start(context) also puts the phone on the camera's Wi-Fi
 * and lists the phone's AVC decoder that shows the preview.
 */
package com.telnonex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInActionCamera {

    /** A BSSID with a camera maker's OUI. */
    public static final String BSSID = "d8:96:85:00:00:01";
    public static final int PORT = 8080;
    public static final int PREVIEW_PORT = 8554;
    private static final String PREFIX = "/gp/gpControl";

    private static final String SETTINGS_JSON = "{\"version\":5.0,\"schema_version\":2,"
            + "\"modes\":["
            + "{\"value\":0,\"path_segment\":\"video\",\"display_name\":\"Video\",\"settings\":["
            + "{\"path_segment\":\"sub_mode\",\"display_name\":\"Video mode\",\"id\":70,\"options\":[{\"display_name\":\"Video\",\"value\":0}]},"
            + "{\"path_segment\":\"resolution\",\"display_name\":\"Resolution\",\"id\":2,\"options\":[{\"display_name\":\"4K\",\"value\":1},{\"display_name\":\"1080\",\"value\":9}]}]},"
            + "{\"value\":1,\"path_segment\":\"photo\",\"display_name\":\"Photo\",\"settings\":["
            + "{\"path_segment\":\"sub_mode\",\"display_name\":\"Photo mode\",\"id\":68,\"options\":[{\"display_name\":\"Single\",\"value\":0}]}]},"
            + "{\"value\":2,\"path_segment\":\"multi_shot\",\"display_name\":\"Multi-Shot\",\"settings\":["
            + "{\"path_segment\":\"sub_mode\",\"display_name\":\"Multi-Shot mode\",\"id\":69,\"options\":[{\"display_name\":\"Burst\",\"value\":0}]}]}],"
            + "\"filters\":[],\"display_hints\":[],"
            + "\"commands\":["
            + command("GPCAMERA_MODE", "/command/mode") + ","
            + command("GPCAMERA_SHUTTER", "/command/shutter") + ","
            + command("GPCAMERA_PREVIEW_ENABLED", "/execute") + ","
            + command("GPCAMERA_POWER_ID", "/command/system/sleep") + ","
            + command("GPCAMERA_LOCATE_ID", "/command/system/locate") + ","
            + command("GPCAMERA_CHANGE_SETTING", "/setting") + ","
            + command("GPCAMERA_SET_DATE_AND_TIME_ID", "/command/setup/date_time") + ","
            + command("GPCAMERA_ANALYTICS_SET_CLIENT_INFO", "/command/set_client_info") + "],"
            + "\"info\":{\"model_number\":13,\"model_name\":\"Stand-in\",\"firmware_version\":\"HD4.02.05.00.00\","
            + "\"serial_number\":\"SI0000000001\",\"ap_mac\":\"d89685000001\",\"ap_ssid\":\"StandInCam\","
            + "\"ap_has_default_credentials\":\"0\"}}";

    private final HttpServer mServer;
    private int mModeGroup = 0;
    private int mSubMode = 0;
    private boolean mRecording;
    private int mPhotosTaken;
    private boolean mPreviewOn;
    private boolean mLocateOn;
    private boolean mSleeping;
    private String mDateTime = "%00%00%00%00%00%00";
    private final Map<String, Integer> mSettings = new LinkedHashMap<>();
    private volatile boolean mNotAnswering;

    /**
     * Starts the camera, with the phone on its Wi-Fi and the phone's AVC decoder listed.
     */
    public static StandInActionCamera start(Context context) throws IOException {
        joinWifi(context, BSSID);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        return start();
    }

    /**
     * Puts the phone on the given access point, which a scan also finds.
     */
    public static void joinWifi(Context context, String bssid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid(bssid)
                .setSsid("StandInCam".getBytes(StandardCharsets.UTF_8)).build());
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "StandInCam";
        result.level = -50;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    /**
     * Starts the camera on 127.0.0.1:8080.
     */
    public static StandInActionCamera start() throws IOException {
        return new StandInActionCamera();
    }

    private StandInActionCamera() throws IOException {
        mSettings.put("2", 1);
        mSettings.put("68", 0);
        mSettings.put("69", 0);
        mSettings.put("70", 0);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        synchronized (this) {
            mPreviewOn = false;
        }
        mServer.stop(0);
        ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    public synchronized int getModeGroup() {
        return mModeGroup;
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    public synchronized int getPhotosTaken() {
        return mPhotosTaken;
    }

    public synchronized boolean isPreviewOn() {
        return mPreviewOn;
    }

    public synchronized boolean isLocateOn() {
        return mLocateOn;
    }

    public synchronized boolean isSleeping() {
        return mSleeping;
    }

    public synchronized String getDateTime() {
        return mDateTime;
    }

    public synchronized int getSetting(String id) {
        return mSettings.get(id);
    }

    /**
     * While true, requests are held unanswered, as by a camera out of range.
     */
    public void setNotAnswering(boolean notAnswering) {
        mNotAnswering = notAnswering;
    }

    private static String command(String key, String url) {
        return "{\"key\":\"" + key + "\",\"display_name\":\"" + key + "\",\"url\":\"" + url
                + "\",\"network_types\":[\"wifi\"],\"widget_type\":\"button\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (mNotAnswering) {
                // Unlike a camera that is really out of range, the connection here is accepted.
                // Each request then waits 15 seconds, gets no response and has its connection
                // closed in the finally block. The wait covers only requests that arrive while the
                // flag is set, so clearing it does not release requests already waiting.
                Thread.sleep(15000);
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = path.startsWith(PREFIX) ? answer(path.substring(PREFIX.length()), query) : null;
            if (body == null) {
                send(exchange, 404, "{\"status\":1}");
            } else {
                send(exchange, 200, body);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private synchronized String answer(String path, Map<String, String> query) {
        String ok = "{\"status\":0}";
        if (path.isEmpty() || path.equals("/")) {
            return SETTINGS_JSON;
        } else if (path.equals("/status")) {
            return status();
        } else if (path.equals("/command/mode") && query.containsKey("p")) {
            mModeGroup = Integer.parseInt(query.get("p"));
            mSubMode = 0;
            return ok;
        } else if (path.equals("/command/sub_mode") && query.containsKey("mode") && query.containsKey("sub_mode")) {
            mModeGroup = Integer.parseInt(query.get("mode"));
            mSubMode = Integer.parseInt(query.get("sub_mode"));
            return ok;
        } else if (path.equals("/command/shutter") && query.containsKey("p")) {
            boolean pressed = "1".equals(query.get("p"));
            if (mModeGroup == 0) {
                // The Multi-Shot group (2, Burst) counts like the photo group, one picture per
                // press, whereas a burst on a camera takes several pictures per press.
                mRecording = pressed;
            } else if (pressed) {
                mPhotosTaken++;
            }
            return ok;
        } else if (path.equals("/execute") && "gpStream".equals(query.get("p1"))) {
            boolean wasOn = mPreviewOn;
            mPreviewOn = "restart".equals(query.get("c1"));
            if (mPreviewOn && !wasOn) {
                sendPreview();
            }
            return ok;
        } else if (path.equals("/command/system/locate") && query.containsKey("p")) {
            mLocateOn = "1".equals(query.get("p"));
            return ok;
        } else if (path.equals("/command/system/sleep")) {
            mSleeping = true;
            return ok;
        } else if (path.equals("/command/setup/date_time") && query.containsKey("p")) {
            mDateTime = query.get("p");
            return ok;
        } else if (path.equals("/command/set_client_info")) {
            return ok;
        } else if (path.matches("/setting/\\d+/\\d+")) {
            String[] parts = path.split("/");
            mSettings.put(parts[2], Integer.parseInt(parts[3]));
            return ok;
        }
        return null;
    }

    private String status() {
        StringBuilder settings = new StringBuilder();
        for (Map.Entry<String, Integer> setting : mSettings.entrySet()) {
            settings.append(settings.length() == 0 ? "" : ",")
                    .append('"').append(setting.getKey()).append("\":").append(setting.getValue());
        }
        // Battery (2 and 70), SD card state (33), free space (54), stream support (55) and poll
        // interval (60) are fixed here. Free space therefore stays at 1000000 however many photos
        // or recordings are made, unlike on a camera, where recording uses up card space.
        return "{\"status\":{\"2\":3,\"8\":" + (mRecording ? 1 : 0) + ",\"10\":" + (mRecording ? 1 : 0)
                + ",\"33\":0,\"38\":" + mPhotosTaken + ",\"40\":\"" + mDateTime + "\",\"43\":" + mModeGroup
                + ",\"44\":" + mSubMode + ",\"45\":" + (mLocateOn ? 1 : 0) + ",\"54\":1000000,\"55\":1,\"60\":500,\"70\":100},"
                + "\"settings\":{" + settings + "},"
                + "\"state\":{\"shutdown_pending\":" + mSleeping + "}}";
    }

    /** Streams the preview, a second of it at a time, for as long as it is on. */
    private void sendPreview() {
        Thread sender = new Thread(() -> {
            try {
                while (isPreviewOn()) {
                    // The preview is not live video: each second the same generated 30-frame,
                    // 432x240 clip is sent again, and the resolution setting has no effect on it.
                    PreviewStreamSender.send(PREVIEW_PORT, 432, 240, 30);
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "stand-in camera preview");
        sender.setDaemon(true);
        sender.start();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
