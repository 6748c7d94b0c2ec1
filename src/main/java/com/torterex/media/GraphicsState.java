package com.torterex.media;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This class wraps the required EGL state.
 *
 * It is required for operating on GL outside of the rendering context inside of {@link android.opengl.GLSurfaceView}.
 *
 * <p>Keep in mind that a GL context and surface will be bounded to the thread which calls
 * {@link #activate()}</p>
 */
public class GraphicsState
{
    private static final String TAG = GraphicsState.class.getSimpleName();

    /**
     * EGL10 has no constant for the ES 2.0 renderable bit, so its value is declared here for the
     * config request.
     */
    public static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mWidth;
    private final int mHeight;
    private final EGL10 mEGL;
    private final EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLSurface;

    public GraphicsState(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        // The display is only fetched here. Nothing is usable until prepare() and then activate()
        // have run.
        mEGL = (EGL10) EGLContext.getEGL();
        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    }

    /**
     * Prepare the GL state to perform GL commands on the thread where this method is called

     * @throws GraphicsException If creating the context and/or surface results in a GL error
     */
    public void prepare() throws GraphicsException
    {
        // check width and height
        if (mWidth <= 0 || mHeight <= 0 )
        {
            // Sizes are checked before any EGL call, so a bad size fails without initializing the
            // display.
            throw new GraphicsException("invalid width/height," + mWidth + "," + mHeight);
        }

        // initialize EGL
        if (!mEGL.eglInitialize(mEGLDisplay, null))
        {
            throw new GraphicsException("unable to initialize EGL10");
        }

        // find an EGLConfig appropriate for RGB 888 with pbuffer support
        int[] configAttributes = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        // Only one config is requested, and the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!mEGL.eglChooseConfig(mEGLDisplay, configAttributes, configs, 1, numConfigs)
                || numConfigs[0] <= 0 || configs[0] == null)
        {
            throw new GraphicsException("unable to find RGB888+pbuffer EGL config");
        }

        // create EGL context
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        // Requests an OpenGL ES 2 context, matching the ES2 renderable bit asked for in the
        // config.
        final int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // EGL_NO_CONTEXT: this context shares no objects with other contexts.
        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
        // Checked before the null test, so EGL error codes are logged rather than only the generic
        // null message.
        checkEglError("eglCreateContext");
        if (mEGLContext == null)
        {
            throw new GraphicsException("null context");
        }

        // create the PBuffer surface
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, mWidth,
                EGL10.EGL_HEIGHT, mHeight,
                EGL10.EGL_NONE
        };

        Log.d(TAG, "eglCreatePbufferSurface,w/h," + mWidth + "," + mHeight);
        // Offscreen pbuffer of the requested size. activate() uses it as both the draw and read
        // surface.
        mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
        checkEglError("eglCreatePbufferSurface");

        if (mEGLSurface == null)
        {
            throw new GraphicsException("surface was null");
        }
    }

    /**
     * Calls eglMakeCurrent using the display, surface and context that were created
     *
     * @throws GraphicsException If an EGL error is triggered
     */
    public void activate() throws GraphicsException
    {
        // Binds the context and surface to the calling thread only. GL calls made on other threads
        // do not use them.
        if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext))
        {
            throw new GraphicsException("eglMakeCurrent");
        }
    }

    /**
     * Release the EGL resources
     */
    public void release()
    {
        // destroy EGL resources
        if (mEGL != null)
        {
            // If this context is current on the calling thread, it is unbound first so destroying
            // it takes effect immediately.
            if (mEGL.eglGetCurrentContext().equals(mEGLContext))
            {
                mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }

            mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEGL.eglTerminate(mEGLDisplay);
        }

        // Cleared so the destroyed handles are not reused. prepare() must run again before
        // activate().
        mEGLContext = null;
        mEGLSurface = null;
    }

    private void checkEglError(String op) throws GraphicsException
    {
        // log every pending EGL error, then fail if there was any
        boolean errorOccurred = false;
        // Reads errors until EGL_SUCCESS, so none is left pending for the next check.
        for (int error; (error = mEGL.eglGetError()) != EGL10.EGL_SUCCESS;)
        {
            Log.e(TAG, op + ": EGL error: 0x" + Integer.toHexString(error));
            errorOccurred = true;
        }

        if (errorOccurred)
        {
            throw new GraphicsException("EGL error encountered (see log)");
        }
    }
}
