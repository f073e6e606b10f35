/*
 * Plays PCM audio from up to two named streams through a stereo 16-bit AudioTrack on its own
 * thread. Producers call putData with one key per stream. Each key gets a PlayChannel queue, which
 * is played only after enough frames have built up. The thread started by startThread takes one
 * frame from each of at most two buffered channels per pass, mixes two frames natively, writes the
 * result and hands it to the optional AudioProcess. mMutex guards the channel map and each
 * channel's own mutex guards its queue. stopThread ends the loop, and the thread then releases the
 * track in free.
 */
package com.telmevik.libmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

class AudioMixerPlayer implements Runnable {
    /**
     * Written by startThread and stopThread on the caller's thread and read by the playback loop,
     * so it is volatile.
     */
    private volatile boolean isStop = false;
    private AudioTrack mPlayer;
    private final Object mMutex = new Object();
    private int mFrameMS;
    private int mSampleRate;
    private int mFrameSizeWithChannel;
    private float mVolume = 1.0f;
    /**
     * Kept in insertion order, so when more than two channels are buffered, each pass plays the
     * first two buffered channels that were added.
     */
    private LinkedHashMap<String, PlayChannel> mPlayList = new LinkedHashMap<String, PlayChannel>();
    private int mBufferFrameSize; //要缓冲几次声音数据
    private int mMaxBufferFrameSize; //最大缓冲几次声音数据
    private MediaNative mNative = null;
    private long mLastTime;
    private volatile Thread mRunner;
    private AudioProcess mAudioProcess = null;


    private class PlayData {
        short[] data;
        int timestamp;
    }

    /**
     * The list and count change only under mutex, and count tracks the list size. putData sets
     * isBuffed once enough frames are queued, and the player clears it when the queue runs dry.
     */
    private class PlayChannel {
        LinkedList<PlayData> list;
        boolean isBuffed;
        Object mutex;
        /**
         * Timestamp of the frame most recently taken for playback, returned by getAudioLastTime.
         */
        int lastTimeStamp;
        int count;

    }

