/*
 * Keeps one process-wide MediaCenter that runs live capture and RTMP publishing, stream playback
 * and background music, with every public static method working on the shared sInstance. The
 * camera and microphone recorders report encoded frames back through the OnRecordListener
 * callbacks, which queue them into the MediaPubLive thread started by startLive. Playback runs
 * either through ijkplayer VideoViews (MediaNative.ISMEDIAPLAYER) or through MediaNative with a
 * VideoPlayer and a GLFrameRenderer per panel, and one AudioMixerPlayer is shared by native
 * playback, live mode and music. The expected order is initLive, then startPreview or
 * startRecording, then startLive, with destoryLive to tear down, and initPlay before startPlay,
 * with destoryPlay to tear down. mMutex guards the two player maps, because closePlay and
 * getVideoLastTime are not synchronized methods.
 */
package com.telmevik.libmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Passed as the listener to both recorders, so their encoded frames arrive in onVideoData and
 * onAudioData.
 */
public class MediaCenter implements OnRecordListener {
	/**
	 * Stays null until getInstance, initLive, initPlay or bgmInit runs, and destory sets it back
	 * to null; most static methods return a default value while it is null.
	 */
	static MediaCenter sInstance;
	
	/**
	 * Built by getInstance and shared by publishing, native playback and both recorders.
	 */
	private MediaNative mNative=null;
	/**
	 * Locked around reads and writes of mVideoPlayerList and mMediaPlayerList.
	 */
	private final Object mMutex = new Object();
	
	/**
	 * A non-null value marks a live session set up by initLive: destoryLive returns early without
	 * it, and destoryPlay checks it before closing the shared mixer.
	 */
	private Context mLiveContext=null;
	private MediaPubLive mPubLive=null;
	/**
	 * Remembered so closeLive can tell the native layer which publish to close; destoryLive resets
	 * it to "".
	 */
	private String mLiveRtmpUrl;
	
	/**
	 * Created lazily by startPreview; while it is non-null, initLive returns 1 without registering
	 * again.
	 */
	IVideoRecorder mVideoRecorder=null;
	AudioRecorder mAudioRecorder=null;
	
	private Context mPlayContext=null;
	/**
	 * Native-path players keyed by stream URL, created on the first startPlay that has a panel.
	 */
	private HashMap<String,VideoPlayer> mVideoPlayerList=null;
	/**
	 * One mixer thread for all sources; the audio of each played stream goes to a channel keyed by
	 * its URL, and background music goes to the channel "bgm".
	 */
	private AudioMixerPlayer mAudioMixerPlayer=null;

	//音乐相关播放
	MusicDecoder mMusicDecoder=null;
	MusicPoster mMusicPoster=null;
	MusicPlayer mMusicPlayer=null;
    /**
     * Created together with the audio recorder and also handed to the mixer; destoryLive closes it
     * only after the mixer has been detached from it.
     */
    private AudioProcess mAudioProcess=null;
	
    /**
     * The preview surface added to the caller's panel; it is a GLSurfaceView when VIDEO_FILTER is
     * set, so the filter recorder can draw into it.
     */
    private SurfaceView mLiveView=null;

    
    //背景音乐播放完成通知 定义接口
    protected OnMusicPlayListener onMusicPlayListener=null;
    
    /**
     * Last "state" extra of the headset-plug broadcast, where Android uses 1 for plugged; it stays
     * 0 until the first broadcast, and putMusicData forwards music only when it is 1.
     */
    private int mHeadSetState = 0;
    
    /**
     * Kept so destoryLive can unregister exactly this receiver.
     */
    private BroadcastReceiver mHeadSetReceiver = null;
    /**
     * Kept so destoryLive can abandon the same focus request.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;
	/**
	 * Only getInstance creates the instance.
	 */
	private MediaCenter() {}
	/**
	 * ijkplayer-mode views keyed by URL; each view is also cached as its panel's tag.
	 */
	private HashMap<String, VideoView> mMediaPlayerList=null;//ijkplayer
	/**
	 * Idempotent: the mixer is created and started once, and later calls return until
	 * closeAudioMixerPlayer clears it.
	 */
	private synchronized void startMixerPlay() {
		if (sInstance.mAudioMixerPlayer != null)
			return;
		sInstance.mAudioMixerPlayer=new AudioMixerPlayer();
		sInstance.mAudioMixerPlayer.startThread();
		
	}
	
