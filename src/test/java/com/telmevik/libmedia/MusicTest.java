/*
 * Robolectric tests of background music. MusicDecoder reads tracks that Host builds from repeated
 * PCM values, and the music is mixed both into the published microphone audio and into the
 * AudioTrack output. recordWithMusic needs a session with a headset plugged in, calls bgmInit
 * before bgmPlayFile, and waits for three progress callbacks, so the music is flowing before any
 * output is checked. Progress arrives on other threads, so it goes into a synchronized list.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    private int completions = 0;
    private final OnMusicPlayListener listener = new OnMusicPlayListener() {
        public void OnProgress(int timestamp) { progress.add(timestamp); }
        public void OnCompletion() { completions++; }
    };

    @After
    public void tearDown() {
        MediaCenter.destory();
    }

    /** Records the microphone (0x1200) with a headset plugged and plays music of 0x0300. */
    private void recordWithMusic() throws Exception {
        Host.record(new FrameLayout(app), false);
        // The broadcast is delivered only when the main looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        MediaCenter.bgmInit();
        MediaCenter.setOnMusicPlayListener(listener);
        // 441000 frames at 44100 Hz give ten seconds of music, so the track does not end during a
        // test.
        MediaCenter.bgmPlayFile(Host.music("/music/song.mp3", 44100, 441000, (short) 0x0300));
        Host.await(() -> progress.size() >= 3);
    }

    /** The first bytes of the audio published while this runs. */
    private List<Integer> published(String url) throws Exception {
        RtmpServer.Player server = RtmpServer.join(url);
        MediaCenter.startLive(url, null);
        // Publishes for 200 ms, then keeps only the first byte of each type 0 packet.
        Thread.sleep(200);
        MediaCenter.closeLive();
        List<Integer> audio = new ArrayList<>();
        for (RtmpServer.Packet p : Host.drain(server))
            if (p.type == 0)
                audio.add((int) p.data[0]);
        return audio;
    }

    @Test
    public void musicIsMixedIntoThePublishedAudioAndReportsProgress() throws Exception {
        recordWithMusic();
        // 0x15 is the high byte of 0x1200 plus 0x0300, the microphone and music values added
        // together.
        assertTrue(published("rtmp://localhost/live/music").contains(0x15));
        // Each progress timestamp must be greater than the one before it.
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.get(i) > progress.get(i - 1));
    }

    /** Keeps the frames that reach the device's AudioTrack. */
    @Implements(AudioTrack.class)
    public static class PlayedAudio extends ShadowAudioTrack {
        /**
         * Filled by write calls from the playback thread, hence the synchronized list.
         */
        static final List<short[]> frames = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The range is copied so that later writes into the same array do not change the
            // stored frames.
            frames.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    @Test
    @Config(shadows = PlayedAudio.class)
    public void musicIsPlayedAsStereoFramesThroughTheMixer() throws Exception {
        recordWithMusic();
        // Every value is 0x0300, so the matched write holds the music alone, without the 0x1200
        // microphone value.
        short[] music = new short[2048];
        Arrays.fill(music, (short) 0x0300);
        Host.await(() -> PlayedAudio.frames.stream().anyMatch(f -> Arrays.equals(f, music)));
    }

    @Test
    public void pausedMusicLeavesThePublishedAudio() throws Exception {
        recordWithMusic();
        MediaCenter.bgmPause();
        assertTrue(MediaCenter.bgmIsPause());
        // The 100 ms lets audio that was mixed before the pause pass, so the published audio no
        // longer has the summed byte.
        Thread.sleep(100);
        assertFalse(published("rtmp://localhost/live/paused").contains(0x15));
        MediaCenter.bgmResume();
        assertFalse(MediaCenter.bgmIsPause());
    }

    @Test
    public void decoderMixesDownResamplesScalesAndEndsOnce() {
        // Creates MediaCenter.sInstance before a listener is set on it.
        MediaCenter.getInstance();
        MediaCenter.setOnMusicPlayListener(listener);
        MusicDecoder stereo = new MusicDecoder();
        // The stereo values 1000 and 3000 mix down to 2000, and the volume of 0.5 makes that 1000.
        assertTrue(stereo.open(Host.music("/music/stereo.mp3", 44100, 2048, (short) 1000, (short) 3000)));
        stereo.setVolume(0.5f);
        short[] out = new short[1024];
        assertTrue(stereo.getData(out, 0, 1024));
        assertEquals(1000, out[0]);
        // 2048 frames fill two reads of 1024. The third read fails and the decoder stops working,
        // and a fourth failing read still leaves one completion.
        assertTrue(stereo.getData(out, 0, 1024));
        assertFalse(stereo.getData(out, 0, 1024));
        assertFalse(stereo.isWorking());
        assertFalse(stereo.getData(out, 0, 1024));
        assertEquals(1, completions);

        MusicDecoder half = new MusicDecoder();
        // 512 frames at 22050 Hz become 1024 at 44100 Hz, so one read of 1024 ends with 7 and the
        // next read fails.
        assertTrue(half.open(Host.music("/music/half.mp3", 22050, 512, (short) 7)));
        assertTrue(half.getData(out, 0, 1024));
        assertEquals(7, out[1023]);
        assertFalse(half.getData(out, 0, 1));
    }
}
