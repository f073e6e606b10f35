/*
 * Records video straight from an android.hardware.Camera preview shown on a SurfaceView. Frames
 * arrive in onPreviewFrame through a single reusable callback buffer. They are thinned to at most
 * one per VIDEO_FRAME_MS and copied into a VideoEncoder sized to the chosen preview resolution.
 * Preview starts at once when a surface holder is already known, or else from surfaceCreated after
 * the recorder registers itself on the view's holder. Pause releases the camera and encoder,
 * resume rebuilds them from the saved view and listener, and filters are not supported.
 */
package com.telmevik.libmedia;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

class VideoRecorder implements SurfaceHolder.Callback, Camera.PreviewCallback, IVideoRecorder {
    private Camera mCamera = null;
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mOrientation = 0;
    private int mCameraNum = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * A Surface.ROTATION_* value used to turn the preview; any other value counts as 0 degrees.
     */
    private int mRotation = 0;
    private int mPreviewBufferSize;
    /**
     * Time of the last frame handed to the encoder. Its start value of 0 lets the first frame
     * through.
     */
    private long mLastPreview = 0;
    /**
     * Holder of a live surface. It is set in surfaceCreated and cleared in surfaceDestroyed.
     */
    private SurfaceHolder mSurfaceholder = null;
    private VideoEncoder mEncoder = null;
    private MediaNative mNative = null;
    private boolean isPause = false;
    private boolean isRecording = false;
    private SurfaceView mView = null;
    private OnRecordListener mListener = null;
    private boolean isFlash = false;

    public VideoRecorder(MediaNative vnative) {
        this(vnative, 0);
    }

    public VideoRecorder(MediaNative vnative, int rotation) {
        mNative = vnative;
        mRotation = rotation;
    }

