package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.util.Pair;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

import org.apache.http.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Sends commands to cameras older than gpControl (HERO3+ and before): GET
 * http://ip:port/&lt;command&gt;?p=&lt;parameter&gt;, where only the HTTP status tells success.
 */
public class LegacyCameraCommandSender extends HttpSenderBase {
    private static final String TAG = LegacyCameraCommandSender.class.getSimpleName();

    private static final int TIMEOUT_MS = 5000;
    /** The commands legacy cameras take over HTTP. */
    static final String[] SUPPORTED_COMMANDS = {
            "LOCAL_INIT_CAMERA", "LOCAL_WIFI", "GPCAMERA_SHUTTER", "GPCAMERA_CHANGE_SETTING",
            "GPCAMERA_SET_DATE_AND_TIME_ID"};

    private final int mPort;
    private volatile int mModelNumber;

    public LegacyCameraCommandSender(Context context, String ipAddress, int port, IHttpClient httpClient) {
        super(context, ipAddress, httpClient);
        mPort = port;
    }

    public void setModelNumber(int modelNumber) {
        mModelNumber = modelNumber;
    }

    @Override
    public boolean isCommandSupported(String commandKey) {
        for (String command : SUPPORTED_COMMANDS) {
            if (command.equals(commandKey)) {
                return true;
            }
        }
        return false;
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
     * @return true if the camera answered with an HTTP success
     */
    public boolean sendCommand(String command, String parameter, ParameterFlag flag) {
        String url = String.format(Locale.US, "http://%s:%d/%s?p=%s", getIpAddress(), mPort, command, parameter);
        try {
            Pair<byte[], Integer> reply = getHttpClient().sendGETHttpResponse(url, TIMEOUT_MS);
            return reply.second / 100 == 2;
        } catch (Exception e) {
            Log.w(TAG, "sendCommand " + command + " (model " + mModelNumber + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Media of legacy cameras is served like gpControl's, from port 8080.
     */
    public String getDCIMRootFormatString() {
        return "http://%1$s:8080/videos/DCIM";
    }

    /**
     * @return the BacPac info, or null when the camera answered but not with it
     * @throws SocketTimeoutException when the camera did not answer in time
     */
    public BackPack getBackPackInfo() throws SocketTimeoutException, ConnectTimeoutException {
        String url = String.format(Locale.US, "http://%s:%d/bacpac/cv", getIpAddress(), mPort);
        try {
            Pair<byte[], Integer> reply = getHttpClient().sendGETHttpResponse(url, TIMEOUT_MS);
            return reply.second / 100 == 2 ? BackPack.parse(reply.first) : null;
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            throw e;
        } catch (Exception e) {
            Log.w(TAG, "getBackPackInfo: " + e.getMessage());
            return null;
        }
    }
}
