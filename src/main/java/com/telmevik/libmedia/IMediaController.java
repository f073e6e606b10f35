/*
 * Declares playback controller operations matching Android's MediaController, plus showOnce, which
 * takes a View.
 */
package com.telmevik.libmedia;

import android.view.View;
import android.widget.MediaController;

interface IMediaController {
    void setMediaPlayer(MediaController.MediaPlayerControl player);
    void setAnchorView(View view);
    void show(int timeout);
    void show();
    void hide();
    boolean isShowing();
    void setEnabled(boolean enable);
    void showOnce(View view);
}
