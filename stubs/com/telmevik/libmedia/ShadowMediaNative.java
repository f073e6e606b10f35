/*
 * Per-instance fields link the calls into sessions. initVideoEncoder sets the size and key
 * interval that encode reads, and startAudioRecording sets the clock that paces readAudioRecord.
 * openLive stores the URL that sendLive needs and that closeLive must match. play blocks its
 * caller in a take loop until closePlay closes the player registered under the same URL.
 */
package com.telmevik.libmedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the native library libmedia.so, as a Robolectric shadow of MediaNative. Its codecs
 * only downscale and requantize (video: YUV 4:2:0 at a quarter of the size, behind a 4-byte
 * width/height header; audio: the high byte of each sample), echo removal hands the microphone
 * frame on, the microphone is android.media.AudioRecord read at its real pace, and RTMP goes
 * through the in-process RtmpServer.
 */
@Implements(MediaNative.class)
public class ShadowMediaNative {
    @RealObject
    private MediaNative mReal;

    private int mProcessFrameSize;
    private int mWidth;
    private int mHeight;
    private int mKeyInterval = MediaNative.VIDEO_FPS;
    private int mFrameCount;
    private AudioRecord mRecord;
    private int mSampleRate;
    private long mRecordStart;
    private long mSamplesRead;
    private volatile String mLiveUrl;
    private final HashMap<String, RtmpServer.Player> mPlays = new HashMap<String, RtmpServer.Player>();

    private interface Pixel {
        int yuv(int x, int y, int plane);
    }

    @Implementation
    protected void initAudioProcess(int frameSize) {
        mProcessFrameSize = frameSize;
    }

    @Implementation
    protected int audioProcess(short[] record, short[] play, long recordTime, long playTime, short[] out) {
        int len = Math.min(Math.min(record.length, out.length), mProcessFrameSize);
        System.arraycopy(record, 0, out, 0, len);
        return len;
    }

    @Implementation
    protected void closeAudioProcess() {
        mProcessFrameSize = 0;
    }

    @Implementation
    protected void initVideoEncoder(int fps, int width, int height, int destWidth, int destHeight, int bitrate) {
        mKeyInterval = fps;
        mWidth = width;
        mHeight = height;
        mFrameCount = 0;
    }

    @Implementation
    protected int encodeVideo(final byte[] data, int len, byte[] out, int[] options) {
        // NV21: the Y plane, then V/U pairs at half size.
        return encode(out, options, (x, y, plane) -> plane == 0 ? data[y * mWidth + x]
                : data[mWidth * mHeight + (y / 2) * mWidth + (x / 2) * 2 + (plane == 1 ? 1 : 0)]);
    }

    @Implementation
    protected int encodeVideoRGBA(final byte[] data, int len, byte[] out, int[] options) {
        return encode(out, options, (x, y, plane) -> {
            int p = (y * mWidth + x) * 4;
            int r = data[p] & 0xff, g = data[p + 1] & 0xff, b = data[p + 2] & 0xff;
            if (plane == 0)
                return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
            if (plane == 1)
                return ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
            return ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        });
    }

    private int encode(byte[] out, int[] options, Pixel pixel) {
        int width = mWidth / 8 * 2, height = mHeight / 8 * 2;
        out[0] = (byte) (width >> 8);
        out[1] = (byte) width;
        out[2] = (byte) (height >> 8);
        out[3] = (byte) height;
        int pos = 4;
        for (int plane = 0; plane < 3; plane++) {
            int step = plane == 0 ? 4 : 8;
            for (int y = 0; y < height * 4 / step; y++)
                for (int x = 0; x < width * 4 / step; x++)
                    out[pos++] = (byte) pixel.yuv(x * step, y * step, plane);
        }
        options[0] = mFrameCount++ % mKeyInterval == 0 ? 1 : 0;
        return pos;
    }

    @Implementation
    protected void closeVideoEncoder() {
        mFrameCount = 0;
    }

    @Implementation
    protected void setCameraInfo(int cameraId, int orientation, int width, int height) {
        // The stand-in encoder does not rotate: nothing to keep.
    }

