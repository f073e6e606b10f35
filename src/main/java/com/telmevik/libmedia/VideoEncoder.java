/*
 * Runs one worker thread that takes raw frames queued by putData, passes each to the native video
 * encoder and hands the encoded bytes to an OnRecordListener. Producers and the worker share
 * mInList and isIdle under mMutex, and the worker waits while isIdle is set. startThread must come
 * first. reset empties the queue and lets the worker sleep, while stopThread makes it leave its
 * loop and close the native encoder.
 */
package com.telmevik.libmedia;

import java.util.LinkedList;

class VideoEncoder implements Runnable {
	private MediaNative mNative = null;
    private Thread mRunner;
    private boolean isStop = false;
    private boolean isIdle = true;
    private final Object mMutex = new Object();
    private int mWidth;
    private int mHeight;
    private LinkedList<byte[]> mInList = new LinkedList<byte[]>();
    private OnRecordListener mOnRecordListener = null;
    
    public VideoEncoder(MediaNative vnative, int width, int height) {
        mNative = vnative;
        mWidth = width;
        mHeight = height; 
    }

    public void setRecordListener(OnRecordListener listener) {
        mOnRecordListener = listener;
    }

    public void startThread() {
        if (mRunner == null) {
            mRunner = new Thread(this);
            mRunner.start();
        }
    }

    /**
     * Clears the queue and wakes the worker. The worker then polls nothing, goes idle, sees isStop
     * on its next loop check and closes the native encoder.
     */
    public void stopThread() {
        if (mRunner != null) {
            mRunner = null;
            isStop = true;
            synchronized (mMutex) {
            	mInList.clear();
                isIdle = false;
                mMutex.notify();
            }
        }
    }
    
    public void reset() {
        synchronized (mMutex) {
        	mInList.clear();
            isIdle = true;
            mMutex.notify();
        }
    }

    public void run() {
        try {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception ex) {
        	Utils.LOGE("Set record thread priority failed: " + ex.getMessage());
        }
        
        int len = 0;
        // Output buffer is a quarter of the input pixel count and is reused for every frame; for
        // example, 640x480 gives 76800 bytes.
        byte[] out = new byte[mWidth * mHeight / 4];
        int[] options = new int[1];
        byte[] data = null;
        // The native encoder is set up on the worker thread and is closed on that same thread
        // after the loop ends.
        mNative.initVideoEncoder(MediaNative.VIDEO_FPS, mWidth, mHeight, MediaNative.VIDEO_DESTWIDTH, MediaNative.VIDEO_DESTHEIGHT, MediaNative.VIDEO_BITRATE);
        while (!isStop) {
            synchronized (mMutex) {
                while (isIdle) {
                    try {
                        mMutex.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                data = mInList.poll();
                // An empty queue, as after stopThread, sends the worker back to waiting or out
                // through the isStop check.
                if (data == null) {
                	isIdle = true;
                	continue;
                }
                
                // The worker stays awake while frames are queued, so a backlog drains.
                isIdle = mInList.isEmpty();
            }
            
            if (MediaNative.VIDEO_FILTER) {
                len = mNative.encodeVideoRGBA(data, data.length, out, options);
            } else {
                len = mNative.encodeVideo(data, data.length, out, options);
            }
            data = null;
            
            // Only the encoded bytes are copied out, because out is overwritten by the next frame.
            // The flag passed to the listener is whether options[0] equals 1.
            if (len > 0 && mOnRecordListener != null) {
                byte[] offer = new byte[len];
                System.arraycopy(out, 0, offer, 0, len);
                mOnRecordListener.onVideoData(offer, len, options[0] == 1);
            }
            
        }
        
        mNative.closeVideoEncoder();
    }
    
    public void putData(byte[] data) {
        synchronized (mMutex) {
        	// Drops the oldest frame once more than VIDEO_FPS frames are waiting, so the queue
        	// never holds more than VIDEO_FPS + 1.
        	if (mInList.size() > MediaNative.VIDEO_FPS) {
        		mInList.poll();
        	}
        	mInList.offer(data);
            isIdle = false;
            mMutex.notify();
        }
    }
    
    
}
