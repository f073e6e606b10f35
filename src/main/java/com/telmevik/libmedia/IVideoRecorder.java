/*
 * Contract for camera capture shown in a SurfaceView and reported to an OnRecordListener, with
 * pause, camera, flash and filter controls.
 */
package com.telmevik.libmedia;

import android.view.SurfaceView;

interface IVideoRecorder {

    boolean startVideoRecorder(SurfaceView surface, OnRecordListener listener);

    void stopVideoRecorder();
    void pause();
    void resume();
    int switchCamera();

    boolean setFlashEnable(boolean open);

    boolean getFlashEnable();

    void setFilter(int type);

    int getFilterType();

    void destory();
}
