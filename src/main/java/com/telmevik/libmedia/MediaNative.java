package com.telmevik.libmedia;

/**
 * JNI bridge to libmedia.so: capture encoders, echo removal, the native microphone recorder, RTMP
 * publishing and playing. The native side calls back the on* methods below, which hand on to the
 * listener that is set (for a play, the one set when that play began).
 */
public class MediaNative {
    static {
        System.loadLibrary("media");
    }

    public static final int VIDEO_FPS = 25;
    public static final int VIDEO_FRAME_MS = 40;
    // Capture size; the recorders fall back to 640x480 where the camera lacks it.
    public static final int VIDEO_SRCWIDTH = 1280;
    public static final int VIDEO_SRCHEIGHT = 720;
    public static final int VIDEO_DESTWIDTH = 360;
    public static final int VIDEO_DESTHEIGHT = 640;
    public static final int VIDEO_BITRATE = 800 * 1000;
    // Modes an app picks before starting: GL filter preview, and ijkplayer for playing.
    public static boolean VIDEO_FILTER = false;
    public static boolean ISMEDIAPLAYER = false;

    private volatile OnLiveListener mOnLiveListener = null;
    private volatile OnReceiveListener mOnReceiveListener = null;

    void setOnLiveListener(OnLiveListener listener) {
        mOnLiveListener = listener;
    }

    void setOnReceiveListener(OnReceiveListener listener) {
        mOnReceiveListener = listener;
    }

    //回音消除
    native void initAudioProcess(int frameSize);
    native int audioProcess(short[] record, short[] play, long recordTime, long playTime, short[] out);
    native void closeAudioProcess();

    //视频编码
    native void initVideoEncoder(int fps, int width, int height, int destWidth, int destHeight, int bitrate);
    native int encodeVideo(byte[] data, int len, byte[] out, int[] options);
    native int encodeVideoRGBA(byte[] data, int len, byte[] out, int[] options);
    native void closeVideoEncoder();
    native void setCameraInfo(int cameraId, int orientation, int width, int height);

    //混音：mixdata 混入 data
    native void mixer(short[] data, short[] mixdata, int len);

    //录音
    native void initAudioRecord(int sampleRate);
    native void startAudioRecording();
    native int readAudioRecord(short[] data, int offset, int len);
    native void releaseAudioRecord();

    //音频编码
    native void initAudioEncoder(int channels);
    native int encodeAudio(short[] data, int len, byte[] out);
    native void closeAudioEncoder();

    //推流：连接失败时回调事件3
    native int openLive(String rtmpUrl);
    native int sendLive(byte[] data, int len, int type, int timestamp);
    native int closeLive(String rtmpUrl);

    //播放：play 阻塞直到 closePlay；本次播放的回调交给开始时设置的监听
    native void initPlay(int sampleRate, int frameMs);
    void play(String rtmpUrl) {
        play(rtmpUrl, mOnReceiveListener);
    }
    native void play(String rtmpUrl, OnReceiveListener listener);
    native void closePlay(String rtmpUrl);

    //以下由 native 回调
    void onLiveCallback(String rtmpUrl, int event) {
        OnLiveListener listener = mOnLiveListener;
        if (listener != null)
            listener.onLiveCallback(rtmpUrl, event);
    }

    void onPlayAudioData(OnReceiveListener listener, String rtmpUrl, short[] data, int len, int timestamp) {
        if (listener != null)
            listener.onPlayAudioData(rtmpUrl, data, len, timestamp);
    }

    void onPlayVideoData(OnReceiveListener listener, String rtmpUrl, byte[] ydata, byte[] udata, byte[] vdata, int width, int height, int timestamp) {
        if (listener != null)
            listener.onPlayVideoData(rtmpUrl, ydata, udata, vdata, width, height, timestamp);
    }

    void onPlayCallback(OnReceiveListener listener, String rtmpUrl, int event) {
        if (listener != null)
            listener.onPlayCallback(rtmpUrl, event);
    }
}
