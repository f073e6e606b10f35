package com.telmevik.libmedia;

/**
 * Receives encoded capture data: video packets with their key-frame flag and audio packets.
 */
interface OnRecordListener {
    void onVideoData(byte[] data, int len, boolean iskeyframe);
    void onAudioData(byte[] data, int len);
    void onStart();
    void onStop();
}
