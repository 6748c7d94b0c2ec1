/*
 * Holds two sockets to one address, opened at construction through the socket factory of a given
 * Android Network: one on port 80 and one on port 8080, so both connections go over that network.
 * Construction either yields both sockets or closes the first and throws.
 */
package com.torterex.wsdk.domain.camera;

import android.annotation.TargetApi;
import android.net.Network;
import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * An implementation of {@link IHttpClient} that is tied to a {@link Network}.  Opens one
 * socket to port 80 and one to port 8080 when constructed.
 */
@TargetApi(21)
public class NetworkSocketHttpClient implements IHttpClient {

    private final Socket mStandardSocket;
    private final Socket mLinuxSocket;

    public NetworkSocketHttpClient(Network network, InetAddress address) throws IOException {
        mStandardSocket = network.getSocketFactory().createSocket(address, 80);
        try {
            // If the second connect fails, the port-80 socket that is already open is closed
            // before rethrowing, so a failed constructor leaves no socket open. A close error is
            // ignored, so the caller sees the original connect exception.
            mLinuxSocket = network.getSocketFactory().createSocket(address, 8080);
        } catch (IOException e) {
            try {
                mStandardSocket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    @Override
    public <T> HttpResponse<T> send(String uri, int conTimeout, int readTimeout, IHttpResponseHandler<T> responseHandler) throws IOException {
        return null;
    }

    @Override
    public Pair<byte[], Integer> sendGETHttpResponse(String uri, int timeout) throws ConnectTimeoutException, SocketTimeoutException, Exception {
        return null;
    }

    @Override
    public void sendToBoss(String host, String command, int conTimeout, int readTimeout) throws IOException, StatusResponseException {

    }
}
