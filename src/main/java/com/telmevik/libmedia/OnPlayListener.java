package com.telmevik.libmedia;

/**
 * Playing events of one URL: 106 first start, 108 reconnecting, 109 recovered, 102 closed.
 */
public interface OnPlayListener {
    void onPlayCallback(String rtmpUrl, int event);
}
