/*
 * Robolectric tests of the library's own play path. A session publishes its camera and microphone
 * to the test RTMP server, and startPlay of the same URL shows the stream in a GLFrameSurface.
 * VideoPlayer and AudioMixerPlayer are also driven directly. The last played video and audio
 * timestamps of each URL show what reached playback. Events come from player threads, so they are
 * collected in synchronized lists, and tearDown destroys MediaCenter.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private static final String URL = "rtmp://localhost/live/play";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        MediaCenter.destory();
    }

    @Test
    public void playsAPublishedStreamWithTheOwnDecoder() throws Exception {
        // With hd true, the camera also offers a 1280x720 preview.
        Host.record(new FrameLayout(app), true);
        MediaCenter.startLive(URL, null);
        MediaCenter.initPlay(app);
        FrameLayout panel = new FrameLayout(app);
        assertEquals(1, MediaCenter.startPlay(panel, 100, 200, URL, (url, event) -> events.add(event)));
        assertTrue(panel.getChildAt(0) instanceof GLFrameSurface);
        // 35 frames at 45 ms each feed about 1.6 s of video.
        Host.preview(35);
        Host.await(() -> MediaCenter.getVideoLastTime(URL) > 0 && MediaCenter.getAudioLastTime(URL) > 0);
        // The panel's tag, the surface, has received a frame.
        assertTrue(ReflectionHelpers.<Boolean>getField(panel.getTag(), "mHasFrame"));
        assertEquals(106, (int) events.get(0));
        MediaCenter.destoryLive(); // the played stream keeps the mixer
        // The played stream still has an audio time after the live session is gone.
        assertTrue(MediaCenter.getAudioLastTime(URL) > 0);
        MediaCenter.closePlay(URL);
        Host.await(() -> events.contains(102));
        // Once the URL is closed, its video time reads 0.
        assertEquals(0, MediaCenter.getVideoLastTime(URL));
    }

    @Test
    public void eachStreamKeepsItsOwnPanelAndListener() throws Exception {
        String b = "rtmp://localhost/live/b";
        List<String> second = Collections.synchronizedList(new ArrayList<>());
        Host.record(new FrameLayout(app), true);
        MediaCenter.startLive(URL, null);
        MediaCenter.initPlay(app);
        MediaCenter.startPlay(new FrameLayout(app), 100, 100, URL, (url, event) -> events.add(event));
        Host.preview(5);
        Host.await(() -> events.contains(106));
        FrameLayout panelB = new FrameLayout(app);
        // Nothing publishes to b, so its panel gets no frame and its time stays 0 while URL's time
        // keeps advancing.
        MediaCenter.startPlay(panelB, 100, 100, b, (url, event) -> second.add(url + event));
        int before = MediaCenter.getVideoLastTime(URL);
        Host.preview(30);
        Host.await(() -> MediaCenter.getVideoLastTime(URL) > before);
        assertEquals(0, MediaCenter.getVideoLastTime(b));
        assertFalse(ReflectionHelpers.<Boolean>getField(panelB.getTag(), "mHasFrame"));
        MediaCenter.closePlay(URL);
        Host.await(() -> events.contains(102));
        MediaCenter.closePlay(b);
        Host.await(() -> second.contains(b + 102));
        // Each listener hears only the events of its own URL.
        assertEquals(Arrays.asList(b + 102), second);
        assertEquals(Arrays.asList(106, 102), events);
    }

    private static void put(VideoPlayer player, int frames, int timestamp) {
        for (int i = 0; i < frames; i++)
            player.putData(new byte[4], new byte[1], new byte[1], 2, 2, timestamp + i);
    }

    @Test
    public void videoPlayerBuffersOneSecondAndDropsTenSeconds() throws Exception {
        VideoPlayer player = new VideoPlayer();
        player.startThread();
        // One frame short of a second's worth, 1000 / VIDEO_FRAME_MS, leaves nothing played. The
        // next frame starts playback.
        put(player, 1000 / MediaNative.VIDEO_FRAME_MS - 1, 1);
        Thread.sleep(200);
        assertEquals(0, player.mLastTimeStamp);
        put(player, 1, 100);
        Host.await(() -> player.mLastTimeStamp > 0);
        player.stopThread();

        VideoPlayer full = new VideoPlayer();
        // Ten seconds' worth of frames queued before the thread starts is dropped, so nothing
        // plays.
        put(full, 10 * 1000 / MediaNative.VIDEO_FRAME_MS, 1);
        full.startThread();
        Thread.sleep(200);
        assertEquals(0, full.mLastTimeStamp);
        full.stopThread();
    }

    @Test
    public void videoIntervalFollowsTheAudioTime() throws Exception {
        MediaCenter.initLive(app);
        AudioMixerPlayer mixer = ReflectionHelpers.getField(MediaCenter.sInstance, "mAudioMixerPlayer");
        // Forty-three blocks of 2048 samples let the mixer start, as the mixer test shows when 42
        // are held back.
        for (int i = 0; i < 43; i++)
            mixer.putData(URL, new short[2048], 2048, 5000);
        Host.await(() -> MediaCenter.getAudioLastTime(URL) == 5000);
        VideoPlayer player = new VideoPlayer();
        player.mRtmpUrl = URL;
        // Timestamps 0 to 29 lie far behind the audio time of 5000, so the interval falls below
        // VIDEO_FRAME_MS.
        put(player, 30, 0);
        player.startThread();
        Host.await(() -> player.mLastTimeStamp == 29);
        int behind = ReflectionHelpers.getField(player, "mFrameMSFix");
        assertTrue(behind < MediaNative.VIDEO_FRAME_MS);
        // Timestamps from 9000 lie ahead of the audio, so mFrameMSFix grows past its earlier
        // value.
        put(player, 30, 9000);
        Host.await(() -> player.mLastTimeStamp >= 9003);
        assertTrue(ReflectionHelpers.<Integer>getField(player, "mFrameMSFix") > behind);
        player.stopThread();
    }

    @Test
    public void mixerBuffersDropsAtTheCapAndMixesTwoChannels() throws Exception {
        MediaCenter.getInstance();
        AudioMixerPlayer mixer = new AudioMixerPlayer();
        short[] first = new short[2048];
        Arrays.fill(first, (short) 100);
        // first keeps its array, and it later reads 150, which shows the mixer writes the sum of
        // 100 and 50 into the array of channel a.
        mixer.putData("a", first, 2048, 1);
        for (int i = 1; i < 42; i++)
            mixer.putData("a", new short[2048], 2048, 1);
        // 430 blocks exceed the mixer's cap, so that stream is dropped and its time stays 0.
        for (int i = 0; i < 430; i++)
            mixer.putData("full", new short[2048], 2048, 7);
        mixer.startThread();
        Thread.sleep(200);
        // Forty-two blocks of a are not enough to start playing, so both times are still 0.
        assertEquals(0, mixer.getAudioLastTime("a"));
        assertEquals(0, mixer.getAudioLastTime("full"));
        // Forty-three blocks of b, then a forty-third block of a, let both channels play mixed
        // together.
        for (int i = 0; i < 43; i++) {
            short[] b = new short[2048];
            Arrays.fill(b, (short) 50);
            mixer.putData("b", b, 2048, 2);
        }
        mixer.putData("a", new short[2048], 2048, 1);
        Host.await(() -> first[0] == 150);
        mixer.stopThread();
        // stopThread right after startThread must still end the thread.
        AudioMixerPlayer quick = new AudioMixerPlayer();
        quick.startThread();
        quick.stopThread(); // before its thread runs
        Host.await(() -> !Host.running(AudioMixerPlayer.class));
    }
}
