package com.telmevik.libmedia;

/**
 * Background music: startThread starts MediaCenter's MusicPoster, play opens the MusicDecoder that
 * the poster reads, and stopThread stops the poster and clears the decoder.
 */
class MusicPlayer {
    private MusicDecoder mDecoder = null;
    private float mVolume = 1.0f;

    public void startThread() {
        MediaCenter center = MediaCenter.sInstance;
        if (center.mMusicPoster == null) {
            center.mMusicPoster = new MediaCenter.MusicPoster();
            center.mMusicPoster.start();
        }
    }

    /**
     * The poster's loop ends only once the decoder is cleared too; this waits for it, so it no
     * longer reads MediaCenter when this returns.
     */
    public void stopThread() {
        MediaCenter center = MediaCenter.sInstance;
        MediaCenter.MusicPoster poster = center.mMusicPoster;
        center.mMusicPoster = null;
        center.mMusicDecoder = null;
        if (poster != null) {
            poster.stopPlayer();
            try {
                poster.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
    }

    // A new file replaces the one playing.
    public void play(String path) {
        MusicDecoder decoder = new MusicDecoder();
        if (!decoder.open(path))
            return;
        decoder.setVolume(mVolume);
        MusicDecoder old = mDecoder;
        mDecoder = decoder;
        MediaCenter.sInstance.mMusicDecoder = decoder;
        if (old != null)
            old.release();
    }

    public void pause() {
        if (mDecoder != null)
            mDecoder.setPause(true);
    }

    public void resume() {
        if (mDecoder != null)
            mDecoder.setPause(false);
    }

    public boolean isPause() {
        return mDecoder != null && mDecoder.isPause();
    }

    public void setOutPutVolume(float volume) {
        mVolume = volume;
        if (mDecoder != null)
            mDecoder.setVolume(volume);
    }

    public boolean getData(short[] dstData, int dstPos, int len) {
        return mDecoder != null && mDecoder.getData(dstData, dstPos, len);
    }
}
