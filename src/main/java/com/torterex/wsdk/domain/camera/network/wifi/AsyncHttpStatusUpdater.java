/*
 * Keeps a camera's status updates arriving through a socket the camera pushes events to, instead
 * of by polling. registerStatus opens a socket to the camera's notification port on a
 * single-thread registration executor, waits for it, and then queues the command's registration.
 * setListener starts a reader on a second executor that turns each received chunk into a payload
 * for the listener, and asks the camera over HTTP to turn notifications on. unregisterStatus turns
 * notifications off, closes the socket and unregisters, in that order on the registration
 * executor, while finish stops both executors and closes the socket directly; the socket field is
 * set only during registration and is read by all these paths.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import com.torterex.common.GPHttpUtil;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.status.ICameraStatusCommand;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterBase;
import com.torterex.wsdk.domain.camera.status.SupportedStatusProvider;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Http implementation of {@link StatusUpdaterBase} that receives status events pushed by the camera over a
 * notification socket.
 */
public class AsyncHttpStatusUpdater extends StatusUpdaterBase {

    private static final String TAG = "AsyncHttpStatusUpdater";

    /**
     * Port for the notification socket; the notify on/off requests put no port in their URL, so
     * they use the HTTP default instead.
     */
    private static final int ASYNC_NOTIFICATION_HTTP_PORT = 8081;

    // 0 for notifications off, 1 for on (we need the values for the http call)
    static final int NOTIFY_OFF = 0;
    static final int NOTIFY_ON = 1;

    private final String mNetworkIdentifier;
    private final SparseIntArray mSupportedStatuses;
    private final String mHostIpAddress;
    private final IHttpClient mHttpClient;
    private Socket mSocket;
    /**
     * Built by inject(), which the constructor calls; every background task in this class is
     * created through it.
     */
    CallableTaskFactory mTaskFactory;

    private EventsListener mListener;

    /**
     * Single-threaded, so the open, register, notify on/off, close and unregister tasks run one at
     * a time in the order they were submitted.
     */
    final ExecutorService mRegistrationExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate thread is needed because the events reader blocks on socket reads for as long as
     * the socket is open; on the registration executor it would hold back every later task.
     */
    final ExecutorService mStatusEventListenerExecutor = Executors.newSingleThreadExecutor();

    private final ICameraNetworkMonitor mCameraNetworkDetector;

    public AsyncHttpStatusUpdater(Context context,
            String networkIdentifier,
            String hostIpAddress,
            IDisconnectionMonitor disconnectionMonitor,
            ICameraNetworkMonitor cameraNetworkDetector,
            @NonNull IHttpClient httpClient,
            boolean fireConnectedStatus) {
        super(context,
                disconnectionMonitor,
                GpNetworkType.WIFI,
                networkIdentifier, fireConnectedStatus);

        mNetworkIdentifier = networkIdentifier;
        mHostIpAddress = hostIpAddress;

        mHttpClient = httpClient;

        mCameraNetworkDetector = cameraNetworkDetector;
        mSupportedStatuses = SupportedStatusProvider.createGpControlHttpSupportedStatus();
        inject();
    }

    void inject(){
        mTaskFactory = new CallableTaskFactory();
    }

    @Override
    protected void doStart() {
        // no-op
    }

    @Override
    protected void doStop() {
        // no-op
    }

    @Override
    public void registerStatus(ICameraStatusCommand command) {
        Future<Socket> socketFuture;
        // The caller blocks until the socket is open or the attempt fails.
        socketFuture = mRegistrationExecutor.submit(mTaskFactory.getOpenSocketTask(mHostIpAddress));
        try {
            mSocket = socketFuture.get();
            Log.d(TAG, "registerStatus socket obtained, socket=" + mSocket);
        } catch (Exception e) {
            // On failure mSocket keeps its earlier value, null on first use, and registration is
            // still queued below; while it stays null, setListener will not start listening.
            Log.d(TAG, "problem getting socket during registration", e);
        }
        mRegistrationExecutor.submit(mTaskFactory.getRegisterUpdaterTask(command, this));
    }

