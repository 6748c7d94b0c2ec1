/*
 * Stand-in for the phone's camera hardware: not a real device. It joins Robolectric's camera2
 * shadows, which open a camera and configure sessions but never deliver a frame or a recording:
 * it adds one back camera (with one AF and one AE metering region), gives each TextureView the
 * surface a device's GPU would, exposes a small JPEG frame to every ImageReader a still capture
 * targets, and writes a small MP4 file (ftyp and mdat boxes only) where a stopped MediaRecorder
 * was told to record. Stills arrive in both of Robolectric's graphics modes: in the default
 * (LEGACY) one through Robolectric's ImageReader, in NATIVE through the Reader shadow below.
 * Install the camera with StandInPhoneCamera.install(context); the shadows below are registered
 * for every run in src/test/resources/robolectric.properties.
 */
package com.telnonex.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowNativeImageReaderSurfaceImage;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInPhoneCamera {

    public static final String CAMERA_ID = "0";
    public static final Rect SENSOR_ARRAY = new Rect(0, 0, 640, 480);

    private static final byte[] MP4 = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    /**
     * Adds the back camera to the host's camera service.
     */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, SENSOR_ARRAY);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(CAMERA_ID, characteristics);
    }

    /**
     * Gives every TextureView shown under root its surface, as the GPU does once the view is drawn.
     */
    public static void showPreviews(View root) {
        if (root instanceof TextureView && root.isShown() && !((TextureView) root).isAvailable()) {
            TextureView view = (TextureView) root;
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                showPreviews(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * A capture exposes one frame on each ImageReader it targets. In LEGACY graphics those are
     * ImageReader's own Surface subclass, and posting the canvas tells the reader's listener; in
     * NATIVE graphics the surface knows its reader, whose Reader shadow hands out the still.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface surface : request.getTargets()) {
                if (surface.getClass() != Surface.class) {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                } else if (Shadow.extract(surface) instanceof ShadowNativeSurface) {
                    ImageReader reader = ReflectionHelpers.callInstanceMethod(Shadow.extract(surface), "getContainerImageReader");
                    if (reader != null) {
                        Shadow.<Reader>extract(reader).exposeStill();
                    }
                }
            }
            return 1;
        }
    }

    /**
     * NATIVE graphics' ImageReader takes only buffers a canvas fills, in RGBA, which a JPEG reader
     * refuses: a JPEG reader here hands out one image without a buffer for each exposed still, and
     * takes every other image from its native queue as before. LEGACY graphics keep Robolectric's
     * own ImageReader shadow.
     */
    @Implements(value = ImageReader.class, shadowPicker = Reader.Picker.class, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        private static final int ACQUIRE_SUCCESS = 0;

        @RealObject
        private ImageReader mReader;
        private final AtomicInteger mStills = new AtomicInteger();

        /** Counts a still for a JPEG reader and tells its listener, as a queued buffer does. */
        void exposeStill() {
            if (mReader.getImageFormat() == ImageFormat.JPEG) {
                mStills.incrementAndGet();
                reflector(ReaderReflector.class).postEventFromNative(new WeakReference<>(mReader));
            }
        }

        /** An exposed still is acquired as it is, valid and without a buffer. */
        @Implementation
        protected int acquireNextSurfaceImage(@ClassName("android.media.ImageReader$SurfaceImage") Object image) {
            if (mStills.getAndUpdate(n -> Math.max(0, n - 1)) == 0) {
                return reflector(ReaderReflector.class, mReader).acquireNextSurfaceImage(image);
            }
            ReflectionHelpers.setField(image, "mIsImageValid", true);
            reflector(ReaderReflector.class, mReader).getAcquiredImages().add((Image) image);
            return ACQUIRE_SUCCESS;
        }

        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(ShadowImageReader.class, Reader.class);
            }
        }
    }

    @ForType(ImageReader.class)
    interface ReaderReflector {
        @Static
        void postEventFromNative(Object selfRef);

        @Direct
        int acquireNextSurfaceImage(@WithType("android.media.ImageReader$SurfaceImage") Object image);

        @Accessor("mAcquiredImages")
        List<Image> getAcquiredImages();
    }

    /**
     * The exposed frame's one plane holds a small JPEG, as a JPEG ImageReader's image does; in
     * NATIVE graphics NativeFrame does the same for JPEG readers' images.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false, shadowPicker = Frame.Picker.class)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return jpegPlanes();
        }

        static Image.Plane[] jpegPlanes() {
            final ByteBuffer jpeg = ByteBuffer.wrap(jpeg());
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return jpeg; }
            }};
        }

        private static byte[] jpeg() {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 160; x++) {
                    image.setRGB(x, y, (x * 255 / 160) << 16 | (y * 255 / 120) << 8 | 0x80);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }

        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(Frame.class, NativeFrame.class);
            }
        }
    }

    /**
     * In NATIVE graphics a JPEG reader's image (a still the Reader handed out) has Frame's plane;
     * other images keep their native planes.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class NativeFrame extends ShadowNativeImageReaderSurfaceImage {
        @RealObject
        private Image mImage;

        @Implementation
        protected Image.Plane[] getPlanes() {
            ImageReader reader = ReflectionHelpers.callInstanceMethod(mImage, "getReader");
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                return Frame.jpegPlanes();
            }
            return reflector(SurfaceImageReflector.class, mImage).getPlanes();
        }
    }

    @ForType(className = "android.media.ImageReader$SurfaceImage")
    interface SurfaceImageReflector {
        @Direct
        Image.Plane[] getPlanes();
    }

    /**
     * A stopped recording leaves its file where the recorder was told to write it.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(MP4);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
