/*
 * Records video from an android.hardware.Camera whose preview GPUImage draws onto a GLSurfaceView,
 * with a selectable filter. GPUImage reports frames back through onPreviewFrame, which queues a
 * copy of each into a VideoEncoder sized to the chosen preview resolution. Camera and encoder are
 * torn down on pause and rebuilt on resume from the saved view and listener. stopVideoRecorder
 * ends that cycle, and destory releases GPUImage and clears the references this recorder holds.
 */
package com.telmevik.libmedia;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import java.util.List;

class VideoFilterRecorder implements IVideoRecorder, GPUImage.IPreviewFrameListener {
    private Camera mCamera = null;
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mOrientation = 0;
    private int mCameraNum = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private VideoEncoder mEncoder = null;
    private MediaNative mNative = null;
    private boolean isPause = false;
    private boolean isRecording = false;
    private SurfaceView mView = null;
    private OnRecordListener mListener = null;
    public boolean isFlash = false;
    private GPUImage mGPUImage = null;
    private Context mContext = null;
    private GPUImageFilter mFilter = null;
    /**
     * Type last accepted by setFilter; it stays 0 until then.
     */
    private int mFilterType = 0;

    /**
     * Registers itself as GPUImage's frame listener at once, so frames reach onPreviewFrame as
     * soon as a camera is set up.
     */
    public VideoFilterRecorder(MediaNative vnative, Context context) {
        mNative = vnative;
        mContext = context;
        mGPUImage = new GPUImage(mContext);
        mGPUImage.setPreviewFrameListener(this);
    }

    @Override
    public boolean startVideoRecorder(SurfaceView view, OnRecordListener listener) {
        if (view == null) {
        	Utils.LOGE("SurfaceView is null");
            return false;
        }

        mView = view;
        mListener = listener;
        // Any camera still held is released first, because openCamera only opens when mCamera is
        // null.
        releaseCamera();

        mCameraNum = Camera.getNumberOfCameras();
        if (mCameraNum == 0) {
        	Utils.LOGE("Get number of cameras error mCameraNum:" + mCameraNum);
            return false;
        }
        
        // The view must be a GLSurfaceView, because any other SurfaceView makes this cast throw.
        mGPUImage.setGLSurfaceView((GLSurfaceView)mView);
        
        if (openCamera(mCameraId)) {
            // An encoder kept from an earlier start is reused. A new one takes the preview size
            // that openCamera has just chosen.
            if (mEncoder == null) {
                mEncoder = new VideoEncoder(mNative, mWidth, mHeight);
                mEncoder.setRecordListener(listener);
                mEncoder.startThread();
            }
            
            isRecording = true;
            return true;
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

    	// Only an exact match counts: the current mWidth x mHeight must appear among the camera's
    	// supported preview sizes.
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
        
        // The preferred size comes from MediaNative. 640x480 is used when that size is not listed
        // or when the camera rejects the parameters. If 640x480 is rejected too, the method
        // returns false and openCamera releases the camera.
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


        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraid, info);
        mOrientation = info.orientation;
        boolean flipHorizontal = false;
        // Front cameras get a horizontal flip in GPUImage; the sensor orientation is passed
        // through unchanged.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            flipHorizontal = true;
        }
        mGPUImage.setUpCamera(cameraid, mCamera, mOrientation, flipHorizontal, false);
        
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
        // Toggles between the two facing constants, which are used as camera ids. On failure no
        // camera is held and -1 is returned.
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
        
        return mCameraId;
    }

    @Override
	public boolean setFlashEnable(boolean isflash) {
        if (mCamera == null) {
            return false;
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Torch mode stands for flash on. If the wanted mode is not supported, nothing is
            // applied, isFlash becomes false and the method returns false.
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
            	// Detaches the frame callback before stopping and releasing the camera. The
            	// encoder queue is then emptied so no frames from this camera are encoded later.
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
        // The teardown happens only while recording, but GPUImage is told of the pause in either
        // case.
        isPause = true;
        if (isRecording) {
            pauseVideoRecorder();
        }
        
        mGPUImage.setPause(isPause);
    }

    @Override
	public void resume() {
    	Utils.LOGD("video resume");
        // Only a recording that was paused is restarted; otherwise resume changes nothing but the
        // pause state.
        if (isRecording && isPause) {
            resumeVideoRecorder();
        }
        
        isPause = false;
        mGPUImage.setPause(isPause);
    }

    private boolean resumeVideoRecorder() {
        return startVideoRecorder(mView, mListener);
    }

    private void pauseVideoRecorder() {
    	releaseCamera();
    	if (mEncoder != null) {
    		// The listener is detached before the worker is stopped, so no more encoded data
    		// reaches it.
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
	public void onPreviewFrame(byte[] data) {
		if (mEncoder != null) {
            // Each frame is cloned before queueing, so the encoder's copy does not depend on what
            // GPUImage later does with its array.
            mEncoder.putData(data.clone());
        }
	}

	@Override
	public boolean getFlashEnable() {
		return isFlash;
	}

	@Override
	public void setFilter(int type) {
		GPUImageFilter filter = GPUImageFilterTools.createFilterForType(mContext, type);
		// A new filter is applied when no filter is set yet or when its class differs from the
		// current one. A filter of the same class, or a null result from the factory while a
		// filter is already set, leaves the filter and its type unchanged.
		if (mFilter == null || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
			mFilter = filter;
			mFilterType = type;
	        mGPUImage.setFilter(mFilter);
		}
        
	}
	
	@Override
	public int getFilterType() {
		return mFilterType;
	}

	@Override
	public void destory() {
		// Detaches the listener, destroys GPUImage and then drops every reference, so this must be
		// the last call on the recorder.
		if (mGPUImage != null) {
	        mGPUImage.setPreviewFrameListener(null);
	        mGPUImage.destory();
		}

        mNative = null;
        mContext = null;
        mGPUImage = null;
        mFilter = null;
	}

}
