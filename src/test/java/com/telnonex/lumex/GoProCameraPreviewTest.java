package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Matrix;
import android.view.TextureView;
import android.view.View;

import com.telnonex.stubs.StandInActionCamera;
import com.torterex.wsdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class GoProCameraPreviewTest {

    private StandInActionCamera mCamera;
    private GoProCameraManager mManager;
    private GoProCameraPreview mPreview;

    @After
    public void tearDown() {
        // the preview's streamer holds the stream's UDP port until the window pauses
        mPreview.onPause();
        mCamera.stop();
        mManager.disconnectCamera();
    }

    @Test
    public void previewOfTheConnectedCameraShowsTheStreamsVideoSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mCamera = StandInActionCamera.start(app);
        mManager = GoProCameraManager.getInstance(app);

        // the main screen's action-camera button finds and connects the camera, then shows its preview
        TelnoNexMainActivity main = Robolectric.buildActivity(TelnoNexMainActivity.class).setup().get();
        main.findViewById(com.telnonex.lumex.R.id.action_camera_button).performClick();
        final GoProCameraPreview preview = (GoProCameraPreview) main.findViewById(com.telnonex.lumex.R.id.go_pro_preview);
        mPreview = preview;
        ActionCameraTest.await(() -> preview.getVisibility() == View.VISIBLE);

        // the delegate's PreviewService asks the camera for its preview
        ActionCameraTest.await(() -> mCamera.isPreviewOn());

        // the stand-in camera streams 432x240 once its preview is on: shown in that shape
        final TextureView surface = preview.findViewById(R.id.surface_preview);
        final float[] values = new float[9];
        ActionCameraTest.await(() -> {
            surface.getTransform(new Matrix()).getValues(values);
            return values[Matrix.MSCALE_X] != 1f || values[Matrix.MSCALE_Y] != 1f;
        });
        float shownWidth = surface.getWidth() * values[Matrix.MSCALE_X];
        float shownHeight = surface.getHeight() * values[Matrix.MSCALE_Y];
        assertEquals(432f / 240f, shownWidth / shownHeight, 0.01f);
    }
}
