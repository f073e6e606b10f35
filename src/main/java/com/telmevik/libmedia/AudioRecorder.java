/*
 * Captures mono 16-bit microphone audio at 44100 Hz, optionally removes echo, mixes in queued
 * music frames and encodes each frame natively for an OnRecordListener. startAudioRecorder checks
 * the microphone, prepares recording and starts the capture thread. The thread loops until
 * stopAudioRecorder sets isStop or a read fails, then releases the recorder and closes the
 * encoder. putData queues music from another thread. While paused, frames are read but not sent.
 */
package com.telmevik.libmedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.ConcurrentLinkedQueue;

class AudioRecorder implements Runnable {
    private int native_SampleRate = 44100;
    private int native_FrameSizeWithChannel = 1024;
    private boolean isPause = false;
    private boolean isStop = false;

    private AudioRecord mAudioRecord = null;

    private MediaNative mNative = null;
    private OnRecordListener mOnRecordListener = null;
    private AudioProcess mAudioProcess = null;
    /**
     * When true, the Java AudioRecord only checks that the microphone works, and capture goes
     * through the native recorder.
     */
    private boolean isNativeRecorder = true;
    private class MusicData
    {
        short[] data;
        int timestamp;
    }
    private MediaCenter mCenter = null;
    private ConcurrentLinkedQueue<MusicData> mMusicList = new ConcurrentLinkedQueue<>();
    public AudioRecorder(MediaNative vnative, AudioProcess audioprocess) {
        mNative = vnative;
        mAudioProcess = audioprocess;
        mCenter = MediaCenter.getInstance();
    }

    /**
     * Returns false if the buffer size is rejected, the recorder fails to initialize or the first
     * test read gets no data; the thread starts only after every check passes.
     */
    public boolean startAudioRecorder(OnRecordListener listener) {

        mOnRecordListener = listener;
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int m_in_buf_size = AudioRecord.getMinBufferSize(native_SampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        if (m_in_buf_size == AudioRecord.ERROR_BAD_VALUE) {
            return false;
        }
        try {
            //创建, 单声道录音
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, native_SampleRate, channel,AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
            //如果mAudioRecord 创建失败 或者没有初始化成功，
            if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (mAudioRecord != null) mAudioRecord.release();
                return false;
            }
            mAudioRecord.startRecording();
            short[] data = new short[native_FrameSizeWithChannel];
            int ret = mAudioRecord.read(data, 0, native_FrameSizeWithChannel);
            if (ret <= 0 || ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE) {
                mAudioRecord.release();
                return false;
            }
            // The probe recorder is released before the native recorder is initialized.
            if (isNativeRecorder){
                mAudioRecord.release();
            }

        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        if (isNativeRecorder)
        {
            mNative.initAudioRecord(native_SampleRate);
        }
        // Cleared before the thread starts, so a stop that comes before run() gets here is kept.
        isStop = false;
        Thread t = new Thread(this);
        t.start();
        return true;
    }

    @Override
    public void run() {
        short[] audio_out;
        byte[] processedData;
        short[] audio_in;
        int len = 0;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception ex) {
            Utils.LOGE("Set record thread priority failed: " + ex.getMessage());
        }

        // A recorder that was never created means start failed, so the thread ends at once.
        if (mAudioRecord == null)
            return;
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            //停止音频录制
            stopAudioRecorder();
            return;
        }

        //开始编码
        mNative.initAudioEncoder(1);


        if (isNativeRecorder)
        {
            mNative.startAudioRecording();
        }
        //开始录制
        //读取数据大小
        processedData = new byte[native_FrameSizeWithChannel];


        // One buffer is reused for every read; putRecordData copies it before queuing, but without
        // echo removal it is passed straight on.
        audio_in = new short[native_FrameSizeWithChannel];
        MusicData musicData = null;
        while (!isStop) {
            //读取数据
            if (isNativeRecorder)
            {
                len = mNative.readAudioRecord(audio_in, 0, native_FrameSizeWithChannel);
                // A native result of -3 is retried rather than treated as an error.
                if (len == -3)
                {
                    continue;
                }
            }
            else {
                len = mAudioRecord.read(audio_in, 0, native_FrameSizeWithChannel);
            }

            // Any other non-positive result ends the loop, which then releases the recorder and
            // closes the encoder as a stop would.
            if (len <= 0 || len == AudioRecord.ERROR_INVALID_OPERATION || len == AudioRecord.ERROR_BAD_VALUE) {
                if (!isStop) {
                    Utils.LOGE("readAudioRecord error:" + len);

                } else {
                    Utils.LOGE("readAudioRecord 2error:" + len);

                }
                break;
            }
            // Frames are still read while paused, but they are dropped before encoding and sending.
            // Each still takes its played frame from the processor, so played frames do not pile
            // up and echo removal stays in step after resume.
            if (isPause) { //直播暂停不处理后续步骤
                if (mAudioProcess != null) {
                    mAudioProcess.putRecordData(audio_in, len);
                    mAudioProcess.getData();
                }
                continue;
            }
            //消除回音
            if (mAudioProcess != null )
            {
                mAudioProcess.putRecordData(audio_in, len);
                audio_out = mAudioProcess.getData();
                // No processed frame came back, so nothing is sent this pass.
                if (audio_out == null)
                {
                    continue;
                }
            }
            else {
                audio_out = audio_in;
            }
            // Each music frame is mixed into one microphone frame only.
            musicData = null;
            if (!mMusicList.isEmpty())
            {
                musicData = mMusicList.poll();
            }
            if (musicData!= null) {
                mNative.mixer(audio_out, musicData.data, native_FrameSizeWithChannel);
                // Progress is reported with the timestamp of the music frame just mixed.
                if (mCenter.onMusicPlayListener != null)
                {

                    mCenter.onMusicPlayListener.OnProgress(musicData.timestamp);
                }
            }



            byte[] tempdata;
            // An empty frame from echo removal is still reported, as zero bytes.
            if (audio_out.length == 0)
            {
                tempdata = new byte[0];
                len = 0;
            }
            else {
                //获取有多少数据需要发送
                len = mNative.encodeAudio(audio_out, len, processedData);
                // The bytes are copied into a new array of exactly len bytes because processedData
                // is reused on the next pass.
                tempdata = new byte[len];
                System.arraycopy(processedData, 0, tempdata, 0, len);

            }
            if (mOnRecordListener != null){
                mOnRecordListener.onAudioData(tempdata, len);
            }


        }
        if (isNativeRecorder)
        {
            mNative.releaseAudioRecord();
        }
        else {
            mAudioRecord.release();
        }
        mNative.closeAudioEncoder();

    }


    /**
     * Queued music is dropped, and putData refuses more until resume.
     */
    public void pause() {
        isPause = true;
        mMusicList.clear();//防止累加凌乱
        Utils.LOGD("audio record pause");
    }
    public void resume() {
        isPause = false;
        Utils.LOGD("audio record resume");
    }
    //停止自己本身的录音和压缩数据
    public synchronized void stopAudioRecorder(){
        // Only signals the loop; the thread releases resources after its current read returns.
        isStop = true;
        mMusicList.clear();
    }





    /**
     * Frames are queued without copying and ignored while stopped or paused.
     */
    public void putData(short[] data, int timestamp) {
        if (isStop || isPause)
        {
            return;
        }
        MusicData musicData = new MusicData();
        musicData.data = data;
        musicData.timestamp = timestamp;
        mMusicList.offer(musicData);

    }


}
