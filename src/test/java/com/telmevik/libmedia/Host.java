package com.telmevik.libmedia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the host's part under Robolectric: cameras, microphone samples, a panel's surface. */
final class Host {
    private static final String MIME = "audio/mpeg";

    /** Camera shadow that keeps the last camera opened, to fire its preview callback. */
    @Implements(Camera.class)
    public static class KeepCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            return last = ShadowCamera.open(cameraId);
        }
    }

    /** Adds a camera; hd adds 1280x720 to its preview sizes. */
    static Camera.Parameters addCamera(int id, int facing, boolean hd) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        if (hd)
            ((ShadowCamera.ShadowParameters) Shadow.extract(params)).addSupportedPreviewSize(1280, 720);
        camera.release();
        return params;
    }

    /** Starts a live session recording the front camera and the microphone on the panel. */
    static void record(FrameLayout panel, boolean hd) {
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, hd);
        mic((short) 0x1200);
        MediaCenter.initLive(panel.getContext());
        assertTrue(MediaCenter.startRecording(panel, 100, 200));
        createSurface((SurfaceView) panel.getChildAt(0));
    }

    /** A music file of this many frames, each holding one value per channel, and its decoder. */
    static String music(String path, int rate, int frames, short... frame) {
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteBuffer pcm = ByteBuffer.allocate(frames * frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++)
            for (short value : frame)
                pcm.putShort(value);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MIME, rate, frame.length), pcm.array());
        return path;
    }

    /** The microphone gives samples of this value. */
    static void mic(short value) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, value);
                return size;
            }
        });
    }

    static void createSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** Sends preview frames of the camera's preview size, every 45 ms. */
    static void preview(int frames) throws InterruptedException {
        Camera.Size size = last().getParameters().getPreviewSize();
        for (int i = 0; i < frames; i++) {
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, (byte) (i + 16));
            shadowOf(last()).invokePreviewCallback(nv21);
            Thread.sleep(45);
        }
    }

    /** The packets a server player got until the publisher closed. */
    static List<RtmpServer.Packet> drain(RtmpServer.Player player) {
        List<RtmpServer.Packet> packets = new ArrayList<>();
        for (RtmpServer.Packet p = player.take(); p.type != RtmpServer.END; p = player.take())
            packets.add(p);
        return packets;
    }

    /** Whether a thread runs the run() of this class. */
    static boolean running(Class<?> runnable) {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(runnable.getName()) && f.getMethodName().equals("run")));
    }

    static Camera last() {
        return KeepCamera.last;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    private Host() {}
}
