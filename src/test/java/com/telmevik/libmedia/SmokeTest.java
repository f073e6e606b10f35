package com.telmevik.libmedia;

import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void recordPublishPlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, true);
        Host.mic((short) 0x1200);
        MediaCenter.initLive(app);
        FrameLayout panel = new FrameLayout(app);
        assertTrue(MediaCenter.startRecording(panel, 100, 200));
        Host.createSurface((SurfaceView) panel.getChildAt(0));
        List<Integer> events = Collections.synchronizedList(new ArrayList<>());
        RtmpServer.Player player = RtmpServer.join("rtmp://localhost/live/a");
        assertEquals(1, MediaCenter.startLive("rtmp://localhost/live/a", (u, e) -> events.add(e)));
        Host.preview(5);
        Thread.sleep(300);
        MediaCenter.closeLive();
        List<RtmpServer.Packet> got = new ArrayList<>();
        for (RtmpServer.Packet p = player.take(); p.type != RtmpServer.END; p = player.take()) got.add(p);
        System.out.println("events " + events + " packets " + got.size());
        for (RtmpServer.Packet p : got) System.out.print(p.type + ":" + p.data.length + "@" + p.timestamp + " ");
        System.out.println();
        MediaCenter.destory();
    }
}
