/*
 * Robolectric tests of the filter recording mode, where MediaNative.VIDEO_FILTER is set. In this
 * mode startRecording puts a GLSurfaceView on the panel, and MediaCenter's video recorder is a
 * VideoFilterRecorder. Frames are handed to the recorder's onPreviewFrame as RGBA. A test RTMP
 * server player joins a URL before publishing starts, and the tests check the packets it drains
 * once publishing closes. setUp registers the camera and microphone with Host before initLive.
 * tearDown destroys the session and resets the flag, so that other test classes record without
 * filters.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout panel = new FrameLayout(app);
    private VideoFilterRecorder recorder;

    @Before
    public void setUp() {
        // Set before the session is built; tearDown sets it back.
        MediaNative.VIDEO_FILTER = true;
        Host.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        Host.mic((short) 0);
        MediaCenter.initLive(app);
        assertTrue(MediaCenter.startRecording(panel, 100, 200));
        assertTrue(panel.getChildAt(0) instanceof GLSurfaceView);
        // This cast fails unless the flag led to the filter recorder.
        recorder = (VideoFilterRecorder) MediaCenter.sInstance.mVideoRecorder;
    }

    @After
    public void tearDown() {
        MediaCenter.destory();
        MediaNative.VIDEO_FILTER = false;
    }

    /** Hands the recorder a gray RGBA frame of the preview size, as GPUImage does after drawing. */
    private void frame() throws InterruptedException {
        // The size is read from the last camera opened, so after a camera switch the frame matches
        // the new camera's preview size. Each pixel takes four bytes.
        Camera.Size size = Host.last().getParameters().getPreviewSize();
        byte[] rgba = new byte[size.width * size.height * 4];
        Arrays.fill(rgba, (byte) 200);
        recorder.onPreviewFrame(rgba);
        // Leaves time for the frame to be encoded and sent before the caller closes the stream.
        Thread.sleep(100);
    }

    private List<RtmpServer.Packet> publishFrame(String url) throws InterruptedException {
        // Joining before startLive lets the player see the stream from its first packet. drain
        // then reads until the publisher closes.
        RtmpServer.Player server = RtmpServer.join(url);
        MediaCenter.startLive(url, null);
        Thread.sleep(100);
        frame();
        MediaCenter.closeLive();
        return Host.drain(server);
    }

    @Test
    public void filterModeEncodesDrawnFramesThroughTheChosenFilter() throws Exception {
        // Type 1 installs GPUImageBeautyFilter, 0 switches back, and 2 is rejected with
        // IllegalStateException.
        MediaCenter.setVideoFilter(1);
        assertEquals(1, MediaCenter.getVideoFilterType());
        assertTrue(ReflectionHelpers.getField(recorder, "mFilter") instanceof GPUImageBeautyFilter);
        MediaCenter.setVideoFilter(0);
        assertEquals(0, MediaCenter.getVideoFilterType());
        assertThrows(IllegalStateException.class, () -> MediaCenter.setVideoFilter(2));
        // Only the first packet of type 2 is checked.
        RtmpServer.Packet video = publishFrame("rtmp://localhost/live/gpu").stream()
                .filter(p -> p.type == 2).findFirst().get();
        assertEquals(160, video.data[1] & 0xff);
        assertEquals(188, video.data[4] & 0xff); // luma of gray 200
    }

    @Test
    public void switchingToACameraOfAnotherSizeEncodesThatSize() throws Exception {
        // Adds a back camera that also offers a 1280x720 preview. The pause and resume rebuild the
        // session so switchCamera can reach it, and switchCamera returns the facing it switched
        // to.
        Host.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        MediaCenter.onPause();
        MediaCenter.onResume(); // the restart counts both cameras
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, MediaCenter.switchCamera());
        byte[] video = publishFrame("rtmp://localhost/live/switch").stream().filter(p -> p.type != 0).findFirst().get().data;
        // The first two bytes of the first packet that is not type 0 are read big-endian.
        assertEquals(320, (video[0] & 0xff) << 8 | (video[1] & 0xff)); // 1280 reduced by four
    }

    @Test
    public void aFilterIsReplacedOnlyByAnotherKind() {
        // Setting the same type again keeps the same filter object; only a different type replaces
        // it.
        MediaCenter.setVideoFilter(1);
        Object beauty = ReflectionHelpers.getField(recorder, "mFilter");
        MediaCenter.setVideoFilter(1);
        assertSame(beauty, ReflectionHelpers.getField(recorder, "mFilter"));
        MediaCenter.setVideoFilter(0);
        assertNotSame(beauty, ReflectionHelpers.getField(recorder, "mFilter"));
    }

    @Test
    public void pauseReleasesTheCameraAndDropsFramesUntilResume() throws Exception {
        // Pausing releases the camera and sets the GPUImage's isPause, after which a handed frame
        // publishes nothing but type 0 packets.
        MediaCenter.onPause();
        assertTrue(shadowOf(Host.last()).isReleased());
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(recorder, "mGPUImage"), "isPause"));
        assertTrue(publishFrame("rtmp://localhost/live/paused").stream().noneMatch(p -> p.type != 0));
        // After resume the latest camera is open again and frames publish once more.
        MediaCenter.onResume();
        assertFalse(shadowOf(Host.last()).isReleased());
        assertFalse(publishFrame("rtmp://localhost/live/resumed").stream().noneMatch(p -> p.type != 0));
    }
}
