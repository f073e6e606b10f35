/*
 * Robolectric tests of how a recording session follows the system and the activity lifecycle:
 * audio focus changes, headset broadcasts, onPause and onResume, and shutdown. setUp starts a
 * session on a panel through Host.record. tearDown destroys MediaCenter, so each test starts from
 * no session. paused() reads the background music's pause state, whether the last camera is
 * released, and the audio recorder's private isPause field.
 */
package com.telmevik.libmedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    private static final Intent HEADSET = new Intent(Intent.ACTION_HEADSET_PLUG);
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout panel = new FrameLayout(app);

    @Before
    public void setUp() {
        Host.record(panel, false);
    }

    @After
    public void tearDown() {
        MediaCenter.destory();
    }

    /** Whether music, camera and microphone are paused. */
    private List<Boolean> paused() {
        return Arrays.asList(MediaCenter.bgmIsPause(), shadowOf(Host.last()).isReleased(),
                ReflectionHelpers.<Boolean>getField(MediaCenter.sInstance.mAudioRecorder, "isPause"));
    }

    @Test
    public void sessionFollowsAudioFocusAndTheHeadset() throws Exception {
        MediaCenter.bgmInit();
        MediaCenter.bgmPlayFile(Host.music("/music/focus.mp3", 44100, 44100, (short) 1));
        // A second initLive returns 1 and still registers only one headset receiver.
        assertEquals(1, MediaCenter.initLive(app));
        assertEquals(1, shadowOf(app).getReceiversForIntent(HEADSET).size());
        // The listener is taken from the last audio focus request that initLive made.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the music, releases the camera and pauses the microphone in one
        // step.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Arrays.asList(true, true, true), paused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus resumes after 500 ms on the main looper. At 499 ms all three are still
        // paused, and one more millisecond resumes them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(Arrays.asList(true, true, true), paused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(false, false, false), paused());
        // The broadcast's "state" of 1 reaches mHeadSetState only when the main looper delivers
        // it.
        app.sendBroadcast(new Intent(HEADSET).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) ReflectionHelpers.getField(MediaCenter.sInstance, "mHeadSetState"));
    }

    @Test
    public void lifecycleRestartsThePreviewAndShutdownForgetsTheSession() throws Exception {
        MediaCenter.onPause();
        assertTrue(shadowOf(Host.last()).isReleased());
        MediaCenter.onResume();
        assertTrue(shadowOf(Host.last()).isPreviewing());
        // destoryLive stops the audio recorder, releases the camera and unregisters the headset
        // receiver. The recorder thread ends on its own, hence the wait.
        MediaCenter.destoryLive();
        Host.await(() -> !Host.running(AudioRecorder.class));
        assertTrue(shadowOf(Host.last()).isReleased());
        assertTrue(shadowOf(app).getReceiversForIntent(HEADSET).isEmpty());
        // Calling destoryLive again and then destory must not fail. After that, the entry points
        // return their no-session values: false, 0, -1, 0 and false.
        MediaCenter.destoryLive();
        MediaCenter.destory();
        assertNull(MediaCenter.getNative());
        assertFalse(MediaCenter.startRecording(panel, 1, 1));
        assertEquals(0, MediaCenter.startLive("rtmp://localhost/live/gone", null));
        assertEquals(-1, MediaCenter.switchCamera());
        assertEquals(0, MediaCenter.closePlay("rtmp://localhost/live/gone"));
        assertFalse(MediaCenter.bgmIsPause());
    }
}
