package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;

import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Base of the senders that talk HTTP to a camera at one IP address. Commands run in the form of
 * the concrete sender (visitor), so process is left to the subclasses.
 */
public abstract class HttpSenderBase implements ICameraCommandSender {

    private final String mIpAddress;
    private final IHttpClient mHttpClient;

    protected HttpSenderBase(Context context, String ipAddress, IHttpClient httpClient) {
        mIpAddress = ipAddress;
        mHttpClient = httpClient;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    protected IHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * HTTP holds no connection between commands, so there is nothing to restart.
     */
    @Override
    public void restartCommandSender() {
    }

    @Override
    public void finish() {
    }
}
