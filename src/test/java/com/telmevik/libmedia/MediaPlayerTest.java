/*
 * Robolectric tests of the ijkplayer play mode, where MediaNative.ISMEDIAPLAYER is set. In this
 * mode startPlay puts a VideoView on the panel and reports events through the listener. The events
 * come from player threads, so they are collected in a synchronized list. The test RTMP server
 * publishes and unpublishes URLs. sendUntil keeps pushing packets while Host.await polls, so the
 * player always has data. tearDown resets the flag, so other test classes do not use this mode.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout panel = new FrameLayout(app);
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        MediaNative.ISMEDIAPLAYER = true;
        MediaCenter.initPlay(app);
    }

    @After
    public void tearDown() {
        MediaCenter.destory();
        MediaNative.ISMEDIAPLAYER = false;
    }

    private VideoView play(String url) {
        // startPlay returns 1 on success and adds the view as the panel's first child.
        assertEquals(1, MediaCenter.startPlay(panel, 100, 200, url, (u, event) -> events.add(event)));
        return (VideoView) panel.getChildAt(0);
    }

    /** Sends an audio and a video packet, then tells whether the event count is reached. */
    private boolean sendUntil(String url, int count) {
        // Each call sends one packet of type 0 and one of type 1, so every poll of await feeds the
        // stream again.
        RtmpServer.send(url, new byte[1], 0, 0);
        RtmpServer.send(url, new byte[1], 1, 0);
        return events.size() >= count;
    }

    @Test
    public void playsAPublishedStreamInAVideoView() throws Exception {
        String url = "rtmp://localhost/live/ijk";
        RtmpServer.publish(url);
        VideoView view = play(url);
        // The view is also stored as the panel's tag.
        assertSame(view, panel.getTag());
        // Creating the surface binds it to the player through surfaceCreated.
        Host.createSurface(view);
        Host.await(() -> sendUntil(url, 1));
        MediaCenter.setPlayVolume(0.5f);
        // setPlayVolume reaches the view's current player.
        assertEquals(0.5f, ReflectionHelpers.<IjkMediaPlayer>getField(view, "mMediaPlayer").getVolume(), 0);
        MediaCenter.closePlay(url);
        // closePlay releases the view's player and reports 102.
        assertNull(ReflectionHelpers.getField(view, "mMediaPlayer"));
        assertEquals(Arrays.asList(106, 102), events);
        RtmpServer.unpublish(url);
    }

    @Test
    public void playCountGivesFirstStartReconnectAndRecovery() throws Exception {
        String url = "rtmp://localhost/live/count";
        RtmpServer.publish(url);
        VideoView view = play(url);
        // After the first start, unpublishing gives 108 and republishing gives 109, which is the
        // third event.
        Host.await(() -> sendUntil(url, 1) && view.playcount == 2);
        RtmpServer.unpublish(url);
        Host.await(() -> events.size() == 2);
        RtmpServer.publish(url);
        Host.await(() -> sendUntil(url, 3));
        MediaCenter.closePlay(url);
        String other = url + "/other"; // the panel is reused for another stream
        RtmpServer.publish(other);
        // The panel's existing view is reused rather than another one added, and the events of the
        // new stream begin again at 106.
        assertSame(view, play(other));
        Host.await(() -> sendUntil(other, 5) && view.playcount == 2);
        RtmpServer.unpublish(other);
        RtmpServer.publish(other);
        Host.await(() -> sendUntil(other, 7));
        assertEquals(Arrays.asList(106, 108, 109, 102, 106, 108, 109), events);
        RtmpServer.unpublish(url);
        RtmpServer.unpublish(other);
    }

    @Test
    public void anUnpublishedUrlKeepsReconnectingWithoutBlocking() throws Exception {
        long start = System.currentTimeMillis();
        play("rtmp://localhost/live/none");
        // startPlay must return before ijkplayer's WAIT_MS passes, even with nothing published,
        // and the player then reports 108 again and again.
        assertTrue(System.currentTimeMillis() - start < IjkMediaPlayer.WAIT_MS);
        Host.await(() -> events.size() == 2);
        assertEquals(Arrays.asList(108, 108), events);
    }
}