    @Override
    public boolean startVideoRecorder(SurfaceView view, OnRecordListener listener) {
        if (view == null) {
        	Utils.LOGE("SurfaceView is null");
            return false;
        }

        mView = view;
        mListener = listener;
        releaseCamera();

        mCameraNum = Camera.getNumberOfCameras();
        if (mCameraNum == 0) {
        	Utils.LOGE("Get number of cameras error mCameraNum:" + mCameraNum);
            return false;
        }

        if (openCamera(mCameraId)) {
            if (mEncoder == null) {
                mEncoder = new VideoEncoder(mNative, mWidth, mHeight);
                mEncoder.setRecordListener(listener);
                mEncoder.startThread();
            }
            
            try {
                // A known holder means the surface already exists, so preview can start now;
                // otherwise surfaceCreated starts it.
                if (mSurfaceholder != null) {
                    startPreview(mSurfaceholder);
                }
                else {
                	view.getHolder().addCallback(this);
                	view.getHolder().setKeepScreenOn(true);
                }
                
                isRecording = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Does nothing and returns false while a camera is held. If the parameters cannot be applied,
     * the opened camera is released again and mCameraId is kept.
     */
    private boolean openCamera(int cameraid) {
        if (mCamera == null) {
            try {
                mCamera = Camera.open(cameraid);
                if (setDefaultParameters(cameraid)) {
                    mCameraId = cameraid;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.LOGE("Camera启动错误，可能是权限未开启");
            }
            releaseCamera();
        }

        return false;
    }
    
    @SuppressWarnings("deprecation")
	private boolean isSupportDefaultSize() {
    	if (mCamera == null) {
    		return false;
    	}
    	
    	// Only an exact match counts: the current mWidth x mHeight must appear among the supported
    	// preview sizes.
    	boolean isSupported = false;
        List<Camera.Size> sizeList = mCamera.getParameters().getSupportedPreviewSizes();
        int len = sizeList.size();
        for (int i = 0; i < len; i++) {
        	Camera.Size size = sizeList.get(i);
        	if (size.width == mWidth && size.height == mHeight) {
        		isSupported = true;
        		break;
        	}
        }
        
        return isSupported;
    }
    
    @SuppressWarnings("deprecation")
    private boolean setDefaultParameters(int cameraid) {
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        
        // The preferred size comes from MediaNative. If it is unlisted or rejected, 640x480 is
        // tried, and if that is rejected too, false makes openCamera release the camera.
        mWidth = MediaNative.VIDEO_SRCWIDTH;
        mHeight = MediaNative.VIDEO_SRCHEIGHT;
        if (!isSupportDefaultSize()) {
        	mWidth = 640;
            mHeight = 480;
            Utils.LOGD("不支持采集分辨率720*1280,降低为640*480!");
        }
        
        parameters.setPreviewSize(mWidth, mHeight);
        
        try {
        	mCamera.setParameters(parameters);
        } catch(Exception e) {
        	e.printStackTrace();
        	
        	try {
        		mWidth = 640;
                mHeight = 480;
            	parameters.setPreviewSize(mWidth, mHeight);
                mCamera.setParameters(parameters);
            } catch(Exception ex) {
            	return false;
            }
        }

        // NV21 uses 12 bits per pixel, so 640x480 needs 460800 bytes. One buffer is queued here,
        // and onPreviewFrame hands it back after each frame.
        mPreviewBufferSize = mWidth * mHeight * 3 / 2;
        mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
        
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraid, info);
        
        int degrees = 0;
        switch(mRotation) {
        case Surface.ROTATION_0:
        	degrees = 0;
        	break;
        case Surface.ROTATION_90:
        	degrees = 90;
        	break;
        case Surface.ROTATION_180:
        	degrees = 180;
        	break;
        case Surface.ROTATION_270:
        	degrees = 270;
        	break;
    	default:
    		break;
        }
        
        // Front cameras are mirrored, so their angle is inverted: a sensor at 270 with ROTATION_0
        // gives 270, then 90. Back cameras subtract the display rotation: a sensor at 90 with
        // ROTATION_90 gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mOrientation = (info.orientation + degrees) % 360;
            mOrientation = (360 - mOrientation) % 360;
        } else {
            mOrientation = (info.orientation - degrees + 360) % 360;
        }
        
        mCamera.setDisplayOrientation(mOrientation);
        Utils.LOGD("Camera Orientation:" + mOrientation);
        return true;
    }

    @Override
	public int switchCamera() {
    	// With a single camera there is nothing to switch to, so the current id is returned.
    	if (mCameraNum == 1) {
    		return mCameraId;
    	}
    	
        int width = mWidth, height = mHeight;
        releaseCamera();
        // Toggles between the facing constants used as camera ids; on failure no camera is held
        // and -1 is returned.
        if (!openCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
        	return -1;
        }
        // An encoder built for the old camera's preview size is rebuilt for the new one.
        if (mEncoder != null && (mWidth != width || mHeight != height)) {
            mEncoder.stopThread();
            mEncoder = new VideoEncoder(mNative, mWidth, mHeight);
            mEncoder.setRecordListener(mListener);
            mEncoder.startThread();
        }
        
        // The new camera has no display yet, so preview is restarted on the saved holder.
        try {
            startPreview(mSurfaceholder);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return mCameraId;
    }

    private void startPreview(SurfaceHolder surfaceholder) {
        if (mCamera == null) {
            return;
        }

        try {
        	// Sets the buffered callback, then the display and the native camera info, then starts
        	// preview. Any failure is only printed, so callers are not told whether preview
        	// started.
        	mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.setPreviewDisplay(surfaceholder);
            mNative.setCameraInfo(mCameraId, mOrientation, mWidth, mHeight);
            mCamera.startPreview();
            Utils.LOGD("Camera startPreview");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public boolean setFlashEnable(boolean isflash) {
        if (mCamera == null) {
            return false;
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Torch mode stands for flash on. An unsupported mode leaves the parameters untouched,
            // clears isFlash and returns false.
            if (isflash) {
                if ((modes != null) && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                else {
                    isFlash = false;
                    return false;
                }
            }
            else {
                if ((modes != null) && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                else {
                    isFlash = false;
                    return false;
                }
            }
            mCamera.setParameters(parameters);
            isFlash = isflash;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        isFlash = false;
        return false;
    }

    private void releaseCamera() {
        try {
            if (mCamera != null) {
            	// Detaches the callback before stopping and releasing the camera, then empties the
            	// encoder queue.
            	mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                if (mEncoder != null) {
                    mEncoder.reset();
                }
                Utils.LOGD("Camera release");
                isFlash = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void pause() {
    	Utils.LOGD("video pause");
        isPause = true;
        // The camera and encoder are torn down only while recording.
        if (isRecording) {
            pauseVideoRecorder();
        }
    }

    @Override
	public void resume() {
    	Utils.LOGD("video resume");
        // Only a paused recording is restarted.
        if (isRecording && isPause) {
            resumeVideoRecorder();
        }
        isPause = false;
    }

    private boolean resumeVideoRecorder() {
        return startVideoRecorder(mView, mListener);
    }

    private void pauseVideoRecorder() {
    	releaseCamera();
    	if (mEncoder != null) {
    		// The listener is detached before the worker stops, so no more encoded data reaches
    		// it.
    		mEncoder.setRecordListener(null);
			mEncoder.stopThread();
			mEncoder = null;
		}
    }

    @Override
	public void stopVideoRecorder() {
        pauseVideoRecorder();
        // Clearing isRecording keeps a later resume from restarting the camera.
        isRecording = false;
        mListener = null;
        mView = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first surface is taken. Preview starts on it when a camera is open and is
        // otherwise left to startVideoRecorder.
        if (mSurfaceholder == null) {
            mSurfaceholder = holder;
            startPreview(holder);
            Utils.LOGD("surfaceCreated startPreview");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is dropped so a later start registers the callback again; the camera stays
        // open with no display.
        mSurfaceholder = null;
        if (mCamera == null) {
            return;
        }

        try {
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are skipped while paused or without an encoder. Otherwise a frame is kept only if
        // at least VIDEO_FRAME_MS has passed since the last kept one. A kept frame is cloned
        // because its buffer is reused.
        if (!isPause && mEncoder != null) {
            long now = System.currentTimeMillis();
            long tsc = now - mLastPreview;
            if (tsc >= MediaNative.VIDEO_FRAME_MS) {
                mLastPreview = now;
                mEncoder.putData(data.clone());
            }
        }
        
        // The buffer always goes back to the camera, because with the with-buffer callback no
        // frames arrive while no buffer is queued.
        mCamera.addCallbackBuffer(data);
    }

	@Override
	public boolean getFlashEnable() {
		return isFlash;
	}

	@Override
	public void setFilter(int type) {
		// Filters are not supported here; the call is only logged, and getFilterType stays 0.
		Utils.LOGE("VideoRecorder不支持滤镜");
	}
	
	@Override
	public int getFilterType() {
		return 0;
	}

	@Override
	public void destory() {
		// Drops only the native reference; the camera and encoder are left as they are.
		mNative = null;
	}
}
