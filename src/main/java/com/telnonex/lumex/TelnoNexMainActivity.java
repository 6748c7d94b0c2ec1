/*
 * Drives the main camera screen, joining a camera2 preview with tap metering, the lights reached
 * through the bound LCBluetoothService, and an action camera from GoProCameraManager that takes
 * over the shutter while ready. The camera is open from onResume to onPause, and stills are saved
 * on a background HandlerThread. The service is bound from onStart to onStop. A photo with
 * connected lights runs a FlashSequencer, fed by telnoNexLightWritten, and the still is captured
 * in flashSequenceCompleted. Recording swaps the preview session for one that also feeds a
 * MediaRecorder, and the lights stay on while it runs.
 */
package com.telnonex.lumex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telnonex.lumecubesdk.LCBluetoothListener;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCFlashControl;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The main screen, opened by SplashActivity: the phone camera's preview with tap to focus, the
 * Camera/Video mode, the light-adjust popups, the shutter (flash-synchronised photo or video with
 * the lights on) and the way to the other screens.
 */
public class TelnoNexMainActivity extends LCBaseAppCompatActivity implements ServiceConnection, LCBluetoothListener,
        FlashSequencer.FlashSequencerCallback, FocusBoxHolderOverlayView.FocusBoxVisibilityListener, TextureView.SurfaceTextureListener {

    private static final String TAG = TelnoNexMainActivity.class.getSimpleName();
    // Used when the camera lists no JPEG output sizes
    private static final Size DEFAULT_SIZE = new Size(640, 480);
    // Half the side of the metering region set by a tap, in sensor pixels
    private static final int METERING_HALF_SIZE = 100;
    // Action and extra of the local broadcast sent by NotificationsListenerService
    private static final String PUSH_NOTIFICATION = "push_notification";

    private TextureView mTextureView;
    private FocusBoxHolderOverlayView mFocusBoxHolderOverlayView;
    private Button mModeButton;
    /**
     * Camera mode takes flash stills and Video mode records; the mode only changes while no phone
     * recording runs.
     */
    private LCMode mMode = LCMode.Camera;

    private LCBluetoothService mLCBluetoothService;
    /**
     * True while the binding is held: set from bindService's result and on connect, cleared on
     * unbind or service loss, so onStop unbinds only a real binding.
     */
    private boolean mBound;
    /**
     * Stops a second permission request from starting while one is pending;
     * onRequestPermissionsResult clears it.
     */
    private boolean mRequestingPermissions;
    private PermissionsManager mPermissionsManager;
    /**
     * Non-null only while a photo's flash sequence runs; telnoNexLightWritten reports each
     * acknowledged write to it.
     */
    private FlashSequencer mFlashSequencer;

    /**
     * Created in onResume and quit in onPause; a null mBackgroundHandler tells openCamera the
     * screen is not resumed.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    // Camera state and session callbacks run on the main thread
    private final Handler mMainHandler = new Handler();
    private CameraDevice mCameraDevice;
    /**
     * True between the open request and the first state callback, so overlapping calls cannot open
     * the camera twice.
     */
    private boolean mCameraOpening;
    private CameraCaptureSession mCaptureSession;
    /**
     * Shared by the preview, recording and tap metering: focusAndExposeAtPoint and
     * focusBoxDidDisappear change it, and updatePreview resends it as the repeating request.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    /**
     * The largest JPEG size found, which also sets the preview buffer size.
     */
    private Size mCaptureSize;
    /**
     * The sensor coordinate range that tap points are scaled into.
     */
    private Rect mActiveArraySize;
    /**
     * True while a tapped region is metered; selects AF AUTO instead of continuous focus.
     */
    private boolean mManualFocus;
    private MediaRecorder mMediaRecorder;
    /**
     * True from the recording session's onConfigured until stopRecording; the shutter, the mode
     * button and onPause all read it.
     */
    private boolean mRecording;

    private GoProCameraPreview mGoProCameraPreview;
    /**
     * While true, the shutter goes to the action camera instead of the phone camera.
     */
    private boolean mGoProReady;
    /**
     * Tracks the action camera's own recording, updated only by its start and stop listeners.
     */
    private boolean mGoProRecording;

    /**
     * Shows each pushed message (broadcast by NotificationsListenerService) with a button that
     * opens its link.
     */
    private final BroadcastReceiver mPushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification is stored in the extra under the same key as the broadcast action.
            final LCNotification notification = intent.getParcelableExtra(PUSH_NOTIFICATION);
            new AlertDialog.Builder(TelnoNexMainActivity.this)
                    .setTitle(notification.getMessageTitle())
                    .setMessage(notification.getMessageBody())
                    .setPositiveButton(R.string.push_open_link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getUrl())));
                        }
                    })
                    .setNegativeButton(R.string.push_close, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnonex_main_activity);
        Log.i(TAG, "Main screen created");

        mPermissionsManager = new PermissionsManager(this);
        // Fetches the push token; TokenHelper uploads it once email and name are known
        startService(new Intent(this, RegistrationService.class));

        mTextureView = (TextureView) findViewById(R.id.camera_preview);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a lifted finger meters, so a drag meters once, where it ends; returning
                // true takes the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    focusAndExposeAtPoint(event.getX(), event.getY());
                }
                return true;
            }
        });
        mFocusBoxHolderOverlayView = (FocusBoxHolderOverlayView) findViewById(R.id.focus_box_overlay);
        mFocusBoxHolderOverlayView.setFocusBoxVisibilityListener(this);

        mModeButton = (Button) findViewById(R.id.mode_button);
        mModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is locked during a phone recording, so the shutter still reaches
                // stopRecording.
                if (mRecording) {
                    return;
                }
                mMode = (mMode == LCMode.Camera) ? LCMode.Video : LCMode.Camera;
                mModeButton.setText(mMode == LCMode.Camera ? R.string.mode_camera : R.string.mode_video);
            }
        });

        findViewById(R.id.mission_control_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TelnoNexMainActivity.this, PeripheralListActivity.class));
            }
        });

        findViewById(R.id.light_adjust_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLightAdjustPopup();
            }
        });

        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TelnoNexMainActivity.this, LCGalleryGridView.class));
            }
        });

        // The action camera, once ready, shows its live preview and takes the shutter: photo
        // mode then a picture, or video mode then start (and later stop) recording.
        mGoProCameraPreview = (GoProCameraPreview) findViewById(R.id.go_pro_preview);
        // Callbacks from the manager change views only through runOnUiThread, so they run on the
        // UI thread whichever thread calls back.
        final GoProCameraManager goPro = GoProCameraManager.getInstance(this);
        goPro.setGoProCameraManagerListener(new GoProCameraManager.GoProCameraManagerListener() {
            @Override
            public void goProCameraNotFound() {
                // Any loss or failure clears the ready flag, which hands the shutter back to the
                // phone camera.
                mGoProReady = false;
            }

            @Override
            public void goProCameraConnected(GoProCamera camera) {
            }

            @Override
            public void goProCameraDisconnected(GoProCamera camera) {
                mGoProReady = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGoProCameraPreview.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void goProCameraConnectionRequestFailed() {
                mGoProReady = false;
            }

            @Override
            public void goProCameraReady(final GoProCamera camera) {
                mGoProReady = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGoProCameraPreview.setVisibility(View.VISIBLE);
                        mGoProCameraPreview.setCamera(camera);
                        mGoProCameraPreview.resumePreview();
                    }
                });
            }
        });
        // The photo flow is two steps: setPhotoMode leads here, and a picture is taken only when
        // the mode change is confirmed.
        goPro.setGoProPhotoModeListener(new GoProCameraManager.GoProPhotoModeListener() {
            @Override
            public void goProPhotoModeSet(boolean isSet) {
                if (isSet) {
                    goPro.takePicture();
                }
            }
        });
        // In the same way, setVideoMode starts recording only when the mode change succeeded.
        goPro.setGoProVideoModeListener(new GoProCameraManager.GoProVideoModeListener() {
            @Override
            public void goProVideoModeSet(boolean isSet) {
                if (isSet) {
                    goPro.startRecording();
                }
            }
        });
        goPro.setGoProStartRecordListener(new GoProCameraManager.GoProStartRecordListener() {
            @Override
            public void goProRecordStarted(boolean isStarted) {
                mGoProRecording = isStarted;
            }
        });
        goPro.setGoProStopRecordListener(new GoProCameraManager.GoProStopRecordListener() {
            @Override
            public void goProRecordStopped(boolean isStopped) {
                // A failed stop leaves recording marked, so the next shutter press tries stopping
                // again.
                mGoProRecording = !isStopped;
            }
        });
        findViewById(R.id.action_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPro.startScanning();
            }
        });

        findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order of choice: a ready action camera takes the shutter in either mode;
                // otherwise Camera mode takes a still and Video mode toggles phone recording.
                if (mGoProReady) {
                    if (mMode == LCMode.Camera) {
                        goPro.setPhotoMode();
                    } else if (mGoProRecording) {
                        goPro.stopRecording();
                    } else {
                        goPro.setVideoMode();
                    }
                } else if (mMode == LCMode.Camera) {
                    takePicture();
                } else if (mRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Binding service to activity");
        Intent intent = new Intent(this, LCBluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result is kept so that
        // onStop unbinds only a binding that succeeded.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so pushed messages show only while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushNotificationReceiver, new IntentFilter(PUSH_NOTIFICATION));
        // A new callback is set on each resume; it shows a toast when registration asks to
        // connect.
        RegistrationHelper.getInstance(this).setRegistrationHelperCallback(new RegistrationHelper.RegistrationHelperCallback() {
            @Override
            public void connectionRequested() {
                Toast.makeText(TelnoNexMainActivity.this, R.string.registration_connecting, Toast.LENGTH_SHORT).show();
            }
        });
        // The thread must exist before openCamera, which returns early without a background
        // handler; if the surface is not ready yet, onSurfaceTextureAvailable opens the camera
        // later.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        if (mTextureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // A running recording is finished first, so the recorder is stopped and the lights turned
        // off before the camera closes.
        if (mRecording) {
            stopRecording();
        }
        closeCamera();
        // quitSafely lets messages that are already due, such as a still being saved, run before
        // the thread ends.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushNotificationReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            Log.i(TAG, "Unbinding service from activity");
            unbindService(this);
            mBound = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.telnonex_main_menu, menu);
        return true;
    }

    /**
     * Export copies the light database out to external storage; import copies it back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.export_lights) {
            // Each result is shown as a toast, with one shared failure message for export and
            // import.
            boolean exported = LCDatabaseManager.getInstance(this).exportSqlDb();
            Toast.makeText(this, exported ? R.string.export_done : R.string.export_import_failed, Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.import_lights) {
            boolean imported = LCDatabaseManager.getInstance(this).importSqlDb();
            Toast.makeText(this, imported ? R.string.import_done : R.string.export_import_failed, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////
    // Lights
    ///////////////////////////////////////////////////////////

    private void showLightAdjustPopup() {
        View root = findViewById(R.id.main_root);
        if (mMode == LCMode.Camera) {
            // The popup matches the mode, so the settings edited are the ones the shutter will
            // use; it gets the current service, which is null until onServiceConnected.
            new LCCameraLightAdjustPopupWindow(this, mLCBluetoothService).showAtLocation(root, Gravity.CENTER, 0, 0);
        } else {
            new LCVideoLightAdjustPopupWindow(this, mLCBluetoothService).showAtLocation(root, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Video lights use the brightness and duration saved by the video light popup.
     */
    private void turnOnVideoLights() {
        if (mLCBluetoothService == null) {
            return;
        }
        // Both values are read on every call, so a change made in the popup applies to the next
        // recording.
        int brightness = LCGlobalPreferences.getVideoLightBrightness(this);
        LightDuration duration = LCGlobalPreferences.getVideoLightDuration(this);
        for (LCPeripheral peripheral : mLCBluetoothService.getConnectedPeripherals()) {
            // Every connected light gets the same command: Strobe1 gives a 2 Hz strobe, Strobe2 a
            // 5 Hz strobe, and any other saved duration a steady video light that stays on.
            if (duration == LightDuration.Strobe1) {
                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.TwoHertz);
            } else if (duration == LightDuration.Strobe2) {
                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.FiveHertz);
            } else {
                LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
            }
        }
    }

    private void turnOffLights() {
        if (mLCBluetoothService != null) {
            for (LCPeripheral peripheral : mLCBluetoothService.getConnectedPeripherals()) {
                // The video-light-off command is used here to end both the flash lighting and the
                // video lighting.
                LCFlashControl.turnOffVideoLightOnTelnoNex(mLCBluetoothService, peripheral);
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Photo and video
    ///////////////////////////////////////////////////////////

    /**
     * With connected lights the still is captured when the flash sequence completes; the
     * sequencer never reports back when there are none, so the still is captured at once.
     */
    private void takePicture() {
        if (mLCBluetoothService != null && mLCBluetoothService.getConnectedPeripherals().size() > 0) {
            // The sequencer is kept in a field so that telnoNexLightWritten can report each
            // acknowledged write to it.
            mFlashSequencer = new FlashSequencer(mLCBluetoothService, this, true);
            mFlashSequencer.setFlashSequencerCallback(this);
            mFlashSequencer.fireFlashSequenceOnAllLights();
        } else {
            captureStillPicture();
        }
    }

    @Override
    public void flashSequenceCompleted() {
        Log.i(TAG, "Flash sequence completed");
        // The field is cleared first, so later write acknowledgements no longer reach the finished
        // sequence; the lights go off after the capture is queued.
        mFlashSequencer = null;
        captureStillPicture();
        turnOffLights();
    }

    private void captureStillPicture() {
        // Without an open camera and session the shot is dropped and nothing retries it.
        if (mCameraDevice == null || mCaptureSession == null) {
            Log.i(TAG, "Camera not ready");
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the ImageReader is a target: the JPEG arrives in onImageAvailable, which saves
            // it on the background thread.
            builder.addTarget(mImageReader.getSurface());
            mCaptureSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Capture failed", e);
        }
    }

    private File newMediaFile(String extension) {
        // Names are time stamps down to milliseconds, so sorting by name sorts by time, which the
        // gallery's oldest-first listing relies on.
        String name = "TelnoNex_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
        return new File(FileManager.getTelnoNexMediaDirectory(), name);
    }

    /**
     * Recording replaces the preview session with one that also feeds the recorder; the lights go
     * on as video lights for as long as it runs.
     */
    private void startRecording() {
        // With no open camera nothing happens and mRecording stays false.
        if (mCameraDevice == null) {
            Log.i(TAG, "Camera not ready");
            return;
        }
        // The preview session is closed first, because the new session has to include the
        // recorder's surface.
        closeSession();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then the file, rate and
        // size settings, then the encoders, and prepare last.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(newMediaFile("mp4").getAbsolutePath());
        // This is 10,000,000 bits per second at 30 frames per second.
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        // Uses the frame size of the device's high-quality camcorder profile, or 640x480 when
        // there is no profile.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (profile != null) {
            mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        } else {
            mMediaRecorder.setVideoSize(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
        }
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mMediaRecorder.prepare();
            // The recorder's input surface only exists after prepare.
            final Surface recorderSurface = mMediaRecorder.getSurface();
            // The record template replaces the preview builder, so tap metering during a recording
            // changes this request.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(recorderSurface);
            // This session's only outputs are the preview and the recorder; the ImageReader is
            // left out until startPreviewSession runs again.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    updatePreview();
                    // The recorder starts only once the session is configured, and the lights go
                    // on after it, so they stay lit while mRecording is true.
                    mMediaRecorder.start();
                    mRecording = true;
                    turnOnVideoLights();
                    Log.i(TAG, "Recording started");
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "Recording session failed");
                    // The recorder is released and the plain preview is restored, so a failed
                    // start still leaves a preview.
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    startPreviewSession();
                }
            }, mMainHandler);
        } catch (IOException | CameraAccessException e) {
            Log.e(TAG, "Recording failed", e);
            mMediaRecorder.release();
            mMediaRecorder = null;
            startPreviewSession();
        }
    }

    private void stopRecording() {
        // Called only while mRecording is true; the session is closed before stop, so no more
        // frames reach the recorder's surface.
        mRecording = false;
        closeSession();
        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;
        turnOffLights();
        Log.i(TAG, "Recording stopped");
        // Goes back to a session that includes the ImageReader, so stills can be taken again.
        startPreviewSession();
    }

    ///////////////////////////////////////////////////////////
    // Camera
    ///////////////////////////////////////////////////////////

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Covers the case where onResume ran before the surface existed.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Opens the first back camera once the camera permission is granted and the preview surface
     * exists; captured stills are saved on the background thread.
     */
    private void openCamera() {
        // Ignored while a camera is open or opening, or when the screen is not resumed and so has
        // no background handler.
        if (mCameraDevice != null || mCameraOpening || mBackgroundHandler == null) {
            return;
        }
        if (!mPermissionsManager.cameraPermissionEnabled()) {
            // Opening carries on from onRequestPermissionsResult once the camera permission is
            // granted.
            requestPermissions();
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera that reports a back-facing lens is used; cameras with another
                // facing, or none reported, are skipped.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                mActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                // The focus box offers focus or exposure only when the camera accepts at least one
                // AF or AE region.
                mFocusBoxHolderOverlayView.setCanSetFocus(afRegions != null && afRegions > 0);
                mFocusBoxHolderOverlayView.setCanSetExposure(aeRegions != null && aeRegions > 0);

                mCaptureSize = DEFAULT_SIZE;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null && map.getOutputSizes(ImageFormat.JPEG) != null) {
                    for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                        // Keeps the largest size by area, starting from 640x480: 4032x3024
                        // (12,192,768 px) beats 1920x1080 (2,073,600 px), and a list of only
                        // smaller sizes leaves 640x480.
                        if (size.getWidth() * size.getHeight() > mCaptureSize.getWidth() * mCaptureSize.getHeight()) {
                            mCaptureSize = size;
                        }
                    }
                }
                // Up to two images can be held at once; each one is handed to ImageSaver as it
                // arrives.
                mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), ImageFormat.JPEG, 2);
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // run is called directly, so the save happens on the background handler's
                        // thread.
                        new ImageSaver(TelnoNexMainActivity.this, reader.acquireNextImage(), newMediaFile("jpg")).run();
                    }
                }, mBackgroundHandler);

                // A null handler sends the device callbacks to the calling thread's looper, which
                // is the main thread here.
                manager.openCamera(cameraId, mCameraStateCallback, null);
                mCameraOpening = true;
                return;
            }
            Log.i(TAG, "No back camera");
        } catch (CameraAccessException | SecurityException e) {
            // A SecurityException covers a camera permission that is missing when the open is
            // made.
            Log.e(TAG, "Cannot open camera", e);
        }
    }

    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.i(TAG, "Camera opened");
            mCameraOpening = false;
            if (mImageReader == null) {
                // Closed while opening: release it, and open again if resumed since
                camera.close();
                if (mTextureView.isAvailable()) {
                    openCamera();
                }
                return;
            }
            mCameraDevice = camera;
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The preview buffer uses the still size, so the preview has the same aspect ratio as
            // the photo.
            texture.setDefaultBufferSize(mCaptureSize.getWidth(), mCaptureSize.getHeight());
            // This surface is reused by every session, preview and recording alike, until the
            // camera is opened again.
            mPreviewSurface = new Surface(texture);
            startPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closing the camera and clearing it lets a later openCamera start over.
            mCameraOpening = false;
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            mCameraOpening = false;
            camera.close();
            mCameraDevice = null;
        }
    };

    private void startPreviewSession() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            // The ImageReader surface belongs to the session but not to the repeating preview
            // request; only captureStillPicture targets it.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // If the camera closed while the session was configuring, the session is
                    // ignored.
                    if (mCameraDevice == null) {
                        return;
                    }
                    mCaptureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "Preview session failed");
                }
            }, mMainHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Preview failed", e);
        }
    }

    /**
     * Repeats the preview request: continuous autofocus, or auto focus and exposure on the
     * tapped region while the focus box is shown.
     */
    private void updatePreview() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            // AUTO keeps focus where the tap's trigger left it; CONTINUOUS_PICTURE lets the camera
            // refocus by itself.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mManualFocus
                    ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // With no listener and no handler, results of the repeating request are not watched.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Preview request failed", e);
        }
    }

    private void closeSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    private void closeCamera() {
        // The session is closed before the device, then the reader; a null mImageReader is also
        // what onOpened checks to spot a close during opening.
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Shows the focus box at the tap and meters focus and exposure on the matching sensor region.
     */
    private void focusAndExposeAtPoint(float x, float y) {
        mFocusBoxHolderOverlayView.addFocusBoxAtPoint(x, y);
        if (mCaptureSession == null || mActiveArraySize == null) {
            return;
        }
        // Scales view coordinates to the sensor array: a tap at (540, 960) in a 1080x1920 view on
        // a 4000x3000 array gives (2000, 1500) and the region (1900, 1400)-(2100, 1600).
        int sensorX = (int) (x / mTextureView.getWidth() * mActiveArraySize.width());
        int sensorY = (int) (y / mTextureView.getHeight() * mActiveArraySize.height());
        // The region is clamped to the array, so near an edge it shrinks rather than moving: at
        // sensor x 50 it spans 0 to 150.
        Rect region = new Rect(Math.max(0, sensorX - METERING_HALF_SIZE), Math.max(0, sensorY - METERING_HALF_SIZE),
                Math.min(mActiveArraySize.width(), sensorX + METERING_HALF_SIZE), Math.min(mActiveArraySize.height(), sensorY + METERING_HALF_SIZE));
        MeteringRectangle[] regions = {new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)};
        // The regions go on the shared builder, and the repeating request is resent in AUTO mode
        // before the one-shot trigger.
        mManualFocus = true;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        updatePreview();
        try {
            // A single capture with TRIGGER_START starts the focus scan; the builder is set back
            // to IDLE at once, so later repeating requests do not restart it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, null);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Focus trigger failed", e);
        }
    }

    @Override
    public void focusBoxDidAppear() {
    }

    /**
     * The box hides after its timer: metering goes back to the whole frame.
     */
    @Override
    public void focusBoxDidDisappear() {
        // Regions are undone only if a tap set them.
        if (mManualFocus) {
            mManualFocus = false;
            // Null removes the regions, which returns metering to the whole frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            updatePreview();
        }
    }

    ///////////////////////////////////////////////////////////
    // ServiceConnection
    ///////////////////////////////////////////////////////////

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i(TAG, "Service connected");
        LCBluetoothService.LocalBinder binder = (LCBluetoothService.LocalBinder) service;
        // LocalBinder runs in the same process, so the service object is used directly.
        mLCBluetoothService = binder.getService();
        mLCBluetoothService.setBluetoothListener(this);
        mBound = true;
        // A scan is attempted every time the service connects.
        discoverLumeCubes();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(TAG, "Service disconnected");
        mLCBluetoothService = null;
        mBound = false;
    }

    private void discoverLumeCubes() {
        // Checks run in order: location permission, then location services on, then Bluetooth
        // ready with no scan running; a missing step asks the user, and a grant calls back here.
        if (!mPermissionsManager.locationPermissionEnabled()) {
            requestPermissions();
        } else if (!mPermissionsManager.locationServicesEnabled()) {
            mPermissionsManager.requestEnableLocationServices();
        } else if (mLCBluetoothService != null && mLCBluetoothService.initializeBluetooth()
                && mLCBluetoothService.isBluetoothEnabled() && !mLCBluetoothService.isScanning()) {
            Log.i(TAG, "Starting scan");
            mLCBluetoothService.startScan();
        }
    }

    private void requestPermissions() {
        if (!mRequestingPermissions) {
            // The flag stays set until the result arrives, so the camera and scan paths together
            // ask only once.
            mRequestingPermissions = true;
            mPermissionsManager.requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsManager.LC_PERMISSIONS_REQUEST_CODE) {
            mRequestingPermissions = false;
            // Each granted permission resumes the path that was waiting on it; denied ones are
            // skipped and not asked again here.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    discoverLumeCubes();
                } else if (permissions[i].equals(Manifest.permission.CAMERA) && mTextureView.isAvailable()) {
                    openCamera();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // LCBluetoothListener
    ///////////////////////////////////////////////////////////

    @Override
    public void bluetoothPoweredOff() {
        Log.i(TAG, "Bluetooth powered off");
    }

    @Override
    public void telnoNexLightDiscovered(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " discovered");
        if (mBound && mLCBluetoothService != null) {
            // Lights already in the local database connect at once; new ones go through
            // RegistrationHelper first.
            if (LCDatabaseManager.getInstance(this).isRegisteredLight(peripheral.getBluetoothDeviceName())) {
                mLCBluetoothService.connectTelnoNexPeripheral(peripheral);
            } else {
                RegistrationHelper.getInstance(this).initiatePeripheralRegistrationWithActivityAndService(peripheral, this, mLCBluetoothService);
            }
        }
    }

    @Override
    public void telnoNexLightConnected(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " connected");
    }

    @Override
    public void telnoNexLightReady(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " ready");
    }

    @Override
    public void telnoNexLightDisconnected(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " disconnected");
    }

    @Override
    public void telnoNexLightBatteryLevelUpdated(int batteryLevel, LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " battery level: " + batteryLevel);
    }

    @Override
    public void telnoNexLightSignalStrengthUpdated(int signalStrength, LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " signal strength: " + signalStrength);
    }

    /**
     * Each acknowledged write counts towards the running flash sequence.
     */
    @Override
    public void telnoNexLightWritten(LCPeripheral peripheral, boolean success) {
        // Failed writes are only logged and are not counted towards the flash sequence.
        if (!success) {
            Log.i(TAG, "ERROR: Failure to write command to " + peripheral.getBluetoothDeviceName());
        } else if (mFlashSequencer != null) {
            // Each successful write advances the sequence, which calls flashSequenceCompleted once
            // it is done.
            mFlashSequencer.setLumeLightWritten();
        }
    }
}