	/**
	 * Returns null before the singleton exists or after destory, and never creates anything.
	 */
	public static MediaNative getNative(){
		if (sInstance == null) return null;
		return sInstance.mNative;
	}
	//获取单例，只创建一次
	public synchronized static MediaCenter getInstance() {
		// Also rebuilds mNative if it is null, so every caller gets an instance with a native
		// layer.
		if (sInstance == null) 
			sInstance = new MediaCenter();
		if (sInstance.mNative==null)
        	sInstance.mNative= new MediaNative();
		return sInstance;
	}
	
	
/*
 * 	初始化直播：混音播放、音频焦点监听、耳机插拔监听
 */
	public synchronized static int initLive(final Context context) {
		// Returns 1 in both cases; when a video recorder already exists, audio focus and the
		// headset receiver are not requested again.
		sInstance=getInstance();
		if (sInstance.mVideoRecorder != null)
			return 1;
		
		// Started here so that music, the audio process and any played streams share one mixer.
		sInstance.startMixerPlay();
		sInstance.mLiveContext=context;
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	      // The listener is stored in the field inside the call, so destoryLive can later abandon
	      // the same object.
	      am.requestAudioFocus(sInstance.mAudioFocusListener=new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				 // Only a transient loss pauses capture and music; other focus changes, such as a
				 // permanent loss, are ignored.
				 if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)//短暂性丢失焦点

				 {
					 
					 // Focus callbacks can still arrive after destory has cleared the singleton.
					 if (sInstance==null) return;
					 
					 if (sInstance.mVideoRecorder!=null)
						 sInstance.mVideoRecorder.pause();
					 if (sInstance.mAudioRecorder!=null)
						 sInstance.mAudioRecorder.pause();
					 if (sInstance.mMusicPlayer!=null)
						 sInstance.mMusicPlayer.pause();

				 }else if(focusChange==AudioManager.AUDIOFOCUS_GAIN)//从短暂性丢失到获得焦点

				 {
					 
				    
					 // Resumes 500 ms after focus returns; the Handler posts to the looper of the
					 // thread that delivers the focus change.
					 new Handler().postDelayed(new Runnable() {
						 
						 @Override
						 public void run() {
							
							 if (sInstance==null) return;
							 
							 if (sInstance.mVideoRecorder!=null)
								 sInstance.mVideoRecorder.resume();
							 if (sInstance.mAudioRecorder!=null)
								 sInstance.mAudioRecorder.resume();
							 if (sInstance.mMusicPlayer!=null)
								 sInstance.mMusicPlayer.resume();
							
						 }
						 
				 }, 500);

				     }
			}
		},

	     AudioManager.STREAM_MUSIC,
	     
	     AudioManager.AUDIOFOCUS_GAIN);
	      
	      
	      // Reused if already built, but registered again on every call that gets this far.
	      if (sInstance.mHeadSetReceiver == null)
	      sInstance.mHeadSetReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("state")){
					sInstance.mHeadSetState=intent.getIntExtra("state", 0);
				}
			}          
	    	  
	      };          
	      IntentFilter mFilter = new IntentFilter();              
	      mFilter.addAction(Intent.ACTION_HEADSET_PLUG); 
	      // Registered on the caller's context, which destoryLive later uses, as mLiveContext, to
	      // unregister it.
	      context.registerReceiver(sInstance.mHeadSetReceiver, mFilter);    
	    	          
		return 1;
	}
	
	//录像视频模块
	public static synchronized boolean startPreview(ViewGroup panel,int videowidth,int videoheight) {
		// Returns false before any singleton exists or with no panel; the filter recorder receives
		// mLiveContext, which is null if initLive was not called.
		if (sInstance == null) return false;
		
		if (panel==null) return false;
		
		if (sInstance.mVideoRecorder == null){
			if(MediaNative.VIDEO_FILTER)
				sInstance.mVideoRecorder=new VideoFilterRecorder(sInstance.mNative,sInstance.mLiveContext);
			else
				sInstance.mVideoRecorder=new VideoRecorder(sInstance.mNative);
		}
		
		// The view is built and sized only once; later calls reuse it and ignore the new sizes
		// until stopPreview drops it.
		if (sInstance.mLiveView == null) {
			if (MediaNative.VIDEO_FILTER)
				sInstance.mLiveView=new GLSurfaceView(panel.getContext());
			else
		        sInstance.mLiveView=new SurfaceView(panel.getContext());
	        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(videowidth,videoheight);
		    panel.addView(sInstance.mLiveView,params);
		}
		
        // The recorder calls back into this instance, so frames reach publishing through
        // onVideoData.
        return sInstance.mVideoRecorder.startVideoRecorder(sInstance.mLiveView,sInstance);
	}
	
	//按面板尺寸预览
    public static synchronized boolean startPreview(final ViewGroup panel) {
		
		// Uses the panel's current size, which is 0x0 before the panel has been laid out.
		return startPreview(panel,panel.getWidth(),panel.getHeight());
	}
	
	//摄像头 + 录音，预览
	public static synchronized boolean startRecording(ViewGroup panel) {
		// Same size rule as the preview overload: a panel that is not laid out yet gives 0x0.
		return startRecording(panel,panel.getWidth(),panel.getHeight());
	}
	/**
	 * Returns true only when both camera and microphone start; both are always attempted, so audio
	 * may be running when false comes back because video failed.
	 */
	public static synchronized boolean startRecording(ViewGroup panel,int videowidth,int videoheight) {
		if (sInstance == null) return false;
		
        // The audio process and recorder are built once; the mixer receives the process only if it
        // already exists, as it does after initLive.
        if (sInstance.mAudioRecorder == null) {
        	sInstance.mAudioProcess=new AudioProcess(sInstance.mNative);
        	if (sInstance.mAudioMixerPlayer != null)
        		sInstance.mAudioMixerPlayer.setAudioProcess(sInstance.mAudioProcess);
        	sInstance.mAudioRecorder=new AudioRecorder(sInstance.mNative,sInstance.mAudioProcess);
        }
        
        boolean hasVideo=startPreview(panel,videowidth,videoheight);
        boolean hasAudio=false;
        
        if (sInstance.mAudioRecorder != null)
             hasAudio=sInstance.mAudioRecorder.startAudioRecorder(sInstance);
        if (!hasAudio)
        	return false;
        if (!hasVideo)
        	return false;
		return true;
	}
	
	/**
	 * Returns -1 without a recorder, otherwise whatever the recorder reports.
	 */
	public static int switchCamera(){
		if (sInstance != null && sInstance.mVideoRecorder!=null){
		  return sInstance.mVideoRecorder.switchCamera();
	    }else
		  return -1;
	}
	
	public static boolean setFlashEnable(boolean isflash){
		if (sInstance == null || sInstance.mVideoRecorder==null)
			return false;
		return sInstance.mVideoRecorder.setFlashEnable(isflash);
	}
	
	public static boolean getFlashEnable(){
		if (sInstance == null || sInstance.mVideoRecorder==null)
			return false;
		return sInstance.mVideoRecorder.getFlashEnable();
	}
	
	/**
	 * Ignored when no recorder exists yet, so set the filter after startPreview.
	 */
	public static void setVideoFilter(int type){
		
		if (sInstance == null || sInstance.mVideoRecorder==null)
			return ;
		
		sInstance.mVideoRecorder.setFilter(type);
	}
	
	/**
	 * Returns 0 when no recorder exists.
	 */
	public static int getVideoFilterType(){
		if (sInstance == null || sInstance.mVideoRecorder==null)
			return 0;
		return sInstance.mVideoRecorder.getFilterType();
	}
	
	public synchronized static void stopPreview() {
		if (sInstance == null) return ;
		
		// The view leaves the panel, so the next startPreview adds a new view in its place.
		if (sInstance.mLiveView!=null && sInstance.mLiveView.getParent()!=null)
			((ViewGroup)sInstance.mLiveView.getParent()).removeView(sInstance.mLiveView);
		sInstance.mLiveView=null;
		
		// The recorder is stopped but kept, so a later startPreview reuses it; only destoryLive
		// destroys it.
		if (sInstance.mVideoRecorder != null)
			sInstance.mVideoRecorder.stopVideoRecorder();
		
	}
	
	public synchronized static boolean stopRecording() {
		Utils.LOGD("stopRecording");
		if (sInstance == null) return false;
		
		// Preview and camera stop first, then the microphone; both recorders are kept for reuse.
		stopPreview();
		
		if (sInstance.mAudioRecorder != null)
		  sInstance.mAudioRecorder.stopAudioRecorder();
		
		return true;
	}
	//rtmp推流
	public static int startLive(String rtmpUrl, OnLiveListener onlivelistener){
		// Only one publish at a time: a second call returns 0 while mPubLive exists.
		if (sInstance == null) return 0;
		if (sInstance.mPubLive != null) 
			return 0;
		// Replaces any earlier live listener on mNative; the wrapper closes publishing before it
		// forwards the event to the caller.
		sInstance.mNative.setOnLiveListener(new OnLiveListener() {	
			@Override
			public void onLiveCallback(String rtmpUrl, int event) {
				switch (event) {
				case 3:
					MediaCenter.closeLive(); //事件3时关闭推流
					break;

				default:
					break;
				}
				if (onlivelistener != null)	
					onlivelistener.onLiveCallback(rtmpUrl, event);
			}
		});

		sInstance.mLiveRtmpUrl=rtmpUrl;
		// The publisher thread is fed by onVideoData and onAudioData from here on.
		sInstance.mPubLive = new MediaPubLive(sInstance.mNative,rtmpUrl);
		sInstance.mPubLive.startThread();
		
		return 1;
	}
	
	public synchronized static int closeLive() {
		Utils.LOGD("closeLive");
		// Returns the native result, or 0 without an instance or native layer; the listener is
		// cleared so later native events no longer reach the caller.
		if (sInstance == null) return 0;
		
        //停止推流线程
		if (sInstance.mPubLive != null) {
			sInstance.mPubLive.stopThread();
			sInstance.mPubLive=null;
		}
		
		int result=0;
		if (sInstance.mNative !=null){
			// The URL is "" after destoryLive and null if startLive never ran.
			result=sInstance.mNative.closeLive(sInstance.mLiveRtmpUrl);
			sInstance.mNative.setOnLiveListener(null);
		}
		
		return result;
	}
	
	public static void destoryLive() {
		// Does nothing if initLive never ran.
		if (sInstance == null || sInstance.mLiveContext==null) return;
		
		// Capture and music stop before publishing closes, so no more data is queued to mPubLive;
		// the mixer stops last, unless initPlay's streams still play through it (destoryPlay
		// closes it then).
		stopRecording();
		bgmDestory();
		
		closeLive();
		if (sInstance.mPlayContext==null || MediaNative.ISMEDIAPLAYER)
			sInstance.closeAudioMixerPlayer();
		else if (sInstance.mAudioMixerPlayer != null)
			sInstance.mAudioMixerPlayer.setAudioProcess(null);
		
		if (sInstance.mLiveContext!=null)
		    sInstance.mLiveContext.unregisterReceiver(sInstance.mHeadSetReceiver);
		((AudioManager)sInstance.mLiveContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(sInstance.mAudioFocusListener);
		
		// The recorder was already stopped by stopRecording above; the reference is only dropped
		// here.
		sInstance.mAudioRecorder=null;
		if (sInstance.mVideoRecorder!=null){
		   sInstance.mVideoRecorder.destory();
		   sInstance.mVideoRecorder=null;
		}
        // Closed after the mixer has either stopped or been detached from it.
        if (sInstance.mAudioProcess!=null)
        	sInstance.mAudioProcess.closeProcess();
        sInstance.mAudioProcess=null;	
        sInstance.mLiveContext = null;
        sInstance.mHeadSetReceiver=null;
        sInstance.mLiveRtmpUrl="";
	}
	
	/**
	 * Stores the context used to build playback views; in ijkplayer mode it loads the libraries
	 * and returns, otherwise it initialises native playback with 44100 and 23. Always returns 1.
	 */
	public synchronized static int initPlay(Context context){
		 sInstance=getInstance();
		 sInstance.mPlayContext = context;
		 
		 if (MediaNative.ISMEDIAPLAYER){
	        IjkMediaPlayer.loadLibrariesOnce(null);
	        IjkMediaPlayer.native_profileBegin("libmediaplayer.so");
			return 1;
		 }
		 sInstance.mNative.initPlay(44100,23);
		 return 1;
	}
	public synchronized static int startPlay(ViewGroup panel,String rtmpUrl,OnPlayListener onplaylistener){
		// Height is derived as width*16/9, so a 1080-wide panel gives a 1920-tall view.
		return startPlay(panel,panel.getWidth(),panel.getWidth()*16/9,rtmpUrl,onplaylistener);
	}
	
	/**
	 * Returns 0 only when no singleton exists, otherwise 1, including when playback later fails.
	 */
	public synchronized static int startPlay(ViewGroup panel,int width,int height,final String rtmpUrl,OnPlayListener onplaylistener){
		if (sInstance == null) return 0;
		
		if (MediaNative.ISMEDIAPLAYER){
			
	        VideoView videoView=null;
	        
	        // The panel tag caches the view, so a later startPlay on the same panel reuses it. The
	        // listeners below are attached only on creation and read the view's current URL. The
	        // tag holds a VideoView here but a GLFrameRenderer in the native path, so
	        // one panel must not be used in both modes or the cast fails.
	        Object obj=panel.getTag();
	        if (obj==null){
	           // Built on mPlayContext, which is null unless initPlay ran first.
	           videoView=new VideoView(sInstance.mPlayContext);
	           
	           final VideoView mVideoView=videoView;
	           
	           ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(width,height);
		       panel.addView(mVideoView, params);
		       panel.setTag(mVideoView);
		       
		       // On an error, reports 108, sets playcount to 2 and reopens the same URL; the next
		       // render start then raises playcount to 3, which reports 109.
		       mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(IMediaPlayer mp, int what, int extra) {
						Utils.LOGE("setOnErrorListener");
						if (mVideoView.onPlayListener != null)
							mVideoView.onPlayListener.onPlayCallback(mVideoView.mRtmpUrl, 108);//重连
						
						mVideoView.playcount=2;
	                    mVideoView.stopPlayback();
	      		        mVideoView.release(true);
	      		        mVideoView.stopBackgroundPlay();
	      		        mVideoView.setVideoPath(mVideoView.mRtmpUrl);
	      		        mVideoView.start();
	      		        mVideoView.toggleRender();
	      		     
						return false;
					}
				});
		       
		       // Same reconnect as on error, so a stream that ends is reopened and does not stay
		       // stopped.
		       mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(IMediaPlayer mp) {
						Utils.LOGE("setOnCompletionListener");
						if (mVideoView.onPlayListener != null)
							mVideoView.onPlayListener.onPlayCallback(mVideoView.mRtmpUrl, 108);//重连
						
						mVideoView.playcount=2;
	                    mVideoView.stopPlayback();
	      		        mVideoView.release(true);
	      		        mVideoView.stopBackgroundPlay();
	      		        mVideoView.setVideoPath(mVideoView.mRtmpUrl);
	      		        mVideoView.start();
	      		        mVideoView.toggleRender();
					}
				});
		       
		       mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(IMediaPlayer mp, int what, int extra) {
						switch (what) {
						case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
							Utils.LOGE("MEDIA_INFO_BUFFERING_START");
							break;
						case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
							Utils.LOGE("MEDIA_INFO_BUFFERING_END");
							break;
						case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
						case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							Utils.LOGE("MEDIA_INFO_AUDIO_RENDERING_START");
							// Audio and video render starts both count: from 0 (closePlay resets
							// it), the first start gives 1 and reports 106, and the second gives 2
							// and reports nothing; after a reconnect, 2 becomes 3 and reports 109.
							mVideoView.playcount++;
							if (mVideoView.playcount==1){
								if (mVideoView.onPlayListener != null)
									mVideoView.onPlayListener.onPlayCallback(mVideoView.mRtmpUrl, 106);
							}else if (mVideoView.playcount==3){//恢复播放
								if (mVideoView.onPlayListener != null)
									mVideoView.onPlayListener.onPlayCallback(mVideoView.mRtmpUrl, 109);
							}
							
							break;
						}
						return false;
					}
				});
		       
	        }else{
	        	videoView = (VideoView)obj;
	        }
	        
	        // Set on every call, even for a reused view, so the listeners attached at creation
	        // report the latest URL and caller.
	        videoView.onPlayListener=onplaylistener;
	        videoView.mRtmpUrl=rtmpUrl;
	        
	        videoView.setVideoPath(rtmpUrl);
	        videoView.start();
	        
	        synchronized(sInstance.mMutex) {
			     if (sInstance.mMediaPlayerList == null)
			     	sInstance.mMediaPlayerList = new HashMap<String,VideoView>();
			     // Starting the same URL twice replaces the map entry, so closePlay then reaches
			     // only the newest view.
			     sInstance.mMediaPlayerList.put(rtmpUrl, videoView);
		    }
	        
			return 1;
		 }
		
		 // Started here too, because native playback may run without initLive.
		 sInstance.startMixerPlay();
		 final VideoPlayer videoPlayer=new VideoPlayer();
		 videoPlayer.mRtmpUrl=rtmpUrl;
		 
		 // Without a panel, no renderer is built and the player is neither started nor listed.
		 if (panel != null) {
			 GLFrameRenderer glfr=null;
			 Object obj=panel.getTag();
			 // A new GLES 2 surface fills the panel, and its renderer, sized to width and height,
			 // is cached as the panel tag for reuse.
			 if (obj==null){
			     ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
	                                                  ViewGroup.LayoutParams.MATCH_PARENT);
				 GLFrameSurface glview=new GLFrameSurface(sInstance.mPlayContext);
		         glview.setEGLContextClientVersion(2);
		    	 glfr = new GLFrameRenderer(glview, width, height);
			     glview.setRenderer(glfr);
			     panel.addView(glview, params);
			     panel.setTag(glfr);
			 }else{
				 glfr = (GLFrameRenderer)obj;
			 }
	         videoPlayer.mFrameRenderer=glfr;
	         videoPlayer.startThread();
	         
	         synchronized(sInstance.mMutex) {
			     if (sInstance.mVideoPlayerList == null)
			     	sInstance.mVideoPlayerList = new HashMap<String,VideoPlayer>();
			     sInstance.mVideoPlayerList.put(rtmpUrl, videoPlayer);
		     }
		 }
		
        
        //接受到视频，音频 流信息，播放
		sInstance.mNative.setOnReceiveListener(new OnReceiveListener() {
			@Override
			public void onPlayAudioData(String rtmpUrl, short[] data, int len, int timestamp) {

				if (sInstance.mAudioMixerPlayer != null)
					sInstance.mAudioMixerPlayer.putData(rtmpUrl, data, len, timestamp);//播放音频

			}
			
			@Override
			public void onPlayVideoData(String rtmpUrl, byte[] ydata, byte[] udata,
					byte[] vdata,int width, int height, int timestamp) {

				if (videoPlayer != null)
					videoPlayer.putData(ydata,udata,vdata,width, height, timestamp);//播放视频
			}
			
			@Override
			public void onPlayCallback(String rtmpUrl, int event) {
				if (onplaylistener != null)
					onplaylistener.onPlayCallback(rtmpUrl, event);
			}
		});
		
		// play runs on its own thread, so startPlay returns at once.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				MediaCenter.sInstance.mNative.play(rtmpUrl);
			}

		});
		t.start();

		return 1;
	}
	
	public static int closePlay(String rtmpUrl){
		Utils.LOGD("closePlay");
		// Not synchronized on the class; the maps are protected by mMutex. Returns 1 even for an
		// unknown URL.
		if (sInstance == null) return 0;
		
		if (MediaNative.ISMEDIAPLAYER){ 
			synchronized(sInstance.mMutex) {
				if (sInstance.mMediaPlayerList!=null&&sInstance.mMediaPlayerList.containsKey(rtmpUrl)){
					VideoView mVideoView=sInstance.mMediaPlayerList.remove(rtmpUrl);
					if (mVideoView!=null){
						// Resetting playcount makes the next start report 106 again; the caller
						// receives 102 once, and then the listener is cleared.
						mVideoView.playcount=0;
						mVideoView.stopPlayback();
      		            mVideoView.release(true);
      		            mVideoView.stopBackgroundPlay();
      		            if (mVideoView.onPlayListener!= null){
      		            	mVideoView.onPlayListener.onPlayCallback(rtmpUrl, 102);
      		                mVideoView.onPlayListener=null;
      		            }
					}
				}
				
		    }
			return 1;
		}
		
		// Native path: the player thread stops, then the URL's mixer channel closes, then the
		// native connection closes.
		synchronized(sInstance.mMutex) {
			if (sInstance.mVideoPlayerList!=null&&sInstance.mVideoPlayerList.containsKey(rtmpUrl))
			   sInstance.mVideoPlayerList.remove(rtmpUrl).stopThread();
		}
		
		if (sInstance.mAudioMixerPlayer != null)
			sInstance.mAudioMixerPlayer.closeChannel(rtmpUrl);//音频通道
		if (sInstance.mNative !=null){
			sInstance.mNative.closePlay(rtmpUrl);//播放连接
		}
		
		

		return 1;
	}
	
	
	/**
	 * Keys are copied under the lock, and closePlay runs afterwards, because closePlay takes the
	 * same lock and removes entries from the maps being walked.
	 */
	private synchronized void closeAllPlay(){
		if (sInstance == null) return;
		
		LinkedList<String> list=new LinkedList<String>();
		
		if (sInstance.mMediaPlayerList!=null) {
			synchronized(sInstance.mMutex) {
				Iterator<Map.Entry<String, VideoView>> iterator = sInstance.mMediaPlayerList.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String,VideoView> entry = iterator.next();
					list.add(entry.getKey());
				}
		    }
		}
		
		if (sInstance.mVideoPlayerList!=null) {
			synchronized(sInstance.mMutex) {
				Iterator<Map.Entry<String, VideoPlayer>> iterator = sInstance.mVideoPlayerList.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String,VideoPlayer> entry = iterator.next();
					list.add(entry.getKey());
				}
		    }
		}
	
		int len=list.size();
		for(int i=0;i<len;i++) closePlay(list.get(i));
	    
		// Cleared only after every stream is closed, so no data arrives for the removed players.
		if (sInstance.mNative !=null) sInstance.mNative.setOnReceiveListener(null);
	}
	
	private void  closeAudioMixerPlayer(){
		if (sInstance == null)
			return;
		if (sInstance.mAudioMixerPlayer != null){
			// The process is detached before the thread stops, because destoryLive may close that
			// process next.
			sInstance.mAudioMixerPlayer.setAudioProcess(null);
			sInstance.mAudioMixerPlayer.stopThread();
			sInstance.mAudioMixerPlayer=null;
		}
	}
	
	/**
	 * The mixer is shared with the live path; in ijkplayer mode this returns before closing it, and
	 * while a live session is set up destoryLive closes it.
	 */
	public static void destoryPlay() {
		// Does nothing if initPlay never ran; closing all streams comes first in both modes.
		if (sInstance == null || sInstance.mPlayContext==null) return;
		
		sInstance.closeAllPlay();
		
		
		if (MediaNative.ISMEDIAPLAYER){
			IjkMediaPlayer.native_profileEnd();
			sInstance.mMediaPlayerList=null;
			return;
		}
		// The mixer stays alive while a live session exists; destoryLive closes it then.
		if (sInstance.mLiveContext==null)
			sInstance.closeAudioMixerPlayer();
		sInstance.mPlayContext=null;
		sInstance.mVideoPlayerList=null;
		
	}
	
	/**
	 * Returns the last video timestamp of the URL's native player, or 0 when there is no such
	 * player.
	 */
	static int getVideoLastTime(String rtmpUrl) {
		if (sInstance == null) return 0;
		
		synchronized(sInstance.mMutex) {
		
		if (sInstance.mVideoPlayerList!=null 
				&& sInstance.mVideoPlayerList.containsKey(rtmpUrl)){
			VideoPlayer vplayer=sInstance.mVideoPlayerList.get(rtmpUrl);
			if (vplayer != null)
				return vplayer.mLastTimeStamp;
		}
		
		}
		
		return 0;
	}
	
	static int getAudioLastTime(String rtmpUrl) {
		// Returns 0 when no mixer is running.
		if (sInstance == null || sInstance.mAudioMixerPlayer == null) return 0;
		
		return sInstance.mAudioMixerPlayer.getAudioLastTime(rtmpUrl);
	}
	
	//背景音乐 开始
	public static void bgmInit(){
		// Creates the singleton if needed; a second call does nothing while a music player exists.
		sInstance=getInstance();
		
		if (sInstance.mMusicPlayer != null) return;

		 sInstance.mMusicPlayer=new MusicPlayer();
		 sInstance.mMusicPlayer.startThread();
	}
	
	public static void bgmPause(){
		if (sInstance == null) return;
		if (sInstance.mMusicPlayer==null)
			return;
		sInstance.mMusicPlayer.pause();
	}
	
	public static void bgmStop(){
		if (sInstance == null) return;
		if (sInstance.mMusicPlayer==null)
			return;
		// The stopped player stays referenced, so bgmInit does nothing until bgmDestory clears it.
		sInstance.mMusicPlayer.stopThread();
	}
	
	public static void bgmResume(){
		if (sInstance == null) return;
		if (sInstance.mMusicPlayer==null)
			return;
		sInstance.mMusicPlayer.resume();
	}
	public static void bgmPlayFile(String filePath){
		if (sInstance == null) return;
		if (sInstance.mMusicPlayer==null)
			return;
		// A null or empty path is ignored.
		if (filePath==null || filePath.isEmpty())
			return;
		sInstance.mMusicPlayer.play(filePath);
	}
	public static boolean bgmIsPause(){
		if (sInstance == null) return false;
		if (sInstance.mMusicPlayer==null)
			return false;
		return sInstance.mMusicPlayer.isPause();
	}
	/**
	 * Fills len shorts of dstData starting at dstPos; returns false when no music player exists.
	 */
	protected static boolean bgmGetData(short[] dstData,int dstPos, int len){
		if (sInstance == null) return false;
		if (sInstance.mMusicPlayer==null)
			return false;
		
		return sInstance.mMusicPlayer.getData(dstData, dstPos, len);
	}

	public static void bgmSetVolume(float volume){
		if (sInstance == null) return;
		if (sInstance.mMusicPlayer==null)
			return;
		sInstance.mMusicPlayer.setOutPutVolume(volume);
	}
	/**
	 * Also clears the music listener, so calling bgmInit again does not restore it.
	 */
	public static void bgmDestory(){
		if (sInstance == null)
			return;
		
		if (sInstance.mMusicPlayer != null) {
			sInstance.mMusicPlayer.stopThread();
			sInstance.mMusicPlayer=null;
		}
		
		sInstance.onMusicPlayListener=null;
	}

	public static void setOnMusicPlayListener(OnMusicPlayListener onmusicplaylistener) {
		if (sInstance == null) return;
		sInstance.onMusicPlayListener = onmusicplaylistener;
	}
	
	public static void setPlayVolume(float value){
		 
		if (sInstance == null) return;
		// Only has an effect in ijkplayer mode; native playback volume is left as it is.
		if (MediaNative.ISMEDIAPLAYER && sInstance.mMediaPlayerList!=null) {
			synchronized(sInstance.mMutex) {
			Iterator<Map.Entry<String, VideoView>> iterator = sInstance.mMediaPlayerList.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,VideoView> entry = iterator.next();
				VideoView videoview=entry.getValue();
				videoview.setVolume(value);
			}
			}
		}
	}
	
	public static  void onPause(){
		if (sInstance == null) return;
			// Only the camera pauses here; the microphone and music continue.
			if (sInstance.mVideoRecorder!=null)
				sInstance.mVideoRecorder.pause();
	}
	
	public static  void onResume(){
		if (sInstance == null) return;
			if (sInstance.mVideoRecorder!=null)
				sInstance.mVideoRecorder.resume();
	}
	/**
	 * Live is torn down before playback, and mNative is cleared last; after this, static methods
	 * return defaults until a new init call.
	 */
	public synchronized static void destory() {
		Utils.LOGD("MediaCenter destory");
		if (sInstance == null) return;
		
		destoryLive();
		destoryPlay();
        sInstance.mNative=null;
		sInstance = null;
	}

	@Override
	public void onVideoData(byte[] data, int len,boolean iskeyframe) {
		// Frames are dropped while nothing is publishing.
		if (sInstance == null) return;
		
		//2：关键帧，1：普通视频帧
		// Read once: event 3 may close publishing on its own thread meanwhile.
		MediaPubLive pubLive=sInstance.mPubLive;
		// Type 2 marks a keyframe and 1 any other video frame; audio uses 0.
		if (pubLive!=null)
			pubLive.putData(data, len,(iskeyframe)?2:1);
	}
	@Override
	public void onAudioData(byte[] data, int len) {
		
		if (sInstance == null) return;
		
		//0：音频数据
		MediaPubLive pubLive=sInstance.mPubLive;
		// Reads the field once, for the same reason as video.
		if (pubLive!=null)
		   pubLive.putData(data, len,0);
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onStop() {
	}
	
	/**
	 * Paces decoded background music at one 1024-sample frame per 23 ms into the encoder, and into
	 * the mixer as the 2048-short stereo frame it plays.
	 */
	static class MusicPoster extends Thread {
		private boolean isStop=false;
		/**
		 * Sets the flag only; the loop keeps running while mMusicDecoder is non-null.
		 */
		public void stopPlayer() {
			isStop=true;
		}
		@Override
		public void run() {
			// Audio priority keeps the 23 ms pacing steady under load.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			int frameSize=1024;
			
			
			// With no decoder and no stop request, the loop still ticks every 23 ms and advances
			// the timestamp.
			while (!isStop || sInstance.mMusicDecoder != null) {
				adjustTime();
				// The clock advances even on passes without music, so after 10 passes the
				// timestamp is 230 whether or not data arrived.
				timestamp+=23;
				// A new frame each pass: the recorder and the mixer queue it by reference.
				short[] musicData=new short[frameSize];
				if (sInstance.mMusicDecoder != null && sInstance.mMusicDecoder.isWorking()
						&& sInstance.mMusicDecoder.getData(musicData, 0, frameSize)) {
					
					//背景音乐送入编码器
					sInstance.putMusicData(musicData,timestamp);
					//背景音乐送入混音播放
					short[] stereoData=new short[frameSize*2];
					for (int i=0;i<frameSize;i++)
						stereoData[2*i]=stereoData[2*i+1]=musicData[i];
					if (sInstance.mAudioMixerPlayer!=null)
				    	sInstance.mAudioMixerPlayer.putData("bgm", stereoData, frameSize*2, timestamp);
				}
			}
		}
		
		/**
		 * Milliseconds since the thread started, counted in steps of 23.
		 */
		private int timestamp=0;
		private long mLastTime;
		//按每帧23毫秒控制节奏
		private void adjustTime() {
			long frameDiff=23;
			long now = System.currentTimeMillis();
			if (mLastTime > 0) {
				long tsc = (now - mLastTime);
				if (tsc < frameDiff) {
					try {
						Thread.sleep(frameDiff-tsc);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mLastTime = now + frameDiff - tsc;
			} else {
				mLastTime = now;
			}
		}
	}
	
	//插入耳机时，背景音乐数据直接发送至编码器
	public void putMusicData(short[] data,int timestamp){
		// Only forwarded when the headset state is 1 and a recorder exists; otherwise the frame is
		// dropped.
		if (sInstance == null) return;
		
		if (sInstance.mHeadSetState==1 && sInstance.mAudioRecorder!=null)
			sInstance.mAudioRecorder.putData(data, timestamp);
	}
	//背景音乐 结束
}
