/*
 * Plays YUV frames on its own thread, pacing them at a frame interval that is nudged to follow the
 * audio clock reported for mRtmpUrl. putData queues frames under mMutex and marks the queue
 * buffered once one second's worth has arrived. run waits for that, renders one frame per tick
 * through mFrameRenderer, and goes back to buffering when the queue runs dry.
 */
package com.telmevik.libmedia;

import java.util.LinkedList;

class VideoPlayer implements Runnable {
    private volatile Thread mRunner;
    public GLFrameRenderer mFrameRenderer = null;
    private volatile boolean isStop = false;
    private int mCount = 0;
    private final Object mMutex = new Object();
    private LinkedList<PlayData> mPlayList = new LinkedList<PlayData>();
    private boolean isBuffed = false;
    private int mFrameMSFix;
    private int mFrameMS;
    private int mBufferFrameSize;
    private int mMaxBufferFrameSize;
    public int  mLastTimeStamp = 0;
    public String mRtmpUrl = "";
  
    private class PlayData {
    	byte[] ydata;
    	byte[] udata;
    	byte[] vdata;
    	int width;
    	int height;
    	int timestamp;
    }
    
    public VideoPlayer() {
    	mFrameMS = MediaNative.VIDEO_FRAME_MS;
        mFrameMSFix = mFrameMS;
        // The buffering threshold is one second of frames and the overflow limit is ten seconds;
        // with a 40 ms frame time these are 25 and 250 frames.
        mBufferFrameSize = 1000 / mFrameMS;
        mMaxBufferFrameSize = mBufferFrameSize * 10;
    }

    public void startThread() {
        if (mRunner == null) {
            // Cleared before the thread starts, so a stop that comes before run() gets here is kept.
            isStop = false;
            mRunner = new Thread(this);
            mRunner.start();
        }
    }
    
    public void stopThread() {
    	if (mRunner != null) {
    		synchronized (mMutex) {
    			mPlayList.clear();
    		}
    		
            mRunner = null;
            isStop = true;
        }
    }

    public void run() {
    	try {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception ex) {
        	Utils.LOGE("Set record thread priority failed: " + ex.getMessage());
        }
    	
        while (!isStop) {
        	adjustTime();
        	PlayData pack;
        	synchronized (mMutex) {
                if (!isBuffed) {
                    // Until buffering completes, the loop keeps ticking at the paced rate without
                    // rendering anything.
                    continue;
                }
                
                pack = mPlayList.poll();
                if (pack == null) {
                	isBuffed = false;
                	continue;
                }
                
                mCount--;
            }

        	mLastTimeStamp =  pack.timestamp;
        	int lastaudiotime = MediaCenter.getAudioLastTime(mRtmpUrl);
        	// An audio time of 0 or less leaves the interval as it is. When the gap exceeds 200
        	// ms, the interval shrinks by 1 ms per frame (never below 2) if video lags, or grows
        	// by 1 ms if video leads. Within 200 ms it resets to mFrameMS.
        	if (lastaudiotime > 0) {
        		if (lastaudiotime > pack.timestamp) {
        			//视频慢于音频
        			if (lastaudiotime - pack.timestamp > 200) {
        				if( mFrameMSFix > 2){
        					mFrameMSFix--;
        				}
        			} else {
        				mFrameMSFix = mFrameMS;
        			}
        		} else {
        			//视频快于音频
        			if (pack.timestamp - lastaudiotime > 200) {
        				mFrameMSFix ++;
        			} else {
        				mFrameMSFix = mFrameMS;
        			}
        		}
        	}
        	
        	if (mFrameRenderer != null) {
				mFrameRenderer.update(pack.width, pack.height);
				mFrameRenderer.update(pack.ydata, pack.udata, pack.vdata);
			}
        	pack = null;
        }
        
        Utils.LOGD("video player destory");
    }
    
    public void putData(byte[] ydata, byte[] udata, byte[] vdata, int width, int height, int timestamp) {
    	PlayData pack = new PlayData();
    	pack.ydata = ydata;
    	pack.udata = udata;
    	pack.vdata = vdata;
    	pack.width = width;
    	pack.height = height;
    	pack.timestamp = timestamp;
    	
        synchronized (mMutex) {
        	mPlayList.offer(pack);
            mCount++;
            
            // Reaching the overflow limit drops the whole queue, including the new frame. If the
            // queue was already buffered, run then finds it empty and buffers again.
            if (mCount >= mMaxBufferFrameSize) {
            	mPlayList.clear();
            	mCount = 0;
            }

            if (!isBuffed) {
                if (mCount >= mBufferFrameSize) {
                    isBuffed = true;
                }
            }
        }
    }
    
    private long mLastTime;
    private void adjustTime() {
        long now = System.currentTimeMillis();
        if (mLastTime > 0) {
            long tsc = now - mLastTime;
            if (tsc < mFrameMSFix) {
                try {
                    Thread.sleep(mFrameMSFix - tsc);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // This always equals mLastTime + mFrameMSFix, so ticks follow a fixed schedule. From
            // 1000 with a 40 ms interval, the next target is 1040 whether the call slept or ran
            // late, and a thread that is behind skips sleeping until it catches up.
            mLastTime = now + mFrameMSFix - tsc;
        } else {
        	mLastTime = now;
        }
        
    }
}