    @Override
    public void unregisterStatus(ICameraStatusCommand command, boolean fireDisconnectedStatus) {
        Log.d(TAG, "unregisterStatus");

        // Blocks until the notify-off request returns, so the camera has been asked to stop
        // pushing before the socket close is queued.
        Future<Integer> responseFuture =
                mRegistrationExecutor.submit(mTaskFactory.getStartNotifyingTask(mHttpClient, mHostIpAddress, NOTIFY_OFF));
        try {
            int response = responseFuture.get();
            if (GPHttpUtil.isSuccess(response)) {
                Log.d(TAG, "status events notification disabled");
            }
        } catch (Exception e) {
            Log.d(TAG, "problem getting responseFuture for notify off: ", e);
        }

        // The close task captures whichever socket is held now, and it and the unregister task run
        // after notify-off because the executor has one thread; mSocket itself is not cleared.
        mRegistrationExecutor.submit(mTaskFactory.getCloseSocketTask(mSocket));
        mRegistrationExecutor.submit(mTaskFactory.getUnregisterUpdaterTask(command, this));

    }

    @Override
    public boolean supportsStatus(int statusId) {
        // SparseIntArray lookup with -1 as the default for missing keys, so an id counts as
        // supported only when it maps to a value other than -1; an absent id returns -1 and gives
        // false.
        return mSupportedStatuses.get(statusId, -1) != -1;
    }

