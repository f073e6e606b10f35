/*
 * Opens the first audio track of a file, notes its channel count and rate, and starts a decoder.
 * getData calls decode until mPending holds enough samples, copies them out scaled by the volume
 * and shifts the rest down. append turns each decoded block into mono samples at 44100 Hz and
 * carries the fractional resample position across blocks. Public methods lock the instance, so
 * getData and the control calls do not interleave.
 */
package com.telmevik.libmedia;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Decodes a music file with MediaExtractor and MediaCodec into 44100 Hz mono 16-bit samples, as
 * many as getData asks for: stereo is mixed down, another rate is resampled, the volume scales the
 * samples. At the end of the file the music listener gets OnCompletion once.
 */
class MusicDecoder {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Each dequeue waits up to 10 ms, so one decode call may end without output.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaExtractor mExtractor = null;
    private MediaCodec mCodec = null;
    /**
     * Defaults used when the format omits these keys.
     */
    private int mChannels = 1;
    private int mSampleRate = SAMPLE_RATE;
    /**
     * Fractional source-frame position carried from one decoded block to the next.
     */
    private double mResamplePos = 0;
    /**
     * Holds mono 44100 Hz samples not yet handed out; only the first mPendingLen are valid.
     */
    private short[] mPending = new short[0];
    private int mPendingLen = 0;
    private boolean isInputDone = false;
    private boolean isOutputDone = false;
    private boolean isCompleted = false;
    private boolean isPause = false;
    private float mVolume = 1.0f;

    /**
     * On an exception or a file with no audio track, releases what was made and returns false.
     */
    public synchronized boolean open(String path) {
        try {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(path);
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    // Set from the track format first; INFO_OUTPUT_FORMAT_CHANGED can overwrite it
                    // later.
                    setFormat(format);
                    mCodec = MediaCodec.createDecoderByType(mime);
                    mCodec.configure(format, null, null, 0);
                    mCodec.start();
                    return true;
                }
            }
            Utils.LOGE("no audio track in " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        release();
        return false;
    }

    public synchronized boolean isWorking() {
        return mCodec != null && !isPause && !isCompleted;
    }

    public synchronized void setPause(boolean pause) {
        isPause = pause;
    }

    public synchronized boolean isPause() {
        return isPause;
    }

    public synchronized void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * Fills len samples from dstPos, or returns false when the file has ended (a last partial
     * frame is dropped) or the decoder is closed.
     */
    public synchronized boolean getData(short[] dstData, int dstPos, int len) {
        // Each decode call feeds at most one input buffer and drains at most one output buffer.
        while (mCodec != null && mPendingLen < len && !isOutputDone)
            decode();
        // release sets mCodec to null, so later calls return false without a second OnCompletion.
        if (mCodec == null || mPendingLen < len) {
            if (mCodec != null && !isCompleted) {
                isCompleted = true;
                release();
                // The listener is called while this decoder's lock is held.
                MediaCenter center = MediaCenter.sInstance;
                if (center != null && center.onMusicPlayListener != null)
                    center.onMusicPlayListener.OnCompletion();
            }
            return false;
        }
        for (int i = 0; i < len; i++)
            dstData[dstPos + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mPending[i] * mVolume));
        mPendingLen -= len;
        // Shifting the rest to index 0 costs time in proportion to what remains pending.
        System.arraycopy(mPending, len, mPending, 0, mPendingLen);
        return true;
    }

    private void decode() {
        if (!isInputDone) {
            // Input is fed only until the end-of-stream buffer is queued.
            int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                int size = mExtractor.readSampleData(mCodec.getInputBuffer(in), 0);
                if (size < 0) {
                    // An empty buffer with the end-of-stream flag tells the decoder input has
                    // ended.
                    mCodec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    isInputDone = true;
                } else {
                    mCodec.queueInputBuffer(in, 0, size, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                }
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
        // Other negative codes, such as try-again-later, are ignored and the next call retries.
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            setFormat(mCodec.getOutputFormat());
        } else if (out >= 0) {
            ByteBuffer buffer = mCodec.getOutputBuffer(out);
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            // The decoded PCM is read as little-endian 16-bit samples within offset and size only.
            ShortBuffer samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] pcm = new short[samples.remaining()];
            samples.get(pcm);
            // The samples are already copied, so the buffer goes back before append.
            mCodec.releaseOutputBuffer(out, false);
            append(pcm);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                isOutputDone = true;
        }
    }

    private void setFormat(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    // Mixes down to mono and picks the nearest source frame for each 44100 Hz sample.
    private void append(short[] pcm) {
        // Example: a stereo block of 2048 shorts is 1024 frames.
        int frames = pcm.length / mChannels;
        // 48000 Hz gives a step of about 1.088 source frames per output sample; 22050 Hz gives
        // 0.5, so each source frame is used twice.
        double step = mSampleRate / (double) SAMPLE_RATE;
        // Upper bound on output samples plus slack; growth doubles the array so it is rarely
        // copied.
        int count = (int) ((frames - mResamplePos) / step) + 2;
        if (mPendingLen + count > mPending.length)
            mPending = Arrays.copyOf(mPending, (mPendingLen + count) * 2);
        for (; mResamplePos < frames; mResamplePos += step) {
            // The cast truncates, taking the frame at or before the position.
            int frame = (int) mResamplePos * mChannels;
            int sum = 0;
            for (int c = 0; c < mChannels; c++)
                sum += pcm[frame + c];
            // Integer average of the channels.
            mPending[mPendingLen++] = (short) (sum / mChannels);
        }
        // Example: with 1024 frames and the loop ending at 1024.3, the next block starts at 0.3.
        mResamplePos -= frames;
    }

    /**
     * An exception from stop is printed and release still runs; a second call does nothing.
     */
    public synchronized void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCodec.release();
            mCodec = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
