/*
 * Keeps one process-wide controller that finds a camera on the current Wi-Fi network, connects to
 * it, and sends it mode and shutter commands. startScanning starts discovery and arms a 15-second
 * timeout on a private background thread. The first discovery change stops discovery and runs a
 * blocking connect on that thread; on success it stores the camera, its request and the
 * status-updating GUID, and a shared observer then reports readiness and power loss. Commands go
 * out as service intents whose results return through ResultReceivers to one optional listener per
 * kind of action. disconnectCamera tears down the connection and the background thread, and
 * startScanning rebuilds the thread.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.ICameraObserver;
import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.service.C2Service;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class GoProCameraManager {

    private static final String TAG = GoProCameraManager.class.getSimpleName();

    /**
     * Static and assigned on each construction; construction only happens through getInstance, so
     * this holds the application context of the first caller.
     */
    private static Context mContext;
    /**
     * The single instance, created lazily under the class lock in getInstance.
     */
    private static GoProCameraManager mGoProCameraManager;

    private GpCameraDiscoverer mGpCameraDiscoverer;
    private GpCameraConnector mGpConnector;
    private GoProCamera mGoProCamera;
    /**
     * GUID returned by startStatusUpdating; disconnectCamera passes it back to stop those same
     * status updates.
     */
    private String mRequesterGUID;
    /**
     * Filled together with mGoProCamera after a successful connect; disconnectCamera needs this
     * request to cancel the connection.
     */
    private GpConnectionRequest mGpConnectionRequest;
    private GpConnectionResponse mGpConnectionResponse;

    /**
     * Runs the blocking connect call and the scan timeout; null between disconnectCamera and the
     * next startScanning.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Delay in milliseconds before a scan that has not connected is stopped and reported as not
     * found.
     */
    private static final int SCAN_TIMEOUT = 15 * 1000; // 15 seconds

    /**
     * Makes the disconnection callback fire once per loss of power: it is set after
     * goProCameraDisconnected is sent and cleared when the camera reports ready again. Example:
     * two power-off updates in a row give one callback, while a ready update between them allows a
     * second.
     */
    private boolean mHasSentDisconnectionNotice;

    /**
     * Optional callbacks, one slot per kind of event; a later setter call replaces the earlier
     * listener, and null silences that event.
     */
    private GoProCameraManagerListener mGoProCameraManagerListener;
    private GoProTakePictureListener mGoProTakePictureListener;
    private GoProStartRecordListener mGoProStartRecordListener;
    private GoProStopRecordListener mGoProStopRecordListener;
    private GoProPhotoModeListener mGoProPhotoModeListener;
    private GoProVideoModeListener mGoProVideoModeListener;

    /**
     * Private, so instances come only from getInstance; the background thread starts at once so a
     * first scan can arm its timeout.
     */
    private GoProCameraManager(Context context) {
        mContext = context;
        startBackgroundThread();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument. Keeping the application context means the singleton does not hold an
     * Activity.
     */
    public static synchronized GoProCameraManager getInstance(Context context) {
        if (mGoProCameraManager == null) {
            mGoProCameraManager = new GoProCameraManager(context.getApplicationContext());
        }
        return mGoProCameraManager;
    }

    public void setGoProCameraManagerListener(GoProCameraManagerListener goProCameraManagerListener) {
        mGoProCameraManagerListener = goProCameraManagerListener;
    }

    public void setGoProTakePictureListener(GoProTakePictureListener goProTakePictureListener) {
        mGoProTakePictureListener = goProTakePictureListener;
    }

    public void setGoProStartRecordListener(GoProStartRecordListener goProStartRecordListener) {
        mGoProStartRecordListener = goProStartRecordListener;
    }

    public void setGoProStopRecordListener(GoProStopRecordListener goProStopRecordListener) {
        mGoProStopRecordListener = goProStopRecordListener;
    }

    public void setGoProPhotoModeListener(GoProPhotoModeListener goProPhotoModeListener) {
        mGoProPhotoModeListener = goProPhotoModeListener;
    }

    public void setGoProVideoModeListener(GoProVideoModeListener goProVideoModeListener) {
        mGoProVideoModeListener = goProVideoModeListener;
    }

    /**
     * The Handler is bound to the new thread's Looper, so everything posted to mBackgroundHandler
     * runs off the main thread. That includes the connect task, the timeout and the listener
     * callbacks they make.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("GoProCameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run before the Looper exits, and join waits for that.
     * The fields are cleared only after join returns normally, so an interrupted join leaves them
     * set and startScanning will not create a second thread.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts discovery from a clean state: it drops any current camera, ensures the background
     * thread exists, replaces the discoverer and re-arms the timeout.
     */
    public void startScanning() {
        // Disconnecting stops the background thread, so do it before making sure the thread runs
        if (mGoProCamera != null) {
            disconnectCamera();
        }
        if (mBackgroundThread == null) {
            startBackgroundThread();
        }
        // The old discoverer is stopped before being replaced so it cannot keep delivering records
        // to the shared discovery listener.
        if (mGpCameraDiscoverer != null) {
            mGpCameraDiscoverer.stopDiscovery();
        }
        mGpCameraDiscoverer = new GpCameraDiscoverer(mContext, EnumSet.of(GpNetworkType.WIFI), mDiscoveryListener);
        mGpCameraDiscoverer.startDiscovery();
        if (mBackgroundHandler != null) {
            // Removing first means a repeated startScanning leaves only one pending timeout, not
            // an earlier one that would fire too soon.
            mBackgroundHandler.removeCallbacks(mScanTimeoutTimer);
            mBackgroundHandler.postDelayed(mScanTimeoutTimer, SCAN_TIMEOUT);
        }
    }

    /**
     * Called by the timeout or by the caller. It reports goProCameraNotFound only when no camera
     * is connected, so stopping after a successful connect stays silent.
     */
    public void stopScanning() {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacks(mScanTimeoutTimer);
        }
        if (mGpCameraDiscoverer != null) {
            mGpCameraDiscoverer.stopDiscovery();
        }
        if (mGoProCamera == null) {
            if (mGoProCameraManagerListener != null) {
                mGoProCameraManagerListener.goProCameraNotFound();
            }
        }
    }

    /**
     * Expects a connected camera, because it uses the connector, request, GUID and camera stored
     * by a successful connect. Status updates stop under the same GUID and the observer is removed
     * before finish, so no further observer callbacks come from this camera. Stopping the
     * background thread also makes later discovery callbacks return early.
     */
    public void disconnectCamera() {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacks(mScanTimeoutTimer);
        }
        if (mGpCameraDiscoverer != null) {
            mGpCameraDiscoverer.stopDiscovery();
            mGpCameraDiscoverer = null;
        }
        mGpConnector.cancelConnect(mGpConnectionRequest, mConnectionListener);
        mGoProCamera.stopStatusUpdating(mRequesterGUID);
        mGoProCamera.unregisterObserver(mCameraObserver);
        mGoProCamera.finish();
        mGoProCamera = null;
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
    }

    /**
     * Changes the mode in two steps: the photo mode group is set first, and the specific photo
     * mode is sent only when that returns result code 1 and a camera is still connected. The
     * listener gets true only if both steps return 1. With no camera the method returns without
     * any callback, unlike the shutter methods.
     */
    public void setPhotoMode() {
        if (mGoProCamera != null) {
            Log.i(TAG, "Setting photo mode");
            // The camera's current mode already matches, so success is reported without sending
            // any command.
            if (mGoProCamera.getMode() == CameraModes.Photo) {
                Log.i(TAG, "Photo mode already set");
                if (mGoProPhotoModeListener != null) {
                    mGoProPhotoModeListener.goProPhotoModeSet(true);
                }
                return;
            }
            Intent intent = C2Service.newSetModeGroupCommand(mContext, mGoProCamera.getGuid(), CameraModes.ModeGroup.Photo);
            // new Handler() binds to the calling thread's Looper, so the result arrives on that
            // thread, and the calling thread must have a Looper.
            intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    // The camera can be disconnected while the first command runs; this check then
                    // skips the second command and reports false.
                    if (resultCode == 1 && mGoProCamera != null) {
                        Intent intent = C2Service.newSetModeCommand(mContext, mGoProCamera.getGuid(), CameraModes.Photo);
                        intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                if (mGoProPhotoModeListener != null) {
                                    if (resultCode == 1) {
                                        Log.i(TAG, "Photo mode set");
                                        mGoProPhotoModeListener.goProPhotoModeSet(true);
                                    } else {
                                        mGoProPhotoModeListener.goProPhotoModeSet(false);
                                    }
                                }
                            }
                        });
                        mContext.startService(intent);
                    } else {
                        if (mGoProPhotoModeListener != null) {
                            mGoProPhotoModeListener.goProPhotoModeSet(false);
                        }
                    }
                }
            });
            mContext.startService(intent);
        }
    }

    /**
     * Follows the same two-step sequence, checks and callbacks as setPhotoMode, using the video
     * mode group and the video mode.
     */
    public void setVideoMode() {
        if (mGoProCamera != null) {
            Log.i(TAG, "Setting video mode");
            if (mGoProCamera.getMode() == CameraModes.Video) {
                Log.i(TAG, "Video mode already set");
                if (mGoProVideoModeListener != null) {
                    mGoProVideoModeListener.goProVideoModeSet(true);
                }
                return;
            }
            Intent intent = C2Service.newSetModeGroupCommand(mContext, mGoProCamera.getGuid(), CameraModes.ModeGroup.Video);
            intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (resultCode == 1 && mGoProCamera != null) {
                        Intent intent = C2Service.newSetModeCommand(mContext, mGoProCamera.getGuid(), CameraModes.Video);
                        intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                if (mGoProVideoModeListener != null) {
                                    if (resultCode == 1) {
                                        Log.i(TAG, "Video mode set");
                                        mGoProVideoModeListener.goProVideoModeSet(true);
                                    } else {
                                        mGoProVideoModeListener.goProVideoModeSet(false);
                                    }
                                }
                            }
                        });
                        mContext.startService(intent);
                    } else {
                        if (mGoProVideoModeListener != null) {
                            mGoProVideoModeListener.goProVideoModeSet(false);
                        }
                    }
                }
            });
            mContext.startService(intent);
        }
    }

    /**
     * Sends the shutter toggle only when isCameraReady passes; otherwise the listener gets false
     * at once. Result code 1 maps to true and any other code to false.
     */
    public void takePicture() {
        if (isCameraReady()) {
            Log.i(TAG, "Take Picture");
            Intent intent = C2Service.newToggleShutterCommand(mContext, mGoProCamera.getGuid());
            intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (mGoProTakePictureListener != null) {
                        mGoProTakePictureListener.goProPhotoTaken(resultCode == 1);
                    }
                }
            });
            mContext.startService(intent);
        } else {
            if (mGoProTakePictureListener != null) {
                mGoProTakePictureListener.goProPhotoTaken(false);
            }
        }
    }

    /**
     * Sends the same toggle command as takePicture and stopRecording, so the command itself does
     * not choose between starting and stopping; the effect depends on the camera's state. The
     * listener only learns whether the command returned 1.
     */
    public void startRecording() {
        if (isCameraReady()) {
            Log.i(TAG, "Start Recording");
            Intent intent = C2Service.newToggleShutterCommand(mContext, mGoProCamera.getGuid());
            intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (mGoProStartRecordListener != null) {
                        mGoProStartRecordListener.goProRecordStarted(resultCode == 1);
                    }
                }
            });
            mContext.startService(intent);
        } else {
            if (mGoProStartRecordListener != null) {
                mGoProStartRecordListener.goProRecordStarted(false);
            }
        }
    }

    /**
     * Sends the same toggle command as startRecording; the result code and data are logged before
     * the listener gets true for code 1.
     */
    public void stopRecording() {
        if (isCameraReady()) {
            Log.i(TAG, "Stop Recording");
            Intent intent = C2Service.newToggleShutterCommand(mContext, mGoProCamera.getGuid());
            intent = C2Service.withResult(intent, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    Log.i(TAG, "In onReceiveResult: " + resultCode + " " + resultData);
                    if (mGoProStopRecordListener != null) {
                        mGoProStopRecordListener.goProRecordStopped(resultCode == 1);
                    }
                }
            });
            mContext.startService(intent);
        } else {
            if (mGoProStopRecordListener != null) {
                mGoProStopRecordListener.goProRecordStopped(false);
            }
        }
    }

    /**
     * All four checks must pass: the camera object exists, is attached, is ready and passes
     * isBOSSReady. The shutter methods report false otherwise.
     */
    private boolean isCameraReady() {
        return mGoProCamera != null && mGoProCamera.isCameraAttached() && mGoProCamera.isCameraReady() && mGoProCamera.isBOSSReady();
    }

    /**
     * Posted with the SCAN_TIMEOUT delay and run on the background thread, so goProCameraNotFound
     * from this path arrives off the main thread. A successful connect removes it.
     */
    private Runnable mScanTimeoutTimer = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Hit scan timeout searching for GoPro");
            stopScanning();
        }
    };

    /**
     * Only logs connection progress; it changes no state and calls no listener, and the Wi-Fi
     * pairing callback does nothing.
     */
    private IConnectionListener mConnectionListener = new IConnectionListener() {
        @Override
        public void onWifiPairingNeeded(IWifiPairingHelper pairHelper, int algorithmId) {
        }

        @Override
        public void onConnectionStatusChanged(int status) {
            switch (status) {
                case 1: {
                    Log.i(TAG, "Connecting to GoPro");
                    break;
                }
                case 2: {
                    Log.i(TAG, "Connected to GoPro");
                    break;
                }
                case 3: {
                    Log.i(TAG, "Disconnected from GoPro during connection process");
                    break;
                }
                default: {
                    Log.i(TAG, "Error connecting to GoPro");
                }
            }
        }
    };

    /**
     * Observes the connected camera and acts only on the CameraReady and CameraPower fields; any
     * other fields in the set are ignored.
     */
    private ICameraObserver mCameraObserver = new ICameraObserver() {
        @Override
        public void onDataChanged(GoProCamera goProCamera, CameraFacade cameraFacade, EnumSet<CameraFields> enumSet) {
            Iterator<CameraFields> enumSetIterator = enumSet.iterator();
            while (enumSetIterator.hasNext()) {
                CameraFields cameraField = enumSetIterator.next();
                switch (cameraField) {
                    case CameraReady: {
                        // A ready update re-arms the disconnection notice, so the next power loss
                        // is reported again.
                        if (goProCamera.isCameraReady()) {
                            Log.i(TAG, "Camera is ready");
                            mHasSentDisconnectionNotice = false;
                            if (mGoProCameraManagerListener != null) {
                                mGoProCameraManagerListener.goProCameraReady(goProCamera);
                            }
                        }
                        break;
                    }
                    case CameraPower: {
                        if (!goProCamera.isCameraOn()) {
                            Log.i(TAG, "Camera is powered off or out of range");
                            // The flag is set only when a listener actually received the notice,
                            // so with no listener set, a listener added later can still get the
                            // first notice.
                            if (!mHasSentDisconnectionNotice) {
                                if (mGoProCameraManagerListener != null) {
                                    mGoProCameraManagerListener.goProCameraDisconnected(goProCamera);
                                    mHasSentDisconnectionNotice = true;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Any change in discovered records starts a connect. The list is not inspected; the connect
     * targets whatever camera is reachable on the current Wi-Fi network.
     */
    private IDiscoveryListener<GpScanRecord> mDiscoveryListener = new IDiscoveryListener<GpScanRecord>() {
        @Override
        public void onDiscoveredRecordsChanged(GpCameraDiscoverer gpCameraDiscoverer, List<GpScanRecord> list) {
            // A null handler means disconnectCamera has stopped the background thread, so nothing
            // can be posted.
            if (mBackgroundHandler == null) {
                return;
            }
            // Discovery stops before connecting so that further record changes do not start
            // overlapping connect attempts.
            mGpCameraDiscoverer.stopDiscovery();
            mGpConnector = new GpCameraConnector(mContext);
            // connectOnCurrentWifiNetwork blocks, so it runs on the background thread, and the
            // connected and failed callbacks below run there too.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mGpConnectionResponse = mGpConnector.connectOnCurrentWifiNetwork(mConnectionListener);
                        if (mGpConnectionResponse.isSuccess()) {
                            mGoProCamera = mGpConnectionResponse.getCamera();
                            mGoProCamera.registerObserver(mCameraObserver);
                            // The GUID and request stored here are what disconnectCamera later
                            // uses; removing the timeout keeps a connected scan from being
                            // reported as not found.
                            mRequesterGUID = mGoProCamera.startStatusUpdating();
                            mGpConnectionRequest = mGpConnectionResponse.getRequest();
                            mBackgroundHandler.removeCallbacks(mScanTimeoutTimer);
                            if (mGoProCameraManagerListener != null) {
                                mGoProCameraManagerListener.goProCameraConnected(mGoProCamera);
                            }
                        } else {
                            if (mGoProCameraManagerListener != null) {
                                mGoProCameraManagerListener.goProCameraConnectionRequestFailed();
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.w(TAG, e);
                    }
                }
            });
        }
    };

    /**
     * goProCameraConnected and goProCameraConnectionRequestFailed are called from the background
     * thread, and so is goProCameraNotFound when the timeout fires.
     */
    public interface GoProCameraManagerListener {
        void goProCameraNotFound();
        void goProCameraConnected(GoProCamera goProCamera);
        void goProCameraDisconnected(GoProCamera goProCamera);
        void goProCameraConnectionRequestFailed();
        void goProCameraReady(GoProCamera goProCamera);
    }

    /**
     * Each result interface carries one boolean that is true only when the camera answered with
     * result code 1. For mode changes it is true when both steps did, or when the mode was already
     * set.
     */
    public interface GoProPhotoModeListener {
        void goProPhotoModeSet(boolean isSet);
    }

    public interface GoProVideoModeListener {
        void goProVideoModeSet(boolean isSet);
    }

    public interface GoProTakePictureListener {
        void goProPhotoTaken(boolean isTaken);
    }

    public interface GoProStartRecordListener {
        void goProRecordStarted(boolean isStarted);
    }

    public interface GoProStopRecordListener {
        void goProRecordStopped(boolean isStopped);
    }
}
