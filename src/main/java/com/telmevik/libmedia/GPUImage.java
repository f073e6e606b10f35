/*
 * Draws the camera preview through a filter with a GPUImageRenderer whose onDrawFrame is extended
 * to read each drawn frame back and pass it to a listener. setGLSurfaceView attaches the renderer
 * to a view in continuous mode; setUpCamera stores the camera's preview size, which also sizes the
 * readback, and feeds the camera into the renderer with a rotation. Listener, pause flag and size
 * are volatile because the caller's thread sets them and the GL thread reads them. No frame is
 * read until there is a listener and a positive size.
 */
package com.telmevik.libmedia;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Shows the camera preview through a filter on a GLSurfaceView and reads every drawn frame back
 * as RGBA for the listener.
 */
class GPUImage {

    public interface IPreviewFrameListener {
        /** Called on the GL thread with w*h*4 RGBA bytes; the array is reused for the next frame. */
        void onPreviewFrame(byte[] data);
    }

    private final GPUImageRenderer mRenderer;
    private GLSurfaceView mView = null;
    private volatile IPreviewFrameListener mListener = null;
    private volatile boolean isPause = false;
    private volatile int mWidth = 0;
    private volatile int mHeight = 0;
    // Only touched on the GL thread.
    private ByteBuffer mPixelBuffer = null;
    private byte[] mPixelData = null;

    public GPUImage(Context context) {
        // The filter draws first and the readback follows, so the listener gets the filtered
        // image.
        mRenderer = new GPUImageRenderer(new GPUImageFilter()) {
            @Override
            public void onDrawFrame(GL10 gl) {
                super.onDrawFrame(gl);
                readFrame();
            }
        };
    }

    /**
     * The volatile fields are copied into locals once, so one frame uses one listener and one
     * size.
     */
    private void readFrame() {
        IPreviewFrameListener listener = mListener;
        int w = mWidth;
        int h = mHeight;
        if (isPause || listener == null || w <= 0 || h <= 0) {
            return;
        }

        // Example: a 1280x720 preview needs 3686400 bytes; both buffers are made again only when
        // this size changes.
        int size = w * h * 4;
        if (mPixelBuffer == null || mPixelBuffer.capacity() != size) {
            mPixelBuffer = ByteBuffer.allocateDirect(size);
            mPixelData = new byte[size];
        }
        mPixelBuffer.position(0);
        // Reads a w x h block from the framebuffer origin, so the preview size, not the view size,
        // decides how much is read.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        mPixelBuffer.position(0);
        mPixelBuffer.get(mPixelData);
        listener.onPreviewFrame(mPixelData);
    }

    public void setPreviewFrameListener(IPreviewFrameListener listener) {
        mListener = listener;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        // setRenderer throws when called twice on one view, so a view already in use is kept as is.
        if (view == null || view == mView) {
            return;
        }

        view.setEGLContextClientVersion(2);
        view.setRenderer(mRenderer);
        // Continuous mode redraws, and so reads back, without requestRender.
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mView = view;
    }

    @SuppressWarnings("deprecation")
    public void setUpCamera(int cameraId, Camera camera, int degrees, boolean flipHorizontal,
            boolean flipVertical) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        mWidth = size.width;
        mHeight = size.height;

        Rotation rotation;
        // Any angle other than 90, 180 or 270 (0, or -90) maps to NORMAL.
        switch (degrees) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                rotation = Rotation.NORMAL;
                break;
        }
        mRenderer.setRotationCamera(rotation, flipHorizontal, flipVertical);
        mRenderer.setUpSurfaceTexture(camera);
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
        if (mView != null) {
            mView.requestRender();
        }
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    /**
     * Clearing the listener makes readFrame return early from then on.
     */
    public void destory() {
        mRenderer.deleteImage();
        mView = null;
        mListener = null;
    }
}
