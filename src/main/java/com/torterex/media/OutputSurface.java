package com.torterex.media;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

/**
 * Holds state associated with a Surface used for MediaCodec decoder output.
 * <p>
 * {@link #setup(int, int)} prepares GL, creates a SurfaceTexture, and then
 * creates a Surface for that SurfaceTexture. The Surface can be passed to
 * MediaCodec.configure() to receive decoder output. When a frame arrives,
 * call {@link #syncToGraphicsFrame()} to latch and render the frame.
 */
public class OutputSurface {

    private static final String TAG = OutputSurface.class.getSimpleName();
    private static final boolean VERBOSE = true;

    private static final int EGL_OPENGL_ES2_BIT = 0x0004;

    // Graphics state
    private GraphicsState mGraphicsState;
    private TextureRender mTextureRender;
    private SurfaceTexture mSurfaceTexture;

    // Surface associated with surface texture, used by encoder and decoder.
    private Surface mSurface;

    /**
     * Defaults to a no-op, so the frame callback never needs a null check.
     */
    private Listener mListener = Listener.EMPTY;

    /**
     * Listener for OutputSurface
     */
    public interface Listener {
        Listener EMPTY = new Listener() {
            @Override
            public void onFrameAvailable() {

            }
        };

        /**
         * onFrameAvailable will be called from the thread on which the
         * SurfaceTexture callback is invoked. It comes from an arbitrary
         * thread, not the EGL/GL thread.
         */
        void onFrameAvailable();
    }

    public OutputSurface() {

    }

    public void setListener(Listener listener) {
        // Passing null restores the no-op listener.
        mListener = listener != null ? listener : Listener.EMPTY;
    }

    /**
     * Creates an OutputSurface backed by a pbuffer with the specified dimensions. The new EGL
     * context and surface will be made current. Creates a Surface that can be passed to
     * MediaCodec.configure().
     */
    public void setup(int width, int height) throws GraphicsException {
        // The EGL context is made current before setup(), because TextureRender creates GL objects
        // in the current context.
        mGraphicsState = new GraphicsState(width, height);
        mGraphicsState.prepare();
        mGraphicsState.activate();

        setup();
    }

    /**
     * Without arguments, this assumes the caller already has a current GL context on this thread.
     */
    public void setup() throws GraphicsException {
        // Create a texture render object
        mTextureRender = new TextureRender();
        mTextureRender.surfaceCreated();

        if (VERBOSE) {
            Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
        }

        // The SurfaceTexture streams into the texture created by TextureRender. The render has to
        // exist first.
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());

        // Invoked on an arbitrary thread. The listener should only signal, with GL work left to
        // syncToGraphicsFrame.
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mListener.onFrameAvailable();
            }
        });
        mSurface = new Surface(mSurfaceTexture);
    }

    /**
     * Discard all resources held by this class, notably the EGL context.
     */
    public void release() {
        // Safe to call twice, because fields are null-checked and then nulled.
        if (mGraphicsState != null) {
            mGraphicsState.release();
        }
        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mGraphicsState = null;
        mTextureRender = null;
        mSurface = null;
        mSurfaceTexture = null;
    }

    /**
     * Returns the Surface that we draw onto.
     */
    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Replaces fragment shader.
     */
    public void changeFragmentShader(String fragmentShader) throws GraphicsException {
        // Throws NullPointerException if called before setup or after release.
        mTextureRender.changeFragmentShader(fragmentShader);
    }

    /**
     * Latches the next surface texture image into the texture, and draws it to
     * the GL (Graphics Library) surface.
     * <p>
     * The texture is placed into GL texture features indicated by the
     * TextureRender class associated with the surface texture.
     */
    public void syncToGraphicsFrame() throws GraphicsException {
        try {
            mTextureRender.checkGlError("before updateTexImage");
            // Must run on the thread where the owning GL context is current.
            mSurfaceTexture.updateTexImage();
            mTextureRender.drawFrame(mSurfaceTexture, true);
        } catch(GraphicsException e) {
            throw e;
        } catch (Exception e) {
            throw new GraphicsException("syncToGraphicsFrame exception", e);
        }
    }

}
