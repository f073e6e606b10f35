/*
 * prepareAsync runs play on a new thread that blocks in take until stop closes the joined player
 * or the publisher ends; post sends each listener call through the main-looper handler and drops
 * it after release.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.telmevik.libmedia.RtmpServer;

/**
 * Stand-in for ijkplayer's player: plays a URL of the in-process RtmpServer. It is prepared once
 * the stream is published, or reports an error after WAIT_MS; once started it reports rendering
 * start on the first audio and the first video packet, and completion when the publisher closes.
 * Listener calls come on the main looper. It decodes and draws nothing.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final long WAIT_MS = 1000;
    public static final int MEDIA_ERROR_IO = -1004;
    private static boolean sLoaded = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private SurfaceHolder mHolder;
    private volatile boolean isStarted = false;
    private volatile boolean isReleased = false;
    private float mVolume = 1.0f;
    private RtmpServer.Player mPlayer;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public static void loadLibrariesOnce(Object libLoader) {
        sLoaded = true;
    }

    public static void native_profileBegin(String libName) {
        // No profiler in the stand-in.
    }

    public static void native_profileEnd() {
        // No profiler in the stand-in.
    }

    public IjkMediaPlayer() {
        // Unlike ijkplayer, whose constructor loads its libraries itself, this one throws unless
        // loadLibrariesOnce has already run.
        if (!sLoaded)
            throw new UnsatisfiedLinkError("ijkplayer libraries not loaded");
    }

    public float getVolume() {
        return mVolume;
    }

    @Override
    public void setDataSource(String path) {
        mPath = path;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    public void prepareAsync() {
        new Thread(this::play).start();
    }

    private void play() {
        if (!RtmpServer.awaitPublished(mPath, WAIT_MS)) {
            post(() -> {
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(this, MEDIA_ERROR_IO, 0);
            });
            return;
        }
        RtmpServer.Player player;
        synchronized (this) {
            if (isReleased)
                return;
            player = mPlayer = RtmpServer.join(mPath);
        }
        post(() -> {
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared(this);
        });
        boolean audio = false, video = false;
        for (RtmpServer.Packet p = player.take(); p.type != RtmpServer.CLOSE; p = player.take()) {
            if (p.type == RtmpServer.END) {
                post(() -> {
                    if (mOnCompletionListener != null)
                        mOnCompletionListener.onCompletion(this);
                });
                break;
            }
            if (!isStarted)
                continue;
            if (p.type == 0 ? !audio : !video) {
                final int what = p.type == 0 ? MEDIA_INFO_AUDIO_RENDERING_START : MEDIA_INFO_VIDEO_RENDERING_START;
                if (p.type == 0)
                    audio = true;
                else
                    video = true;
                post(() -> {
                    if (mOnInfoListener != null)
                        mOnInfoListener.onInfo(this, what, 0);
                });
            }
        }
        RtmpServer.leave(mPath, player);
    }

    private void post(Runnable r) {
        mHandler.post(() -> {
            if (!isReleased)
                r.run();
        });
    }

    @Override
    public void start() {
        isStarted = true;
    }

    @Override
    public synchronized void stop() {
        isStarted = false;
        if (mPlayer != null)
            mPlayer.close();
    }

    @Override
    public synchronized void release() {
        stop();
        isReleased = true;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Only the left volume is kept and the right is ignored, whereas ijkplayer passes both
        // channels on.
        mVolume = leftVolume;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
