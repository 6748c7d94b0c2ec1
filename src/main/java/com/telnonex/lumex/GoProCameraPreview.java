/*
 * Extends the library's preview view so that the live preview starts only while the view is
 * attached to a window and its camera reports ready, and pauses when the view is detached.
 * setCamera moves an observer onto the new camera, the attach and detach callbacks register and
 * unregister it, and resumePreview is the single gate that gives the camera to the superclass and
 * resumes it.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraObserver;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.view.PreviewWindow;

import java.util.EnumSet;
import java.util.Iterator;

public class GoProCameraPreview extends PreviewWindow {

    private static final String TAG = GoProCameraPreview.class.getSimpleName();

    private GoProCamera mGoProCamera;
    /**
     * Tracks window attachment; the observer is registered only while this is true.
     */
    private boolean mIsAttached;
    private ICameraObserver mCameraObserver;

    public GoProCameraPreview(Context context) {
        super(context);
        setAspectRatioStrategy(0);
    }

    public GoProCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAspectRatioStrategy(0);
    }

    /**
     * Unregisters the observer from the previous camera, then builds a new one that resumes the
     * preview when the camera reports ready. The superclass setCamera is not called here;
     * resumePreview calls it once the camera is ready.
     */
    @Override
    public void setCamera(GoProCamera camera) {
        if (mIsAttached && mGoProCamera != null) {
            mGoProCamera.unregisterObserver(mCameraObserver);
        }
        mGoProCamera = camera;
        mCameraObserver = new ICameraObserver() {
            @Override
            public void onDataChanged(GoProCamera goProCamera, CameraFacade cameraFacade, EnumSet<CameraFields> enumSet) {
                Iterator<CameraFields> it = enumSet.iterator();
                while (it.hasNext()) {
                    CameraFields field = it.next();
                    switch (field) {
                        case CameraReady: {
                            // Reads the field, not the callback's camera argument, so the check
                            // always uses the current camera.
                            if (mGoProCamera.isCameraReady()) {
                                resumePreview();
                            }
                            break;
                        }
                    }
                }
            }
        };
        if (mIsAttached) {
            mGoProCamera.registerObserver(mCameraObserver);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow: " + mGoProCamera);
        mIsAttached = true;
        if (mGoProCamera != null) {
            mGoProCamera.registerObserver(mCameraObserver);
        }
        resumePreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow: " + mGoProCamera);
        mIsAttached = false;
        if (mGoProCamera != null) {
            mGoProCamera.unregisterObserver(mCameraObserver);
            // The preview is paused only when a camera was set.
            super.onPause();
        }
    }

    public void resumePreview() {
        if (mIsAttached && mGoProCamera != null && mGoProCamera.isCameraReady()) {
            Log.i(TAG, "Resuming GoPro preview display");
            // Calls the superclass directly, bypassing the override, so no new observer is built.
            super.setCamera(mGoProCamera);
            super.onResume();
        }
    }
}
