/*
 * Robolectric tests that drive the static MediaCenter through camera preview, encoding, publishing
 * and echo removal. Each test reads its results back from the Android shadows, from the players
 * that RtmpServer filled, or from private fields reached by reflection. The packets these tests
 * decode are the ones the ShadowMediaNative codecs produce. The events list belongs to each test
 * instance, while the PairingNative counters are static. tearDown destroys MediaCenter after every
 * test so that no open camera or live session carries over.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout panel = new FrameLayout(app);
    /**
     * Synchronized because live callbacks add to this list while Host.await polls it, and the two
     * may run on different threads.
     */
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        // Destroying the singleton keeps the camera, encoders and live session of one test out of
        // the next.
        MediaCenter.destory();
    }

    @Test
    public void previewOpensTheFrontCameraOnThePanel() {
        Host.addCamera(FRONT, FRONT, true);
        MediaCenter.getInstance();
        // The height argument, 200, is what the SurfaceView's layout params carry in the assertion
        // below.
        assertTrue(MediaCenter.startPreview(panel, 100, 200));
        SurfaceView view = (SurfaceView) panel.getChildAt(0);
        assertEquals(200, view.getLayoutParams().height);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1280, Host.last().getParameters().getPreviewSize().width);
        // Opening the camera does not start the preview; it starts only once the surface exists.
        assertFalse(shadowOf(Host.last()).isPreviewing());
        Host.createSurface(view);
        assertTrue(shadowOf(Host.last()).isPreviewing());
        MediaCenter.stopPreview();
        // stopPreview releases the camera, not just the preview.
        assertTrue(shadowOf(Host.last()).isReleased());
    }

    @Test
    public void previewNeedsACameraFallsBackTo640x480AndKeepsASingleCamera() {
        MediaCenter.getInstance();
        // No camera has been added yet, so startPreview returns false.
        assertFalse(MediaCenter.startPreview(panel, 1, 1));
        Host.addCamera(FRONT, FRONT, false);
        assertTrue(MediaCenter.startPreview(panel, 1, 1));
        assertEquals(480, Host.last().getParameters().getPreviewSize().height);
        // With a single camera there is nothing to switch to, so the front id comes back.
        assertEquals(FRONT, MediaCenter.switchCamera());
    }

    @Test
    public void recordingEncodesCameraAndMicrophoneUntilStopped() throws Exception {
        Host.record(panel, true);
        // Joining before startLive is required: RtmpServer drops sends while the URL is
        // unpublished and delivers only to players already joined.
        RtmpServer.Player server = RtmpServer.join("rtmp://localhost/live/rec");
        MediaCenter.startLive("rtmp://localhost/live/rec", null);
        Host.preview(3);
        Thread.sleep(100);
        MediaCenter.stopRecording();
        // Closing live only after both threads stop means no packet is still in flight when the
        // stream ends.
        Host.await(() -> !Host.running(VideoEncoder.class) && !Host.running(AudioRecorder.class));
        MediaCenter.closeLive();
        List<RtmpServer.Packet> packets = Host.drain(server);
        RtmpServer.Packet video = packets.stream().filter(p -> p.type == 2).findFirst().get();
        // encode writes width / 8 * 2, so 1280 / 8 * 2 = 320 in the two-byte big-endian header.
        assertEquals(320, (video.data[0] & 0xff) << 8 | (video.data[1] & 0xff)); // 1280 reduced by four
        // Byte 4 is the first Y sample, and 16 matches what encodeVideoRGBA gives for an all-zero
        // pixel: (128 >> 8) + 16.
        assertEquals(16, video.data[4]);
        RtmpServer.Packet audio = packets.stream().filter(p -> p.type == 0).findFirst().get();
        // encodeAudio emits one byte per sample, so a frame of 1024 samples gives 1024 bytes.
        assertEquals(1024, audio.data.length);
        assertEquals(0x12, audio.data[0]);
    }

    @Test
    public void previewFramesAreThrottledToTheFrameInterval() throws Exception {
        Host.record(panel, false);
        RtmpServer.Player server = RtmpServer.join("rtmp://localhost/live/fps");
        MediaCenter.startLive("rtmp://localhost/live/fps", null);
        // An NV21 frame at 640x480 holds a full Y plane plus half as many interleaved V/U bytes:
        // 640 * 480 * 3 / 2 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 3; i++)
            shadowOf(Host.last()).invokePreviewCallback(frame);
        Thread.sleep(MediaNative.VIDEO_FRAME_MS + 10);
        // The first three frames fall within one interval and produce a single video packet; this
        // one comes after the interval and adds a second, giving the 2 checked below.
        shadowOf(Host.last()).invokePreviewCallback(frame);
        Thread.sleep(100);
        MediaCenter.closeLive();
        assertEquals(2, Host.drain(server).stream().filter(p -> p.type != 0).count());
    }

    @Test
    public void encoderQueueDropsTheOldestPastFpsPlusOne() throws Exception {
        // At 8x8 an NV21 frame is 8 * 8 * 3 / 2 = 96 bytes, the size put below.
        VideoEncoder encoder = new VideoEncoder(new MediaNative(), 8, 8);
        List<byte[]> out = Collections.synchronizedList(new ArrayList<>());
        encoder.setRecordListener(new OnRecordListener() {
            public void onVideoData(byte[] data, int len, boolean iskeyframe) { out.add(data); }
            public void onAudioData(byte[] data, int len) {}
            public void onStart() {}
            public void onStop() {}
        });
        for (int i = 0; i < 30; i++) {
            byte[] frame = new byte[96];
            // Filling each frame with its index makes the first Y byte of each output (data[4])
            // show which input frame it came from.
            Arrays.fill(frame, (byte) i);
            encoder.putData(frame);
        }
        // The thread starts only after all 30 puts, so the queue has already overflowed and
        // dropped frames.
        encoder.startThread();
        Host.await(() -> out.size() == MediaNative.VIDEO_FPS + 1); // the whole backlog drains
        // Only the last FPS + 1 frames survive, so the first one encoded carries index 30 - FPS -
        // 1.
        assertEquals(30 - MediaNative.VIDEO_FPS - 1, out.get(0)[4]);
        encoder.stopThread();
    }

    @Test
    public void cameraControlsSwitchAndFlash() throws Exception {
        // No camera is open yet, so the flash cannot be set.
        assertFalse(MediaCenter.setFlashEnable(true));
        Host.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK, false);
        Camera.Parameters front = Host.addCamera(FRONT, FRONT, true);
        ((ShadowCamera.ShadowParameters) Shadow.extract(front)).setSupportedFlashModes("off", "torch");
        Host.record(panel, true);
        assertTrue(MediaCenter.setFlashEnable(true));
        assertTrue(MediaCenter.getFlashEnable());
        // Turning the flash on sets the camera's flash mode to torch.
        assertEquals("torch", Host.last().getParameters().getFlashMode());
        assertTrue(MediaCenter.setFlashEnable(false));
        assertFalse(MediaCenter.getFlashEnable());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, MediaCenter.switchCamera());
        // Switching cameras restarts the preview on the new camera.
        assertTrue(shadowOf(Host.last()).isPreviewing());
        assertFalse(MediaCenter.setFlashEnable(true)); // the back camera has no torch
        assertFalse(MediaCenter.getFlashEnable());
        RtmpServer.Player server = RtmpServer.join("rtmp://localhost/live/switch");
        MediaCenter.startLive("rtmp://localhost/live/switch", null);
        Host.preview(2);
        // The width checked below is the low header byte: 640 / 8 * 2 = 160, where the front
        // camera's 1280 would give 320.
        MediaCenter.closeLive();
        // the back camera gives 640x480, so the encoder is rebuilt for that size
        assertEquals(160, Host.drain(server).stream().filter(p -> p.type != 0).findFirst().get().data[1] & 0xff);
    }

    @Test
    public void publishingSendsOrderedTypedPackets() throws Exception {
        Host.record(panel, true);
        RtmpServer.Player server = RtmpServer.join("rtmp://localhost/live/pub");
        // The first startLive returns 1, and a second one is refused with 0 while that session is
        // live.
        assertEquals(1, MediaCenter.startLive("rtmp://localhost/live/pub", (url, event) -> events.add(event)));
        assertEquals(0, MediaCenter.startLive("rtmp://localhost/live/other", null));
        Host.preview(3);
        MediaCenter.closeLive();
        List<RtmpServer.Packet> packets = Host.drain(server);
        // Only one event arrives, the successful open reported as 1; the refused session had no
        // listener.
        assertEquals(Arrays.asList(1), events);
        List<Integer> types = packets.stream().map(p -> p.type).distinct().collect(Collectors.toList());
        // Packets of all three types, 0, 1 and 2, reach the player.
        assertTrue(types.containsAll(Arrays.asList(0, 1, 2)));
        // The first packet that is not audio is of type 2, the packet whose width header the other
        // tests read.
        assertEquals(2, packets.stream().filter(p -> p.type != 0).findFirst().get().type);
        // Timestamps never decrease in the order the server delivered the packets.
        for (int i = 1; i < packets.size(); i++)
            assertTrue(packets.get(i).timestamp >= packets.get(i - 1).timestamp);
    }

    @Test
    public void aFailedConnectionClosesPublishingByItself() throws Exception {
        MediaCenter.getInstance();
        assertEquals(1, MediaCenter.startLive("http://localhost/live", (url, event) -> events.add(event)));
        Host.await(() -> events.contains(3));
        // A second startLive accepted with 1, without any closeLive, shows that the failed session
        // already cleared itself.
        assertEquals(1, MediaCenter.startLive("rtmp://localhost/live/again", (url, event) -> events.add(event)));
        Host.await(() -> events.contains(1));
    }

    /** Spy on echo removal: which played frame each microphone frame is paired with. */
    @Implements(MediaNative.class)
    public static class PairingNative extends ShadowMediaNative {
        /**
         * Holds the play argument of every audioProcess call, null when a microphone frame had no
         * played frame; static, so the test can read it without the shadow instance.
         */
        static final List<short[]> plays = Collections.synchronizedList(new ArrayList<>());
        static int closed;

        @Implementation
        protected int audioProcess(short[] record, short[] play, long recordTime, long playTime, short[] out) {
            plays.add(play);
            // Delegating keeps the output equal to the microphone frame.
            return super.audioProcess(record, play, recordTime, playTime, out);
        }

        @Implementation
        protected void closeAudioProcess() {
            closed++;
            super.closeAudioProcess();
        }
    }

    @Test
    @Config(shadows = PairingNative.class)
    public void echoRemovalPairsEachMicrophoneFrameWithTheOldestPlayed() throws Exception {
        Host.record(panel, false);
        AudioMixerPlayer mixer = ReflectionHelpers.getField(MediaCenter.sInstance, "mAudioMixerPlayer");
        // Each of the 43 frames is a separate array, so assertSame can tell exactly which one was
        // paired; the timestamps passed are 0 to 42.
        short[][] played = new short[43][2048];
        for (int i = 0; i < played.length; i++)
            mixer.putData("far", played[i], 2048, i);
        // Null entries are microphone frames processed without a played frame, so only non-null
        // entries count.
        Host.await(() -> PairingNative.plays.stream().filter(Objects::nonNull).count() >= 3);
        List<short[]> pairs = new ArrayList<>(PairingNative.plays);
        pairs.removeIf(Objects::isNull);
        // The i-th pairing must be the i-th played frame: oldest first, with none skipped or
        // repeated.
        for (int i = 0; i < pairs.size(); i++)
            assertSame(played[i], pairs.get(i));
        MediaCenter.sInstance.mAudioRecorder.pause(); // played frames are still taken while paused
        AudioProcess process = ReflectionHelpers.getField(MediaCenter.sInstance, "mAudioProcess");
        // Waits until the private mPlayList of AudioProcess is empty.
        Host.await(() -> ReflectionHelpers.<Collection<?>>getField(process, "mPlayList").isEmpty());
        MediaCenter.destoryLive();
        // destoryLive closes the echo removal exactly once.
        assertEquals(1, PairingNative.closed);
    }
}
