package com.telmevik.libmedia;

/**
 * Decoded data and events of the streams that MediaNative plays.
 */
interface OnReceiveListener {
    void onPlayAudioData(String rtmpUrl, short[] data, int len, int timestamp);
    void onPlayVideoData(String rtmpUrl, byte[] ydata, byte[] udata, byte[] vdata, int width, int height, int timestamp);
    void onPlayCallback(String rtmpUrl, int event);
}