    @Implementation
    protected void mixer(short[] data, short[] mixdata, int len) {
        int n = Math.min(len, Math.min(data.length, mixdata.length));
        for (int i = 0; i < n; i++)
            data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i] + mixdata[i]));
    }

    @Implementation
    protected void initAudioRecord(int sampleRate) {
        mSampleRate = sampleRate;
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
    }

    @Implementation
    protected void startAudioRecording() {
        mRecord.startRecording();
        mRecordStart = System.currentTimeMillis();
        mSamplesRead = 0;
    }

    @Implementation
    protected int readAudioRecord(short[] data, int offset, int len) {
        // A device read blocks until the samples are there: reads keep the pace of the sample rate.
        long wait = mRecordStart + mSamplesRead * 1000 / mSampleRate - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        int n = mRecord.read(data, offset, len);
        if (n > 0)
            mSamplesRead += n;
        return n;
    }

    @Implementation
    protected void releaseAudioRecord() {
        mRecord.stop();
        mRecord.release();
    }

    @Implementation
    protected void initAudioEncoder(int channels) {
        // The packing codec keeps no state.
    }

    @Implementation
    protected int encodeAudio(short[] data, int len, byte[] out) {
        for (int i = 0; i < len; i++)
            out[i] = (byte) (data[i] >> 8);
        return len;
    }

    @Implementation
    protected void closeAudioEncoder() {
        // The packing codec keeps no state.
    }

    @Implementation
    protected int openLive(String rtmpUrl) {
        if (rtmpUrl == null || !rtmpUrl.startsWith("rtmp://")) {
            mReal.onLiveCallback(rtmpUrl, 3);
            return -1;
        }
        mLiveUrl = rtmpUrl;
        RtmpServer.publish(rtmpUrl);
        mReal.onLiveCallback(rtmpUrl, 1);
        return 0;
    }

    @Implementation
    protected int sendLive(byte[] data, int len, int type, int timestamp) {
        String url = mLiveUrl;
        if (url == null)
            return -1;
        RtmpServer.send(url, Arrays.copyOf(data, len), type, timestamp);
        return len;
    }

    @Implementation
    protected int closeLive(String rtmpUrl) {
        if (rtmpUrl == null || !rtmpUrl.equals(mLiveUrl))
            return 0;
        mLiveUrl = null;
        RtmpServer.unpublish(rtmpUrl);
        return 1;
    }

    @Implementation
    protected void initPlay(int sampleRate, int frameMs) {
        // The packing codec decodes every packet whole: nothing to size.
    }

    @Implementation
    protected void play(String rtmpUrl, OnReceiveListener listener) {
        RtmpServer.Player player = RtmpServer.join(rtmpUrl);
        synchronized (mPlays) {
            mPlays.put(rtmpUrl, player);
        }
        boolean started = false;
        for (RtmpServer.Packet p = player.take(); p.type != RtmpServer.CLOSE; p = player.take()) {
            if (p.type == RtmpServer.END)
                continue; // the publisher left; a new one of the same URL goes on
            if (p.type == 0) {
                short[] pcm = new short[p.data.length * 2];
                for (int i = 0; i < p.data.length; i++)
                    pcm[2 * i] = pcm[2 * i + 1] = (short) (p.data[i] << 8);
                mReal.onPlayAudioData(listener, rtmpUrl, pcm, pcm.length, p.timestamp);
            } else {
                int width = (p.data[0] & 0xff) << 8 | (p.data[1] & 0xff);
                int height = (p.data[2] & 0xff) << 8 | (p.data[3] & 0xff);
                int ysize = width * height;
                byte[] y = Arrays.copyOfRange(p.data, 4, 4 + ysize);
                byte[] u = Arrays.copyOfRange(p.data, 4 + ysize, 4 + ysize * 5 / 4);
                byte[] v = Arrays.copyOfRange(p.data, 4 + ysize * 5 / 4, 4 + ysize * 3 / 2);
                mReal.onPlayVideoData(listener, rtmpUrl, y, u, v, width, height, p.timestamp);
            }
            if (!started) {
                started = true;
                mReal.onPlayCallback(listener, rtmpUrl, 106);
            }
        }
        RtmpServer.leave(rtmpUrl, player);
        mReal.onPlayCallback(listener, rtmpUrl, 102);
    }

    @Implementation
    protected void closePlay(String rtmpUrl) {
        RtmpServer.Player player;
        synchronized (mPlays) {
            player = mPlays.remove(rtmpUrl);
        }
        if (player != null)
            player.close();
    }
}