    @Override
    public String getNetworkId() {
        return mNetworkIdentifier;
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");

        // Tasks still queued, such as a pending close or unregister, are dropped. The socket is
        // closed here directly.
        mRegistrationExecutor.shutdownNow();
        mStatusEventListenerExecutor.shutdownNow();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "problem closing socket during finish", e);
            }
        }
    }

    public void setListener(@NonNull EventsListener listener) {
        // Needs a socket from registerStatus; without one the listener is not stored and nothing
        // is started.
        if (mSocket == null) {
            Log.w(TAG, "Can't listen for events before the notification socket is opened");
            return;
        }
        mListener = listener;
        mStatusEventListenerExecutor.submit(mTaskFactory.getStatusEventsListenerTask(mSocket, mListener));
        // The notify-on request is submitted only after the reader task has been submitted to its
        // own executor.
        mRegistrationExecutor.submit(mTaskFactory.getStartNotifyingTask(mHttpClient, mHostIpAddress, NOTIFY_ON));
    }

    static class OpenSocketTask implements Callable<Socket> {
        private final String mHostIpAddress;

        OpenSocketTask(String hostIpAddress) {
            mHostIpAddress = hostIpAddress;
        }

        @Override
        public Socket call() throws Exception {
            // Blocking connect; a failure is thrown out of call and reaches registerStatus through
            // the Future.
            Socket s = new Socket(mHostIpAddress, ASYNC_NOTIFICATION_HTTP_PORT);
            Log.d(TAG, "socket created, s=" + s);
            return s;
        }
    }

    static class CloseSocketTask implements Callable<Void> {
        private Socket mSocket;

        CloseSocketTask(Socket socket) {
            mSocket = socket;
        }

        @Override
        public Void call() throws Exception {
            Log.d(TAG, "closing socket=" + mSocket);
            // Null when registration never obtained a socket.
            if (mSocket != null) {
                mSocket.close();
            }
            return null;
        }
    }

    static class RegisterUpdaterTask implements Callable<Void> {
        private final ICameraStatusCommand mCameraStatusCommand;
        private final AsyncHttpStatusUpdater mAsyncHttpStatusUpdater;

        RegisterUpdaterTask(ICameraStatusCommand cameraStatusCommand, AsyncHttpStatusUpdater asyncHttpStatusUpdater) {
            mCameraStatusCommand = cameraStatusCommand;
            mAsyncHttpStatusUpdater = asyncHttpStatusUpdater;
        }

        @Override
        public Void call() throws Exception {
            mCameraStatusCommand.register(mAsyncHttpStatusUpdater);
            return null;
        }
    }

    static class UnregisterUpdaterTask implements Callable<Void> {
        private final ICameraStatusCommand mCameraStatusCommand;
        private final AsyncHttpStatusUpdater mAsyncHttpStatusUpdater;

        UnregisterUpdaterTask(ICameraStatusCommand cameraStatusCommand, AsyncHttpStatusUpdater asyncHttpStatusUpdater) {
            mCameraStatusCommand = cameraStatusCommand;
            mAsyncHttpStatusUpdater = asyncHttpStatusUpdater;
        }

        @Override
        public Void call() throws Exception {
            mCameraStatusCommand.unregister(mAsyncHttpStatusUpdater);
            return null;
        }
    }

    static class StartNotifyingTask implements Callable<Integer> {
        private final String mHostIpAddress;
        private final int mNotificationStatus;
        private final IHttpClient mHttpClient;

        StartNotifyingTask(IHttpClient httpClient, String hostIpAddress, int status) {
            mHttpClient = httpClient;
            mHostIpAddress = hostIpAddress;
            mNotificationStatus = status;
        }

        @Override
        public Integer call() throws Exception {
            // Stays 0 when the request throws, so the caller gets 0 instead of an HTTP status
            // code.
            int resp = 0;

            String url = String.format(Locale.US,
                    "http://%s/gp/gpControl/notifications?status=%d",
                    mHostIpAddress,
                    mNotificationStatus);
            try {
                // The second field of the returned value is taken as the response code.
                resp = mHttpClient.sendGETHttpResponse(url, 5000).second;
                Log.d(TAG, "rsp for " + url + ": " + resp);
            } catch (Exception e) {
                Log.d(TAG, "exception sending notification: ", e);
            }
            return resp;
        }
    }

    static class StatusEventsListenerTask implements Callable<Void> {
        private final Socket mSocket;
        private final EventsListener mListener;


        StatusEventsListenerTask(Socket socket, @NonNull EventsListener listener) {
            mSocket = socket;
            mListener = listener;
        }

        @Override
        public Void call() throws Exception {
            // One buffer serves every message and is reset after each delivery.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Runs until the socket is closed or the stream ends; closing the socket while a read
            // is blocked makes that read throw, which ends the task.
            while(!mSocket.isClosed()) {
                InputStream inputStream = mSocket.getInputStream();
                byte[] buffer = new byte[2048];
                int count;
                // Reads until nothing more is immediately available, treating whatever arrived in
                // one burst as one message.
                while ((count = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    if (inputStream.available() <= 0)
                        break;
                }
                // End of stream with nothing buffered ends the task; if data was buffered it is
                // delivered first, and the next pass reads -1 on an empty buffer and stops.
                if (count == -1 && output.size() == 0) {
                    break;
                }
                mListener.onReceive(getJsonPayload(output.toString()));
                output.reset();
            }
            return null;
        }

        /**
         * This method subtracts the data information and returns only the json object.
         *
         * @param response
         * @return json response without data info added by camera.
         */
        private String getJsonPayload(String response) {
            // Splits on runs of CR/LF so blank lines vanish, always drops the first line, and
            // joins the rest without separators until a line contained in the text "LENGTH:" is
            // met; e.g. "HDR\r\n{\"a\":1}\r\n" gives {"a":1}.
            String[] str = response.split("[\\r\\n]+");
            StringBuilder payload = new StringBuilder();
            for (int i=1; i < str.length; i++) {
                if("LENGTH:".contains(str[i])) {
                    break;
                }
                payload.append(str[i]);
            }
            return payload.toString();
        }
    }

    static class CallableTaskFactory {
        Callable<Socket> getOpenSocketTask(String hostIpAddress) {
            return new OpenSocketTask(hostIpAddress);
        }

        Callable<Void> getCloseSocketTask(Socket socket) {
            return new CloseSocketTask(socket);
        }

        Callable<Void> getRegisterUpdaterTask(ICameraStatusCommand cameraStatusCommand, AsyncHttpStatusUpdater asyncHttpStatusUpdater) {
            return new RegisterUpdaterTask(cameraStatusCommand, asyncHttpStatusUpdater);
        }

        Callable<Void> getUnregisterUpdaterTask(ICameraStatusCommand cameraStatusCommand, AsyncHttpStatusUpdater asyncHttpStatusUpdater) {
            return new UnregisterUpdaterTask(cameraStatusCommand, asyncHttpStatusUpdater);
        }

        Callable<Integer> getStartNotifyingTask(IHttpClient httpClient, String hostIpAddress, int status) {
            return new StartNotifyingTask(httpClient, hostIpAddress, status);
        }

        Callable<Void> getStatusEventsListenerTask(Socket socket, @NonNull EventsListener listener) {
            return new StatusEventsListenerTask(socket, listener);
        }
    }

    /**
     * Listener to get the status updates from the camera.
     */
    public interface EventsListener {
        /**
         * Receives the extracted payload of one pushed chunk, on the events executor's thread.
         */
        void onReceive(String optionalParameters);
    }

}
