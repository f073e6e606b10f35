/*
 * Sends packets made on capture threads from one worker thread per URL. putData stamps each packet
 * when it is queued and appends it under mMutex; run opens the connection, then waits on mMutex
 * and sends one packet at a time outside the lock. stopThread sets isStop, drops what is queued
 * and wakes the worker. startThread comes first, as timestamps count from the mStartTime it sets.
 */
package com.telmevik.libmedia;

import java.util.LinkedList;

/**
 * Publishing thread of one RTMP URL: connects through MediaNative, then sends the queued packets
 * in order, each stamped with the milliseconds since publishing started.
 */
class MediaPubLive implements Runnable {
    private MediaNative mNative = null;
    private String mRtmpUrl;
    /**
     * Non-null while a worker runs; volatile so stopThread on another thread sees it.
     */
    private volatile Thread mRunner;
    private boolean isStop = false;
    private long mStartTime;
    private final Object mMutex = new Object();
    private LinkedList<Packet> mList = new LinkedList<Packet>();

    private class Packet {
        byte[] data;
        int len;
        int type;
        int timestamp;
    }

    public MediaPubLive(MediaNative vnative, String rtmpUrl) {
        mNative = vnative;
        mRtmpUrl = rtmpUrl;
    }

    public void startThread() {
        if (mRunner == null) {
            mStartTime = System.currentTimeMillis();
            mRunner = new Thread(this);
            mRunner.start();
        }
    }

    /**
     * Waits for the thread to end, unless it is that thread itself (a failed connection closes
     * publishing from its own callback).
     */
    public void stopThread() {
        Thread runner = mRunner;
        if (runner == null)
            return;
        // Cleared before signalling, so a second stopThread returns at once.
        mRunner = null;
        synchronized (mMutex) {
            isStop = true;
            // Packets still queued are dropped, not sent.
            mList.clear();
            mMutex.notify();
        }
        if (runner != Thread.currentThread()) {
            try {
                runner.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //type 0：音频，1：视频帧，2：关键帧
    public void putData(byte[] data, int len, int type) {
        Packet pack = new Packet();
        pack.data = data;
        pack.len = len;
        pack.type = type;
        // Example: a packet queued 1500 ms after startThread gets 1500; the int holds about 24.8
        // days of milliseconds.
        pack.timestamp = (int) (System.currentTimeMillis() - mStartTime);
        synchronized (mMutex) {
            // After stopping, new packets are dropped.
            if (isStop)
                return;
            mList.offer(pack);
            mMutex.notify();
        }
    }

    @Override
    public void run() {
        // The connect call blocks the worker, not the caller; on failure the worker ends without
        // sending.
        if (mNative.openLive(mRtmpUrl) < 0) {
            Utils.LOGE("openLive failed: " + mRtmpUrl);
            return;
        }
        while (true) {
            Packet pack;
            synchronized (mMutex) {
                while (!isStop && mList.isEmpty()) {
                    try {
                        mMutex.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A stop ends the loop even with packets left.
                if (isStop)
                    break;
                pack = mList.poll();
            }
            // Sending outside the lock keeps putData from waiting on the network.
            mNative.sendLive(pack.data, pack.len, pack.type, pack.timestamp);
        }
    }
}
