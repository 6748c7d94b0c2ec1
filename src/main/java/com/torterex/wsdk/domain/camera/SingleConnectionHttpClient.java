/*
 * An enum with one constant serves as the process-wide HTTP client for the camera. send opens a
 * fresh HttpURLConnection per call and hands a 2xx body to a handler the caller supplies.
 * sendGETHttpResponse goes through one shared Apache DefaultHttpClient on port 80 and returns the
 * raw bytes with the status. sendToBoss targets port 8080 and turns a non-zero status in the reply
 * into a thrown exception. The Apache client is the only shared state, and its timeouts are
 * changed and restored under the instance lock.
 */
package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Singleton HTTP client to the camera.
 */
public enum SingleConnectionHttpClient implements IHttpClient {
    Instance;

    public static final String TAG = SingleConnectionHttpClient.class.getSimpleName();

    private static final int CAMERA_HTTP_TIMEOUT = 5000;

    private final DefaultHttpClient mClient;
    private SingleConnectionHttpClient() {
        mClient = newInstance(80);
    }

    @Override
    public <T> HttpResponse<T> send(String path, int timeout, int xferTimeout, IHttpResponseHandler<T> responseHandler) throws IOException {
        Log.i(TAG, "Sending GET to: " + path);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(xferTimeout);
            int status = conn.getResponseCode();
            Log.i(TAG, "response code: " + status);
            //return a response with null object for errors.
            if (status > 0 && status / 100 == 2) {
                T response = responseHandler.handleResponse(conn.getInputStream());
                return new HttpResponse<>(status, response);
            } else {
                return new HttpResponse<>(status, null);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    @Override
    public final synchronized Pair<byte[], Integer> sendGETHttpResponse(String uri, int timeout) throws Exception  {
        // Passing 5000 leaves the params untouched. Any other value, say 2000, sets both the
        // connect and read timeouts to 2000 for this call, and the finally block puts them back to
        // 5000 even if the request throws. Synchronization keeps one caller's timeout out of
        // another caller's request.
        boolean reset = timeout != CAMERA_HTTP_TIMEOUT;
        if (reset) {
            HttpParams params = mClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            mClient.setParams(params);
        }
        try {
            return sendGETHttpResponse(uri);
        } finally {
            if (reset) {
                HttpParams params = mClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, CAMERA_HTTP_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, CAMERA_HTTP_TIMEOUT);
                mClient.setParams(params);
            }
        }
    }

    private final Pair<byte[], Integer> sendGETHttpResponse(String uri) throws ConnectTimeoutException,
            SocketTimeoutException, Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        byte[] replyData = new byte[0];

        try {
            // This is a process-wide system property, so setting it here affects more than this
            // request.
            System.setProperty("http.keepAlive", "true");
            HttpGet get = new HttpGet(uri);

            org.apache.http.HttpResponse response = mClient.execute(get);

            int statusCode = response.getStatusLine().getStatusCode();

            if ((statusCode / 100) != 2) {
                // Aborting releases the connection without reading the error body. The caller gets
                // an empty array paired with the status.
                get.abort();
                return new Pair<>(replyData, statusCode);
            }

            // getContentLength is -1 when the length is unknown, which falls back to a 4096-byte
            // buffer; a known length of 1500 gives a 1500-byte buffer. The buffer only sizes each
            // read, and the loop still reads to the end of the stream.
            int bufferSize = (int) response.getEntity().getContentLength();
            if (bufferSize <= 0)
                bufferSize = 4 * 1024;

            in = response.getEntity().getContent();
            byte buffer[] = new byte[bufferSize];

            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, len);

            baos.flush();

            replyData = baos.toByteArray();

            return new Pair<>(replyData, statusCode);

        } catch (ConnectTimeoutException cte) {
            throw cte;
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (SocketException sex) {
            // A message containing ETIMEDOUT is rethrown as SocketTimeoutException, so callers
            // handle it like a read timeout. Any other message, or a null or empty one, becomes a
            // plain Exception carrying the same message.
            String msg = sex.getMessage();
            if (TextUtils.isEmpty(msg) == false) {
                if (msg.contains("ETIMEDOUT")) {
                    throw new SocketTimeoutException(sex.getMessage());
                }
                throw new Exception(sex.getMessage());
            }
            throw new Exception(sex.getMessage());
        } catch (Exception ex) {
            throw ex;
        } finally {
            GPStreamUtil.closeQuietly(in);
            GPStreamUtil.closeQuietly(baos);
        }
    }

    @Override
    public void sendToBoss(String ipAddress, String command, int timeout, int xferTimeout) throws IOException, StatusResponseException {
        HttpURLConnection conn = null;
        try {
            // The command is appended right after the port, so it must supply the whole path and
            // query.
            String url = "http://" + ipAddress + ":8080" + command;
            Log.i(TAG, "sendGpExec " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(xferTimeout);
            int responseCode = conn.getResponseCode();
            //handle http errors
            if (responseCode >= 400) {
                throw new IOException("sendGET" + " HTTP error " + responseCode);
            }
            //get response and parse status
            StatusResponseException response = new StatusResponseException()
                    .fill(GPStreamUtil.readString(conn.getInputStream()));
            // The parsed reply object is itself the exception. A status of 0 means success and the
            // method returns normally; any other status throws that same object.
            if (response.getStatus() != 0) {
                //boss error
                Log.e(TAG, "gpExec error status " + response.getStatus());
                throw response;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds the shared client with HTTP/1.1, fixed 5000 ms timeouts, stale-connection checking
     * off, and plain http mapped to the given port. With a maximum of one total connection,
     * concurrent requests through this client wait for that single connection to be released.
     */
    private static DefaultHttpClient newInstance(int port) {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CAMERA_HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, CAMERA_HTTP_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Set the specified port in the scheme registry.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
        ConnManagerParams.setMaxTotalConnections(params, 1);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);


        return new DefaultHttpClient(cm, params);
    }

}