    AudioMixerPlayer() {
        try {
            //创建
            mSampleRate = 44100;
            // 2048 shorts are 1024 stereo sample frames, which last 1024 / 44100 ≈ 23.2 ms and
            // match mFrameMS.
            mFrameSizeWithChannel = 2048;
            int channel = AudioFormat.CHANNEL_OUT_STEREO;
            int m_out_buf_size = AudioTrack.getMinBufferSize(mSampleRate,channel , AudioFormat.ENCODING_PCM_16BIT);
            mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channel,AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size, AudioTrack.MODE_STREAM);
            mFrameMS = 23;
            // 1000 / 23 = 43, so a channel becomes playable at 43 queued frames and is emptied
            // when it reaches 430.
            mBufferFrameSize = 1000 / mFrameMS; //1秒的缓冲
            mMaxBufferFrameSize = 10 * mBufferFrameSize; //最大10秒的缓冲
            mNative = MediaCenter.getNative();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each frame written to the track is also passed here, as the same array, as the played
     * reference for echo removal.
     */
    public void setAudioProcess(AudioProcess audioProcess) {
        mAudioProcess = audioProcess;
    }

    /**
     * Does nothing while a thread is set, so repeated calls start only one thread.
     */
    public void startThread() {
        if (mRunner == null) {
            // Cleared before the thread starts, so a stop that comes before run() gets here is kept.
            isStop = false;
            mRunner = new Thread(this);
            mRunner.start();
        }
    }
    /**
     * Drops every channel with its queued frames, then signals the loop; the thread itself
     * releases the track when it leaves run.
     */
    public void stopThread() {
        if (mRunner !=  null)
        {
            synchronized (mMutex) {
                mPlayList.clear();
            }
            mRunner = null;
            isStop = true;
        }
    }

    private void setStereoVolume(float leftVolume, float rightVolume) {
        mPlayer.setStereoVolume(leftVolume, rightVolume);
    }

    public void setVolume(float volume) {
        setStereoVolume(volume, volume);
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception ex) {
            Utils.LOGE("Set record thread priority failed: " + ex.getMessage());
        }
        // The track must exist and be stopped before play starts; otherwise it is released and the
        // thread ends without playing.
        if (mPlayer == null || mPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
        {

            Utils.LOGD("AudioMixerPlayer 初始化失败");
            free();
            return;
        }
        try {
            mPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
            free();
            return;
        }
        // Holds the frames taken in one pass; slots are replaced by reference, and slot 1 is only
        // read when two frames were taken.
        short[][] playData = new short[2][0];
        PlayChannel playchannel = null;
        PlayData pack = null;
        while (!isStop) {

            int i = 0;
            Iterator<Map.Entry<String, PlayChannel>> iterator;
            // A copy taken under the lock: putData may add a channel while this pass runs.
            synchronized (mMutex) {
                iterator = new LinkedHashMap<String, PlayChannel>(mPlayList).entrySet().iterator();
            }

            while (iterator.hasNext()) {
                Map.Entry<String, PlayChannel> entry = iterator.next();
                playchannel = entry.getValue();
                if (playchannel !=null && playchannel.isBuffed)
                {
                    synchronized (playchannel.mutex) {
                        pack = playchannel.list.poll();
                        if (pack != null) {
                            playchannel.count--;
                        }
                    }
                    // An empty queue marks the channel unbuffered so it waits for a fresh buffer,
                    // and adjustTime paces the loop instead of spinning.
                    if (pack == null) {
                        //缓冲区数据没了
                        playchannel.isBuffed = false;
                        adjustTime();
                        continue;
                    }
                    playData[i] = pack.data;
                    playchannel.lastTimeStamp = pack.timestamp;
                    i++;
                    if (i == 2) {
                        break; //播放音乐数据拿到足够了
                    }
                    //有的音频包不够 不影响播放线程
                }
                else {
                    adjustTime();
                }
            }


            // No channel had a frame, so the loop sleeps out a frame period.
            if (i == 0) {
              adjustTime();
            } else {
                // With two frames both go to the native mixer and playData[0] is then written;
                // with one, that frame is written as taken.
                if (i == 2) {
                    mNative.mixer(playData[0], playData[1], mFrameSizeWithChannel);
                }
                if (mPlayer != null) {
                        try {
                            mPlayer.write(playData[0], 0, mFrameSizeWithChannel);
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    if (mAudioProcess != null)
                    {
                        mAudioProcess.putPlayData(playData[0]);
                    }

                }
            }
        }

        free();
    }


    /**
     * A channel is created on the first frame for a key, and frames are queued without copying.
     * Example: at the 43rd frame the channel becomes playable; at the 430th the whole queue is
     * cleared and count becomes 0, while isBuffed stays set until the player finds the queue
     * empty.
     */
    public void putData(String rtmpURL, short[] data, int len, int timestamp) {
        if (len == 0)
            return;
        PlayChannel playchannel;
        synchronized (mMutex) {
            if (mPlayList.containsKey(rtmpURL)) {
                playchannel = mPlayList.get(rtmpURL);
            } else {
                playchannel = new PlayChannel();
                playchannel.count = 0;
                playchannel.list = new LinkedList<PlayData>();
                playchannel.isBuffed = false;
                playchannel.mutex = new Object();
                mPlayList.put(rtmpURL, playchannel);
            }
        }

        PlayData pack = new PlayData();
        pack.data = data;
        pack.timestamp = timestamp;
        synchronized (playchannel.mutex) {
            playchannel.list.offer(pack);
            playchannel.count++;
            if (playchannel.count >= mMaxBufferFrameSize) {
                playchannel.list.clear(); //缓冲区满了
                playchannel.count = 0;
            }
            if (!playchannel.isBuffed && playchannel.count >= mBufferFrameSize) {
                //有足够的数据来播放了
                playchannel.isBuffed = true;
            }
        }
    }

    /**
     * The player takes a copy of the map each pass, so removal takes effect from the next pass.
     */
    public void closeChannel(String rtmpURL) {
        synchronized (mMutex) {
            if (mPlayList == null) return;
            if (mPlayList.containsKey(rtmpURL)) {
                mPlayList.remove(rtmpURL);
            }
        }
    }

    /**
     * Returns a snapshot of the keys in insertion order.
     */
    public LinkedList<String> getChannels() {
        LinkedList<String> list = new LinkedList<>();
        synchronized (mMutex) {
            Iterator<Map.Entry<String, PlayChannel>> iterator = mPlayList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PlayChannel> entry = iterator.next();
                list.add(entry.getKey());
            }
            return list;
        }
    }

    /**
     * Returns 0 for an unknown key, and the timestamp of the last frame played otherwise.
     */
    public int getAudioLastTime(String rtmpUrl) {
        synchronized (mMutex) {
            PlayChannel channel;
            if (mPlayList == null || !mPlayList.containsKey(rtmpUrl)) return 0;
            channel = mPlayList.get(rtmpUrl);
            if (channel != null) {
                return channel.lastTimeStamp;
            }

            return 0;
        }

    }






    /**
     * Called from run on failure and after the loop ends.
     */
    public void free() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private long adjustCount = 0;

    /**
     * Sleeps so that calls are at least mFrameMS apart, and every fifth call that has to sleep
     * waits one extra millisecond. Example: mLastTime 1000 and now 1010 give tsc 10, a sleep of 13
     * ms and mLastTime 1023. The first call only records the time.
     */
    private void adjustTime() {
        int ms = mFrameMS;
        long now = System.currentTimeMillis();
        long sleeptime = 0;
        if (mLastTime > 0) {
            long tsc = now - mLastTime;
            if (tsc < ms) {
                try {
                    adjustCount++;
                    if (adjustCount % 5 == 0)
                    {
                        ms++;
                    }
                    sleeptime = ms - tsc;
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mLastTime = now + sleeptime;
        } else {
            // set first time
            mLastTime = now;
        }
    }


}
