package com.telmevik.libmedia;

/**
 * Background music progress (timestamp of the frame mixed into the published audio) and the end
 * of the file.
 */
public interface OnMusicPlayListener {
    void OnProgress(int timestamp);
    void OnCompletion();
}
