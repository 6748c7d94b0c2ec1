/*
 * Renders the latest image of a SurfaceTexture's external OES texture into the current GL surface.
 * surfaceCreated must run first, with a GL context current, to build the shader program and
 * generate the texture whose id getTextureId hands out. drawFrame then clears the surface, binds
 * that texture and draws a four-vertex triangle strip spanning the viewport, with texture
 * coordinates mapped through the SurfaceTexture's transform. changeFragmentShader swaps the
 * program, and GL steps are checked with checkGlError, which turns a GL error into a
 * GraphicsException.
 */
package com.torterex.media;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture a SurfaceTexture streams into as a full-screen quad with an
 * OpenGL ES 2 shader.
 */
public class TextureRender {

    /**
     * Position goes through uMVPMatrix, which stays the identity here, so the quad's corners land
     * on the viewport's corners; texture coordinates go through uSTMatrix, the SurfaceTexture
     * transform loaded in drawFrame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Sampling a samplerExternalOES needs the GL_OES_EGL_image_external extension; a plain
     * sampler2D cannot read the texture a SurfaceTexture fills.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final int FLOAT_SIZE = 4;
    /**
     * Each vertex holds five floats, so attribute reads step 5 * 4 = 20 bytes from one vertex to
     * the next.
     */
    private static final int VERTEX_STRIDE = 5 * FLOAT_SIZE;
    /** x, y, z, u, v of a triangle strip covering the viewport. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    private final FloatBuffer mVertices;
    private final float[] mMvpMatrix = new float[16];
    private final float[] mStMatrix = new float[16];
    private int mProgram;
    /**
     * Stays -1 until surfaceCreated generates a texture.
     */
    private int mTextureId = -1;

    public TextureRender() {
        // GL reads vertex data from native memory, so the buffer must be direct and in native byte
        // order; 20 floats take 80 bytes. The position goes back to 0 after the put so reads start
        // at the first vertex.
        mVertices = ByteBuffer.allocateDirect(QUAD.length * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(QUAD).position(0);
        android.opengl.Matrix.setIdentityM(mMvpMatrix, 0);
        android.opengl.Matrix.setIdentityM(mStMatrix, 0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Builds the program and the external texture; needs a current GL context.
     */
    public void surfaceCreated() throws GraphicsException {
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        checkGlError("glBindTexture");
        // External textures have no mipmaps, so the filters here use no mipmap modes and both wrap
        // directions clamp to the edge.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }

    /**
     * Replaces the fragment shader (it must sample sTexture with vTextureCoord).
     */
    public void changeFragmentShader(String fragmentShader) throws GraphicsException {
        // The new program is built before the old one is deleted, so a shader that fails to
        // compile or link throws and the current program stays in use.
        int program = createProgram(VERTEX_SHADER, fragmentShader);
        GLES20.glDeleteProgram(mProgram);
        mProgram = program;
    }

    /**
     * Draws the latest image of the surface texture; invert flips it vertically, so rows read back
     * with glReadPixels come top first.
     */
    public void drawFrame(SurfaceTexture surfaceTexture, boolean invert) throws GraphicsException {
        checkGlError("onDrawFrame start");
        surfaceTexture.getTransformMatrix(mStMatrix);
        if (invert) {
            // In the column-major matrix, entries 5 and 13 are the y scale and y offset: t' = s*t
            // + o becomes -s*t + (1 - o). With the identity (s 1, o 0), t 0 maps to 1 and t 1 to
            // 0, mirroring the image top to bottom.
            mStMatrix[5] = -mStMatrix[5];
            mStMatrix[13] = 1.0f - mStMatrix[13];
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        checkGlError("glUseProgram");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

        // Attributes are looked up by name on every draw, so a replacement fragment shader only
        // has to keep the vertex shader's varying.
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mVertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        // Starting 3 floats into the same buffer skips x, y, z, so the texture attribute reads u,
        // v of each vertex with the same 20-byte stride.
        mVertices.position(3);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        checkGlError("glVertexAttribPointer");

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uSTMatrix"), 1, false, mStMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
        // glFinish blocks until drawing is done, so pixels read back right after see the whole
        // frame.
        GLES20.glFinish();
    }

    public void checkGlError(String op) throws GraphicsException {
        // glGetError returns and clears one pending error flag; an error left by an earlier
        // unchecked call shows up here under this op's name.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GraphicsException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    private int createProgram(String vertexSource, String fragmentSource) throws GraphicsException {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader;
        try {
            fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (GraphicsException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }
        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure; both compiled shaders are deleted before throwing
        // so neither is left behind.
        if (program == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new GraphicsException("glCreateProgram failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Shaders deleted after being attached are only flagged; GL keeps them while the program
        // holds them and frees them with it, so no shader handle outlives this method.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new GraphicsException("link failed: " + log);
        }
        return program;
    }

    private int loadShader(int type, String source) throws GraphicsException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile status of 0 means failure; the info log is read before the shader is deleted,
        // since it goes away with the shader.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new GraphicsException("shader " + type + " failed: " + log);
        }
        return shader;
    }
}
