/*
 * Pairs microphone frames with frames just played by the mixer and runs native echo removal on
 * each pair. The recorder thread queues copied microphone frames and calls getData, while the
 * player thread queues played frames.
 */
package com.telmevik.libmedia;

import java.util.concurrent.ConcurrentLinkedQueue;

class AudioProcess{

    private MediaNative mNative = null;
    private int mFrameSize = 0;
    private ConcurrentLinkedQueue<short[]> mPlayList = new ConcurrentLinkedQueue<>();

    private ConcurrentLinkedQueue<short[]> mRecordList = new ConcurrentLinkedQueue<>();
    public AudioProcess(MediaNative vnative) {
        mNative = vnative;
        int native_SampleRate = 44100;
        int native_Frame = 1000 / 23;
        // 1000 / 23 = 43, so the frame size is 44100 / 43 = 1025 samples.
        mFrameSize = native_SampleRate / native_Frame;
        mNative.initAudioProcess(mFrameSize);
    }

    public void putRecordData(short[] data, int size) {
        short[] rawdata = new short[size];
        System.arraycopy(data,0, rawdata,0, size);
        mRecordList.offer(rawdata);
    }

    public void putPlayData(short[] data) {
        mPlayList.offer(data);
    }

    /**
     * Returns null when no microphone frame is queued, and a missing played frame is passed on as
     * null. A native result of 0 gives an empty array.
     */
    public short[] getData() {
        short[] buffer = null;
        short[] record = mRecordList.poll();
        if (record == null)
        {
            return null;
        }
        short[] play = mPlayList.poll();
        buffer = new short[mFrameSize];
        int ret = mNative.audioProcess(record, play, 0L, 0L, buffer);
        if (ret == 0)
        {
            buffer = new short[0];
        }
        return buffer;
    }

    public void closeProcess() {
        mNative.closeAudioProcess();
    }
}
