/*
 * Fetches the settings JSON over HTTP up to three times, one second apart, and buffers the whole
 * body so the same bytes can both build the definition and be written to the cache. A null body,
 * an IOException or a NeedsRetryException each count as a failed attempt. An interrupt during the
 * pause stops the loop at once and restores the thread's interrupt flag.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.support.annotation.Nullable;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a gpControl camera's definition from the settings JSON it serves, and caches that JSON
 * under the camera's firmware version (the BLE connection reads it from there).
 */
class InitHelperGpControl {
    private static final String TAG = "InitHelperGpControl";

    private static final String SETTINGS_URL = "http://%1$s:8080/gp/gpControl";
    private static final int MAX_ATTEMPTS = 3;
    /**
     * With 3 attempts there are at most 2 pauses, about 2 s of waiting in total.
     */
    private static final int RETRY_BACKOFF_MS = 1000;
    /**
     * The same 10 s limit is used both for connecting and for reading.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context mContext;
    private final ILabelLookup mLabelLookup;
    private final CameraDefinitionHelper mHelper = new CameraDefinitionHelper();

    InitHelperGpControl(Context context, ILabelLookup labelLookup) {
        mContext = context;
        mLabelLookup = labelLookup;
    }

    /**
     * @return the definition, or null when the camera gave no usable settings JSON
     */
    @Nullable
    CameraDefinition fetchCameraDefinition(GpControlHttpCommandSender sender) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpResponse<byte[]> response = sender.send(SETTINGS_URL, TIMEOUT_MS, TIMEOUT_MS, new IHttpResponseHandler<byte[]>() {
                    @Override
                    public byte[] handleResponse(InputStream inputStream) throws IOException {
                        // Reads the stream to its end in 4 KB chunks; the byte array is needed
                        // because the body is read twice below.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        return out.toByteArray();
                    }
                });
                byte[] json = response.getBody();
                if (json != null) {
                    // Parsed before caching, so if parsing throws, nothing is saved and the next
                    // attempt runs.
                    CameraDefinition definition = mHelper.createCameraDefinition(mContext, new ByteArrayInputStream(json), mLabelLookup);
                    // Saved under the version the parsed definition reports, from a fresh stream
                    // over the same bytes, because the first stream has been consumed.
                    mHelper.saveCachedSettingsProto(mContext, definition.getCameraFirmwareVersion(), new ByteArrayInputStream(json));
                    return definition;
                }
                // Reached when the body is null, meaning the request did not succeed; control
                // falls through to the pause and the next attempt.
                Log.w(TAG, "fetchCameraDefinition: HTTP " + response.getResponseCode());
            } catch (IOException | CameraDefinitionHelper.NeedsRetryException e) {
                Log.w(TAG, "fetchCameraDefinition: attempt " + attempt + " failed, " + e);
            }
            try {
                // No pause after the last attempt, so a complete failure returns without the extra
                // second.
                if (attempt < MAX_ATTEMPTS) {
                    Thread.sleep(RETRY_BACKOFF_MS);
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's flag; setting it again lets
                // callers still see the interrupt.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
