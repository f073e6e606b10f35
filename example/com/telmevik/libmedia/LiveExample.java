package com.telmevik.libmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What an app does with MediaCenter: a live session recording camera and microphone, published to
 * an RTMP URL, the same URL played back, and background music with a headset plugged. Robolectric
 * is the device; Host plays its part (a camera, microphone samples, the surface, the music track).
 * Not a test: run it with
 * mvn -B test -Dtest=LiveExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = "rtmp://localhost/live/example";
        Host.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, true);
        Host.mic((short) 0x0800);
        String song = Host.music("/sdcard/song.mp3", 44100, 441000, (short) 0x0400);
        RtmpServer.Player viewer = RtmpServer.join(url);
        int[] progress = {0};

        MediaCenter.initLive(app);
        FrameLayout livePanel = new FrameLayout(app);
        MediaCenter.startRecording(livePanel, 360, 640);
        Host.createSurface((SurfaceView) livePanel.getChildAt(0));
        MediaCenter.startLive(url, (rtmpUrl, event) -> System.out.println("live event " + event));

        MediaCenter.initPlay(app);
        MediaCenter.startPlay(new FrameLayout(app), 360, 640, url, (rtmpUrl, event) -> System.out.println("play event " + event));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        MediaCenter.bgmInit();
        MediaCenter.setOnMusicPlayListener(new OnMusicPlayListener() {
            public void OnProgress(int timestamp) { progress[0]++; }
            public void OnCompletion() { System.out.println("music finished"); }
        });
        MediaCenter.bgmPlayFile(song);

        Host.preview(40);
        System.out.println("played: video to " + MediaCenter.getVideoLastTime(url) + " ms, audio to "
                + MediaCenter.getAudioLastTime(url) + " ms; music progress reports: " + progress[0]);
        MediaCenter.closePlay(url);
        MediaCenter.closeLive();
        List<RtmpServer.Packet> packets = Host.drain(viewer);
        long video = packets.stream().filter(p -> p.type != 0).count();
        System.out.println("published: " + video + " video and " + (packets.size() - video) + " audio packets");
        MediaCenter.destory();
    }
}
