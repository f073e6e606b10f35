package com.telmevik.libmedia;

/**
 * Publishing events of one RTMP URL: 1 connected, 3 connection failed (publishing then closes).
 */
public interface OnLiveListener {
    void onLiveCallback(String rtmpUrl, int event);
}
