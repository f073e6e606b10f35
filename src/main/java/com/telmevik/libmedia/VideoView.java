/*
 * Wraps one ijkplayer IMediaPlayer in a SurfaceView so that the player can be replaced for each
 * path while the listeners, volume and start request set on the view carry over. The listener and
 * volume setters store their value and also apply it to the current player if there is one, and
 * setVideoPath copies all of them onto each new player. The surface callbacks track the holder and
 * rebind it through toggleRender, so a player created before or after the surface exists gets
 * bound to it. Playback begins only once a start has been asked for (isStartWanted) and the player
 * is prepared (isPrepared).
 */
package com.telmevik.libmedia;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Player view of the ijkplayer mode: a SurfaceView around one IMediaPlayer. setVideoPath opens a
 * new player on the path (the old one is released), bound to the view's surface once there is
 * one; it starts when prepared if start() was asked.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    public OnPlayListener onPlayListener = null;
    public int playcount = 0;
    public String mRtmpUrl = "";

    private IMediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * This is set by the prepared callback and cleared on release. start() calls the player's
     * start only while it is true.
     */
    private boolean isPrepared = false;
    /**
     * Remembers a start request made before preparation. stopPlayback and release(true) clear it,
     * but release(false) keeps it, so a path replaced through setVideoPath still plays once it is
     * prepared.
     */
    private boolean isStartWanted = false;
    /**
     * Kept so that each new player gets the last volume set, including one set while no player
     * existed.
     */
    private float mVolume = 1.0f;
    private IMediaPlayer.OnErrorListener mOnErrorListener = null;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private IMediaPlayer.OnInfoListener mOnInfoListener = null;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        if (mMediaPlayer != null)
            mMediaPlayer.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
        if (mMediaPlayer != null)
            mMediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        if (mMediaPlayer != null)
            mMediaPlayer.setOnInfoListener(listener);
    }

    public void setVideoPath(String path) {
        // release(false) drops the old player but keeps any pending start, so the new path starts
        // by itself once prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Runs after prepareAsync completes. If start() was called in the meantime, this
                // is where playback actually begins.
                isPrepared = true;
                if (isStartWanted)
                    mp.start();
            }
        });
        // Listeners that were set before this player existed are copied onto it here.
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setVolume(mVolume, mVolume);
        mMediaPlayer.setDataSource(path);
        // Binds the surface now if one already exists; otherwise surfaceCreated binds it later.
        toggleRender();
        // Preparation is asynchronous, so setVideoPath returns before the player is ready.
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        isStartWanted = true;
        // Before preparation, only the request is recorded and the prepared callback does the
        // start.
        if (mMediaPlayer != null && isPrepared)
            mMediaPlayer.start();
    }

    public void stopPlayback() {
        isStartWanted = false;
        if (mMediaPlayer != null)
            mMediaPlayer.stop();
    }

    /**
     * Passing true also forgets a pending start, so a later setVideoPath will not start by itself.
     */
    public void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            isPrepared = false;
        }
        if (cleartargetstate)
            isStartWanted = false;
    }

    // A player left playing after the surface is gone (in the background) is stopped and released.
    public void stopBackgroundPlay() {
        // The holder is null before the first surfaceCreated and between surfaceDestroyed and the
        // next surfaceCreated.
        if (mSurfaceHolder == null)
            release(true);
    }

    // Binds the current surface, or none, to the current player.
    public void toggleRender() {
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(mSurfaceHolder);
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        toggleRender();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is nulled first, so toggleRender detaches the player from the destroyed
        // surface.
        mSurfaceHolder = null;
        toggleRender();
    }
}
