package com.torterex.media;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;

import com.torterex.common.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Utility functions for working with graphics, textures, etc
 */
public class GraphicsUtil {

    private static final String TAG = GraphicsUtil.class.getSimpleName();

    /**
     * This method reads pixel data from GL and writes it to the supplied {@link android.graphics.Bitmap}
     * It expects to be called from a thread with a current GL context
     *
     * @param buffer Buffer the pixels are read into
     * @param width width in pixels of the frame
     * @param height height in pixels of the frame
     * @param srcBitmap Where to store the image data
     */
    @WorkerThread
    public static void copyPixelsToBitmap(ByteBuffer buffer, int width, int height, Bitmap srcBitmap) {

        ((Buffer) buffer).rewind();

        // Note that glReadPixels should be done in a background thread to remove the CPU synchronization
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        ((Buffer) buffer).rewind();

        // The buffer is rewound before and after glReadPixels, so GL writes from the start and the
        // bitmap reads from the start. It needs width*height*4 bytes, e.g. 1920x1080 -> 8,294,400,
        // and the bitmap should be a 4-byte-per-pixel config of the same size.
        srcBitmap.copyPixelsFromBuffer(((Buffer) buffer).position(0));
    }

    /**
     * Tries to create a GL context with the supplied resolution and returns true if this resolution is supported on this
     * system (assuming one can get a GL context). This assumes an RGBA 8888 format.
     *
     * @param width in pixels
     * @param height in pixels
     * @return true if the supplied resolution is supported by the device
     */
    public static boolean isGraphicsResolutionSupported(int width, int height)
    {
        // Elapsed time is logged only when the check succeeds.
        final long startMs = SystemClock.elapsedRealtime();

        try
        {
            // Builds a throwaway EGL context and pbuffer of the given size. Any exception,
            // including an EGL error or a non-positive size, makes the method return false.
            GraphicsState graphics = new GraphicsState(width, height);

            graphics.prepare();
            graphics.activate();
            graphics.release();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        Log.d(TAG,"isGraphicsResolutionSupported elapsed," + (SystemClock.elapsedRealtime()-startMs));

        // Should be successful if we reached this point
        return true;
    }

}
