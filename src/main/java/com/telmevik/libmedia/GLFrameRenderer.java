/*
 * Takes I420 frame sizes and plane bytes from another thread and draws them on the GL thread as a
 * quad that fills the viewport. update(w, h) allocates one direct buffer each for Y, U and V;
 * update(y, u, v) copies a frame into them and asks for a render; onDrawFrame uploads the planes
 * as textures under the same lock, binds them to units 0 to 2 and draws. The object's monitor
 * guards the buffers, the video size and mHasFrame, while the GL objects are made in
 * onSurfaceCreated and used only in onDrawFrame. Plane data sent before a positive size is
 * dropped.
 */
package com.telmevik.libmedia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames handed over by VideoPlayer. The three planes are uploaded as luminance
 * textures and converted to RGB in the fragment shader.
 */
class GLFrameRenderer implements GLSurfaceView.Renderer {
    /**
     * Passes the position and texture coordinate through unchanged; interpolation gives each
     * fragment its coordinate.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // BT.601 limited range: Y in [16, 235], U and V in [16, 240].
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
            "    float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(clamp(vec3(y + 1.596 * v,\n" +
            "                                   y - 0.392 * u - 0.813 * v,\n" +
            "                                   y + 2.017 * u), 0.0, 1.0), 1.0);\n" +
            "}\n";

    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * so the strip covers the whole viewport.
     */
    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    // Row 0 of a plane is the top of the picture, so t runs downwards.
    private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    private GLSurfaceView mView;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Both start at 0, so the first positive size always allocates buffers.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Null until update(w, h) gets a positive size; update(y, u, v) drops data before then.
     */
    private ByteBuffer mYBuffer = null;
    private ByteBuffer mUBuffer = null;
    private ByteBuffer mVBuffer = null;
    /**
     * Set only after a whole frame is copied and reset on a size change, so nothing is drawn
     * between a resize and the first frame of the new size.
     */
    private boolean mHasFrame = false;
    /**
     * Stays 0 until the program is built, and again if compiling or linking fails; onDrawFrame
     * then only clears.
     */
    private int mProgram = 0;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private final int[] mSamplerHandles = new int[3];
    private final int[] mTextures = new int[3];
    /**
     * Direct, native-order buffers, because GL reads vertex arrays from native memory.
     */
    private final FloatBuffer mVertexBuffer = createFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoordBuffer = createFloatBuffer(TEX_COORDS);

    /**
     * The given size sets the viewport in onSurfaceCreated until onSurfaceChanged reports the real
     * one.
     */
    public GLFrameRenderer(GLSurfaceView view, int width, int height) {
        mView = view;
        mScreenWidth = width;
        mScreenHeight = height;
    }

    /** Sizes the plane buffers for a w x h frame. */
    public synchronized void update(int w, int h) {
        // A repeated size keeps the buffers and the current frame; a zero or negative size is
        // ignored.
        if (w <= 0 || h <= 0 || (w == mVideoWidth && h == mVideoHeight)) {
            return;
        }

        mVideoWidth = w;
        mVideoHeight = h;
        // Example: 360x640 gives a 230400-byte Y buffer and 57600 bytes each for U and V.
        mYBuffer = ByteBuffer.allocateDirect(w * h);
        mUBuffer = ByteBuffer.allocateDirect(w * h / 4);
        mVBuffer = ByteBuffer.allocateDirect(w * h / 4);
        mHasFrame = false;
    }

    /**
     * requestRender is called only after the lock is released.
     */
    public void update(byte[] y, byte[] u, byte[] v) {
        synchronized (this) {
            if (mYBuffer == null) {
                return;
            }
            // Copying under the monitor means onDrawFrame never uploads a half-copied frame.
            copyPlane(mYBuffer, y);
            copyPlane(mUBuffer, u);
            copyPlane(mVBuffer, v);
            mHasFrame = true;
        }
        mView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time the EGL context is created, so every GL object is made
        // fresh here.
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mSamplerHandles[0] = GLES20.glGetUniformLocation(mProgram, "yTexture");
        mSamplerHandles[1] = GLES20.glGetUniformLocation(mProgram, "uTexture");
        mSamplerHandles[2] = GLES20.glGetUniformLocation(mProgram, "vTexture");

        // Textures 0, 1 and 2 hold Y, U and V; the same index picks the texture unit and sampler
        // in onDrawFrame.
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering stretches the half-size chroma textures over the quad; GLES 2.0
            // accepts non-power-of-two textures only with clamp-to-edge wrapping and no mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Chroma rows of odd-width frames are not 4-byte aligned.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glViewport(0, 0, mScreenWidth, mScreenHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes first, so with no program or no frame the surface is black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mProgram == 0) {
            return;
        }

        synchronized (this) {
            if (!mHasFrame) {
                return;
            }
            // The size is read under the same lock as the buffers, so both belong to one frame.
            int w = mVideoWidth;
            int h = mVideoHeight;
            // glTexImage2D re-specifies each texture every frame, so a size change needs no other
            // GL work; chroma is half size, 180x320 for a 360x640 frame.
            uploadPlane(0, mYBuffer, w, h);
            uploadPlane(1, mUBuffer, w / 2, h / 2);
            uploadPlane(2, mVBuffer, w / 2, h / 2);
        }

        // After the uploads, unit i is rebound to texture i and sampler i set to i.
        GLES20.glUseProgram(mProgram);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(mSamplerHandles[i], i);
        }
        // Stride 8 is two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
    }

    /**
     * clear resets position and limit, min stops an overflow when the source is longer, and
     * position 0 lets glTexImage2D read from the start.
     */
    private static void copyPlane(ByteBuffer dst, byte[] src) {
        dst.clear();
        dst.put(src, 0, Math.min(src.length, dst.capacity()));
        dst.position(0);
    }

    private void uploadPlane(int index, ByteBuffer plane, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private static FloatBuffer createFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /**
     * Logs the info log and returns 0 when compiling fails.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Utils.LOGE("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns 0 if either shader or the link fails.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            // Deleting shader 0 is ignored by GL.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Attached shaders are only flagged for deletion here; GL frees them with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Utils.LOGE("Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
