package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;

import java.io.IOException;
import java.util.Locale;

/**
 * Sends commands to a camera that speaks gpControl: GET http://ip:8080/gp/gpControl/command/...
 * answered by a JSON status.
 */
public class GpControlHttpCommandSender extends HttpSenderBase {
    private static final String TAG = GpControlHttpCommandSender.class.getSimpleName();

    private static final String GPCONTROL_PREFIX = "/gp/gpControl";
    private static final int TIMEOUT_MS = 5000;

    private final String mMacAddress;

    public GpControlHttpCommandSender(Context context, String ipAddress, String macAddress, IHttpClient httpClient) {
        super(context, ipAddress, httpClient);
        mMacAddress = macAddress;
    }

    @Override
    public boolean isCommandSupported(String commandKey) {
        return CommandConfig.getWifiSupportedCommands().contains(commandKey);
    }

    @Override
    public boolean isCommandAvailable(String commandKey) {
        return isCommandSupported(commandKey);
    }

    @Override
    public <T> CameraCommandResult<T> process(ICameraCommand<T> command) {
        return command.execute(this);
    }

    /**
     * Sends a command whose path already holds any query, e.g. "/command/shutter?p=1".
     *
     * @return true if the camera accepted it (HTTP success and status 0)
     */
    public boolean sendCommand(String command) {
        try {
            getHttpClient().sendToBoss(getIpAddress(), GPCONTROL_PREFIX + command, TIMEOUT_MS, TIMEOUT_MS);
            return true;
        } catch (IOException | StatusResponseException e) {
            Log.w(TAG, "sendCommand " + command + " to " + mMacAddress + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends a command with one parameter, e.g. ("/command/mode", "1") as "/command/mode?p=1".
     */
    public boolean sendCommand(String command, String value) {
        return sendCommand(command + "?p=" + value);
    }

    /**
     * GETs a URL whose "%1$s" is the camera's address and hands the body to the handler.
     */
    public <T> HttpResponse<T> send(String urlFormat, int connectTimeout, int readTimeout,
                                    IHttpResponseHandler<T> handler) throws IOException {
        String url = String.format(Locale.US, urlFormat, getIpAddress());
        return getHttpClient().send(url, connectTimeout, readTimeout, handler);
    }
}
