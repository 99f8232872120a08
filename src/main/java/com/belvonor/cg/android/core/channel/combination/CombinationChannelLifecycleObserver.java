/*
 * Coordinates one video and one audio streaming connection for a screen's lifecycle, using state
 * fields, deferred open/close flags and force-close flags. Each channel moves through closed,
 * connecting, connected and closing states. Open and close requests start the blocking connection
 * call on a new thread and set a transitional state. A request that arrives mid-transition is
 * stored as a pending flag, which the matching connection callback consumes to finish the opposite
 * action. Lifecycle events also drive speakerphone routing, audio focus, playback pause and
 * resume, and a broadcast receiver that toggles the speaker.
 */
package com.belvonor.cg.android.core.channel.combination;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.belvonor.cg.android.core.channel.combination.audio.AAC.AACAudioConnection;
import com.belvonor.cg.android.core.channel.combination.audio.AudioChannelStatusListener;
import com.belvonor.cg.android.core.channel.combination.audio.AudioConnection;
import com.belvonor.cg.android.core.channel.combination.video.VideoChannelStatusListener;
import com.belvonor.cg.android.core.channel.combination.video.h264.H264VideoConnection;
import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.pojo.VideoHandshakeMsg;
import com.blankj.utilcode.util.LogUtils;

import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description 音视频通道生命周期观察者
 **/
public class CombinationChannelLifecycleObserver implements LifecycleObserver, VideoChannelStatusListener, AudioChannelStatusListener {
   private static final String TAG = CombinationChannelLifecycleObserver.class.getName();
   private final Application mApplication;
   private final Handler mHandler;
   private ReentrantLock mutex = new ReentrantLock();
   private String mIP;
   private int mPort;
   // 网关
   private String mGatewayAddress;
   private int mGatewayPort;
   //视频链接
   private H264VideoConnection mVideoConnection;
   //音频通链接
   private AudioConnection mAudioConnection;
   // 通道状态：0 已关闭，1 已连接，2 连接中，3 关闭中
   private volatile int mVideoCurrentState = H264VideoConnection.CHANNEL_CLOSE;
   /**
    * Uses the same state constants as the video channel, taken from the video connection class.
    */
   private int mAudioCurrentState = H264VideoConnection.CHANNEL_CLOSE;
   /**
    * Pending requests made while the channel is mid-transition; the open/close callbacks read and
    * clear them to start the deferred action.
    */
   private boolean isNeedOpenVideo = false;
   private boolean isNeedCloseVideo = false;
   private boolean isNeedOpenAudio = false;
   private boolean isNeedCloseAudio = false;
   // 是否强制关闭视频通道。
   private volatile boolean mIsForceCloseVideo = false;
   /**
    * When set, an audio error skips the listener and event notifications, and a channel that
    * finishes opening is closed at once.
    */
   private volatile boolean mIsForceCloseAudio = false;
   private ChannelStatusListener mChannelStatusListener;
   private long mHandlerRecordMessageTime;
   /**
    * Kept so abandonAudioFocus can release the same request object on API 26 and above; null until
    * focus is first requested.
    */
   private AudioFocusRequest mAudioFocusRequest;
   /**
    * Broadcast action and boolean extra read by speakerBroadCast; a missing extra counts as
    * speaker on.
    */
   public final static String SPEAKER_ACTION = "com.belvonor.cloudphone.SPEAKER_ACTION";
   public final static String SPEAKER_KEY = "speaker_key";
   /**
    * Last speaker choice received by broadcast; defaults to speaker on.
    */
   private boolean isUserSpeaker = true;
   private static final boolean DBG = false;

   /**
    * Stores the connection endpoints only; no connection exists until createVideoConnection or
    * createAudioConnection is called.
    */
   public CombinationChannelLifecycleObserver(Application application, String ip, int port, String netGateWayAddress, int netGateWayPort) {
      this.mApplication = application;
      this.mIP = ip;
      this.mPort = port;

      this.mGatewayAddress = netGateWayAddress;
      this.mGatewayPort = netGateWayPort;
      // Bound to the main looper, so the recording timeout runnable runs on the main thread.
      mHandler = new Handler(Looper.getMainLooper());
   }

   /**
    * IP and port only take effect for connections created later, while the gateway is pushed
    * straight to any existing connections.
    */
   public void setCombinationChannel(String ip, int port, String netGateWayAddress, int netGateWayPort) {
      this.mIP = ip;
      this.mPort = port;
      this.mGatewayAddress = netGateWayAddress;
      this.mGatewayPort = netGateWayPort;
      if(mVideoConnection!=null){
         mVideoConnection.setGatewayIpAndPort(this.mGatewayAddress, this.mGatewayPort);
      }
      if(mAudioConnection!=null){
         mAudioConnection.setGatewayIpAndPort(this.mGatewayAddress, mGatewayPort);
      }
   }


   public void setChannelStatusListener(ChannelStatusListener mChannelStatusListener) {
      this.mChannelStatusListener = mChannelStatusListener;
   }

   /**
    * Called once at creation: routes audio to the speakerphone and starts listening for speaker
    * toggle broadcasts, which activityDestroy unregisters.
    */
   @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
   public void activityCreate() {
      openSpeaker();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(SPEAKER_ACTION);
      // Not exported on any level, as SocketLifecycleObserver's receiver.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         mApplication.registerReceiver(speakerBroadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         // Below Android 13, only senders holding this package-derived permission can reach the
         // receiver.
         mApplication.registerReceiver(speakerBroadCast, intentFilter,
                 mApplication.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
   public void activityResume() {
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
   public void activityPause() {
   }

   /**
    * Clears the listener first so callbacks fired during shutdown reach no UI; the connections are
    * closed off the main thread because close may block.
    */
   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   public void activityDestroy() {
      LogUtils.iTag(TAG, "onDestroy: ");
      mChannelStatusListener = null;
      mApplication.unregisterReceiver(speakerBroadCast);
      // Drops any pending recording timeout so it cannot fire after destruction.
      mHandler.removeCallbacksAndMessages(null);
      new Thread(() -> {
         try {
            if (mVideoConnection != null) {
               mVideoConnection.close();
               mVideoConnection = null;
            }
            if (mAudioConnection != null) {
               mAudioConnection.close();
               mAudioConnection = null;
            }
         } catch (Exception e) {
            LogUtils.eTag(TAG, "AudioConnection exception: " + e.getMessage());
         }
      }).start();
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_START)
   public void activityStart() {
      // Playback resumes only when the audio channel has reached the connected state via
      // audioOpen.
      requestAudioFocus();
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CONNECTED) {
         mAudioConnection.startPlayAudio();
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
   public void activityStop() {
      // Releases focus and pauses playback while the screen is not visible; the connection itself
      // stays open.
      abandonAudioFocus();
      if (mAudioConnection != null && mAudioConnection.isConnected()) {
         mAudioConnection.stopPlayAudio();
      }
   }

   private void createVideoAndAudioConnect(Surface surface, int width, int height, VideoNegotiationMessage videoNegotiationMessage, AudioNegotiationMessage audioMessage) {
      LogUtils.iTag(TAG, "创建音视频链接对象。");
      createVideoConnection(surface, width, height, videoNegotiationMessage);
      createAudioConnection(audioMessage);
   }

   /**
    * Always replaces any existing video connection and makes this object its status listener; call
    * it before openVideoChannel, which does nothing while no connection exists.
    */
   public void createVideoConnection(Surface surface, int width, int height, VideoNegotiationMessage videoNegotiationMessage) {
      LogUtils.iTag(TAG, "创建显示通道频链接对象。");
      mVideoConnection = new H264VideoConnection(mIP, mPort, surface, width, height, videoNegotiationMessage);
      mVideoConnection.setGatewayIpAndPort(this.mGatewayAddress, this.mGatewayPort);
      mVideoConnection.setVideoChannelStatusListener(this);
   }

   public void createAudioConnection(AudioNegotiationMessage audioNegotiationMessage) {
      LogUtils.iTag(TAG, "创建音频通道频链接对象。");
      // A connected audio connection is reused, so a second call during an active session leaves
      // it unchanged.
      if (mAudioConnection == null || !mAudioConnection.isConnected()) {
         mAudioConnection = new AACAudioConnection(mIP, mPort, audioNegotiationMessage);
         mAudioConnection.setGatewayIpAndPort(this.mGatewayAddress, this.mGatewayPort);
         mAudioConnection.setAudioChannelStatusListener(this);
      }
   }


   private void openSpeaker() {
      LogUtils.iTag(TAG, "打开扬声器.");
      try {
         AudioManager audioManager = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
         // Sets in-call mode before switching the speakerphone on, and records the current
         // voice-call stream volume.
         audioManager.setMode(AudioManager.MODE_IN_CALL);
         currSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
         if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void closeSpeaker() {
      LogUtils.iTag(TAG, "关闭扬声器.");
      try {
         AudioManager audioManager = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
         if (audioManager != null) {
            // Records the music stream volume before switching the speakerphone off; the audio
            // mode is left as it is.
            currMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (audioManager.isSpeakerphoneOn()) {
               audioManager.setSpeakerphoneOn(false);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private int currMusicVolume = 0;
   private int currSystemVolume = 0;

   private void requestAudioFocus() {
      AudioManager audioManager = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // API 26+: requests full media focus with movie content attributes and accepts a delayed
         // grant.
         mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(mAudioFocusChange).build();
         audioManager.requestAudioFocus(mAudioFocusRequest);
      } else {
         // Before API 26, transient focus is requested on the music stream through the listener
         // form.
         audioManager.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      }
   }

   private void abandonAudioFocus() {
      AudioManager audioManager = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Nothing to release if focus was never requested through a request object.
         if (mAudioFocusRequest == null) {
            return;
         }
         audioManager.abandonAudioFocusRequest(mAudioFocusRequest);
      } else {
         audioManager.abandonAudioFocus(mAudioFocusChange);
      }
   }

   /**
    * Focus changes are received but ignored; playback is not paused or ducked when focus is lost.
    */
   private AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int i) {

      }
   };

   BroadcastReceiver speakerBroadCast = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equalsIgnoreCase(SPEAKER_ACTION)) {
            // The choice is passed to the audio connection as well as applied to system
            // speakerphone routing.
            isUserSpeaker = intent.getBooleanExtra(SPEAKER_KEY, true);
            LogUtils.iTag(TAG, "收到扬声器开关广播：" + isUserSpeaker);
            if (mAudioConnection != null) {
               mAudioConnection.setUseSpeaker(isUserSpeaker);
            }
            if (isUserSpeaker) {
               openSpeaker();
            } else {
               closeSpeaker();
            }
         }
      }
   };


   /**
    * Synchronized with the other open/close methods so state checks and updates do not interleave
    * between callers.
    */
   public synchronized void openVideoChannel() {
      LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 显示通道状态：mVideoCurrentState == " + mVideoCurrentState);
      LogUtils.iTag(TAG, hashCode() + "  openVideoChannel() mIsForceCloseVideo = " + mIsForceCloseVideo + ", isNeedCloseVideo = " + isNeedCloseVideo);
      // With no connection there is nothing to open, so any pending force-close is discarded.
      if (mVideoConnection == null) {
         if (mIsForceCloseVideo) {
            mIsForceCloseVideo = false;
         }
         return;
      }
      // A newer open request cancels a close that was deferred while connecting.
      if (isNeedCloseVideo) {
         isNeedCloseVideo = false;
      }
      // Already connecting or connected, so the request is a no-op.
      if (mVideoCurrentState == H264VideoConnection.CHANNEL_CONNECTING || mVideoCurrentState == H264VideoConnection.CHANNEL_CONNECTED) {
         isNeedOpenVideo = false;
         LogUtils.eTag(TAG, "openVideoChannel() return 链接中/已连接， isNeedOpenVideo = false");
         return;
      }
      // Deferred: videoClose sees the flag and calls this method again once the channel reaches
      // the closed state.
      if (mVideoCurrentState == H264VideoConnection.CHANNEL_CLOSETING) {
         LogUtils.eTag(TAG, "openVideoChannel() return 关闭中， isNeedOpenVideo = false");
         isNeedOpenVideo = true;
         return;
      }
      // Set before the thread starts so a concurrent call sees the connecting state and returns or
      // defers.
      mVideoCurrentState = H264VideoConnection.CHANNEL_CONNECTING;
      new Thread(() -> {
         try {
            mVideoConnection.open();
         } catch (Exception e) {
            LogUtils.eTag(TAG, "视频通道连接异常，exception: " + Log.getStackTraceString(e));
         }
      }).start();
   }

   /**
    * Mirrors openVideoChannel: a close during connecting is stored in isNeedCloseVideo and carried
    * out by videoOpen once the channel is connected.
    */
   public synchronized void closeVideoChannel() {
      // Logs the caller's stack trace so the origin of each close request can be seen.
      LogUtils.iTag(TAG, Log.getStackTraceString(new Throwable("关闭显示通道,调用 closeVideoChannel")));
      LogUtils.iTag(TAG, Thread.currentThread().getId() + " 调用closeVideoChannel()关闭显示通道，当前通道状态。mVideoCurrentState = " + mVideoCurrentState + ", mIsForceCloseVideo = " + mIsForceCloseVideo);
      if (mVideoConnection == null) {
         mIsForceCloseVideo = false;
         return;
      }
      if (isNeedOpenVideo) {
         isNeedOpenVideo = false;
      }
      // Already closed or closing, so the force-close mark has been satisfied and is cleared.
      if (mVideoCurrentState == H264VideoConnection.CHANNEL_CLOSETING || mVideoCurrentState == H264VideoConnection.CHANNEL_CLOSE) {
         mIsForceCloseVideo = false;
         LogUtils.iTag(TAG, "closeVideoChannel() return 关闭中/已关闭, mIsForceClose = " + mIsForceCloseVideo);
         return;
      }

      if (mVideoCurrentState == H264VideoConnection.CHANNEL_CONNECTING) {
         isNeedCloseVideo = true;
         LogUtils.iTag(TAG, "closeVideoChannel() return 连接中,isNeedCloseVideo = true, mIsForceClose = " + mIsForceCloseVideo);
         return;
      }
      // From here the close finishes in videoClose, which resets the state to closed.
      mVideoCurrentState = H264VideoConnection.CHANNEL_CLOSETING;
      new Thread(() -> {
         try {
            mVideoConnection.close();
         } catch (Exception e) {
            LogUtils.eTag(TAG, "VideoConnection exception: " + e.getMessage());
         }
      }).start();
   }

   public void pauseVideoChannel() {
   }

   public void resumeVideoChannel() {
   }

   /**
    * 标记需要强制断开音视频通道。
    */
   public void forceCloseChannel() {
      // Only marks both channels; the close itself happens when each channel finishes opening, and
      // errors are then not reported.
      LogUtils.iTag(TAG, "需要强制断开音视频通道。");
      mIsForceCloseVideo = true;
      mIsForceCloseAudio = true;
   }

   /**
    * Same state rules as openVideoChannel, applied to the audio connection and flags.
    */
   public synchronized void openAudioChannel() {
      LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 打开音频通道，当前音频通道状态：mAudioCurrentState == " + mAudioCurrentState);
      if (mAudioConnection == null) {
         if (mIsForceCloseAudio) {
            mIsForceCloseAudio = false;
         }
         return;
      }
      if (isNeedCloseAudio) {
         isNeedCloseAudio = false;
      }
      LogUtils.iTag(TAG, "mAudioConnection = " + mAudioConnection.hashCode() + "openAudioChannel: isNeedCloseAudio = " + isNeedCloseAudio);
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CONNECTING || mAudioCurrentState == H264VideoConnection.CHANNEL_CONNECTED) {
         isNeedOpenAudio = false;
         return;
      }
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CLOSETING) {
         isNeedOpenAudio = true;
         return;
      }
      mAudioCurrentState = H264VideoConnection.CHANNEL_CONNECTING;
      new Thread(() -> {
         try {
            mAudioConnection.open();
         } catch (Exception e) {
            LogUtils.eTag(TAG, "AudioConnection exception: " + e.getMessage());
         }
      }).start();
   }

   public synchronized void closeAudioChannel() {
      LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 关闭音频通道，当前音频通道状态：mAudioCurrentState == " + mAudioCurrentState);
      if (mAudioConnection == null) {
         mIsForceCloseAudio = false;
         return;
      }
      if (isNeedOpenAudio) {
         isNeedOpenAudio = false;
      }
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CLOSETING || mAudioCurrentState == H264VideoConnection.CHANNEL_CLOSE) {
         mIsForceCloseAudio = false;
         LogUtils.iTag(TAG, "音频通道正在关闭中，mIsForceCloseAudio = " + mIsForceCloseAudio);
         return;
      }
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CONNECTING) {
         isNeedCloseAudio = true;
         return;
      }
      mAudioCurrentState = H264VideoConnection.CHANNEL_CLOSETING;
      // Unlike the video path, the force mark is cleared here when closing starts rather than in
      // the close callback.
      if (mIsForceCloseAudio) {
         mIsForceCloseAudio = false;
      }
      new Thread(() -> {
         try {
            mAudioConnection.close();
         } catch (Exception e) {
            LogUtils.eTag(TAG, "AudioConnection exception: " + e.getMessage());
         }
      }).start();
   }


   /** 录音指令超时后停止录音。 */
   Runnable startRecordRunnable = new Runnable() {

      @Override
      public void run() {
         LogUtils.eTag(TAG, "录音指令超时，停止录音。");
         stopRecord();
      }
   };


   public void startRecord() {
      if (mHandler != null) {
         // Each start cancels the previous timeout and posts a new one, so repeated starts extend
         // recording: starts at 0 s and 5 s stop at 12 s.
         mHandler.removeCallbacks(startRecordRunnable);
      }
      if (mAudioConnection == null) {
         LogUtils.eTag(TAG, "startRecord: AudioConnection == null");
         return;
      }
      LogUtils.iTag(TAG, "接收到录音报文，开始录音。");
      mAudioConnection.startRecord();
      if (mHandler != null) {
         mHandler.postDelayed(startRecordRunnable, 7000L);
      }
   }

   /**
    * Called directly or by the 7000 ms timeout; removing the callback afterwards prevents a second
    * stop.
    */
   public void stopRecord() {
      LogUtils.iTag(TAG, "触发停止录音指令。");
      if (mAudioConnection == null) {
         LogUtils.eTag(TAG, "stopRecord: AudioConnection == null");
         return;
      }
      mAudioConnection.stopRecord();
      if (mHandler != null) {
         mHandler.removeCallbacks(startRecordRunnable);
      }
   }

   /**
    * 音频通道状态回调，打开。
    */
   @Override
   public void audioOpen() {
      LogUtils.iTag(TAG, "callback: 音频通道打开成功.");
      EventBus.getDefault().post(new EventMessageInfo<>(null, SocketMessageTypes.AUDIO_SOCKET_OPEN));
      // Set to connected before any deferred close, because closeAudioChannel returns early while
      // closing and only defers while connecting.
      mAudioCurrentState = H264VideoConnection.CHANNEL_CONNECTED;
      if (mIsForceCloseAudio || isNeedCloseAudio) {
         isNeedCloseAudio = false;
         closeAudioChannel();
         mIsForceCloseAudio = false;
      }
      // The open listener is still notified here, even when a close was just started above.
      isNeedOpenAudio = false;
      if (mChannelStatusListener != null) {
         mChannelStatusListener.onAudioOpen();
      }


   }

   /**
    * 音频通道状态回调，关闭
    */
   @Override
   public void audioClose() {
      LogUtils.iTag(TAG, "callback: 音频通道关闭.");
      EventBus.getDefault().post(new EventMessageInfo<>(null, SocketMessageTypes.AUDIO_SOCKET_CLOSE));
      // Sets the state to closed first so the reopen below passes the state checks in
      // openAudioChannel.
      mAudioCurrentState = H264VideoConnection.CHANNEL_CLOSE;
      //如果已关闭需要打开。
      if (isNeedOpenAudio) {
         isNeedOpenAudio = false;
         openAudioChannel();
      }
      // Cleared after any reopen, and onAudioClose is still notified even when a reopen was
      // started.
      mIsForceCloseAudio = false;
      isNeedCloseAudio = false;
      if (mChannelStatusListener != null) {
         mChannelStatusListener.onAudioClose();
      }
   }

   /**
    * 音频通道状态回调，错误。
    */
   @Override
   public void audioError(int errorCode) {
      LogUtils.iTag(TAG, "callback: audioError ");
      // Ignores errors that arrive once the channel is already closed, avoiding a second close and
      // a duplicate report.
      if (mAudioCurrentState == H264VideoConnection.CHANNEL_CLOSE) {
         LogUtils.eTag(TAG, "audioError: 音频通道已关闭。");
         return;
      }
      mAudioCurrentState = H264VideoConnection.CHANNEL_CLOSETING;
      mAudioConnection.close();
      // Errors caused by a force-close are not reported to the listener or the event bus.
      if (mIsForceCloseAudio) {
         return;
      }
      if (mChannelStatusListener != null) {
         mChannelStatusListener.audioError(errorCode);
      }
      EventBus.getDefault().post(new EventMessageInfo<>(null, SocketMessageTypes.AUDIO_SOCKET_ERROR));


   }

   /**
    * 显示通道状态回调，打开
    */
   @Override
   public void videoOpen() {
      LogUtils.iTag(TAG, "videoOpen() 显示通道建立成功, mIsForceClose = " + mIsForceCloseVideo + ", isNeedCloseVideo == " + isNeedCloseVideo);
      // Must be connected before closeVideoChannel runs, since that method defers while connecting
      // and returns while closing.
      mVideoCurrentState = H264VideoConnection.CHANNEL_CONNECTED;
      // Example: close requested while connecting sets isNeedCloseVideo; here the channel reaches
      // connected, the flag is cleared and the close starts, and onVideoOpen is not called.
      if (mIsForceCloseVideo || isNeedCloseVideo) {
         isNeedCloseVideo = false;
         closeVideoChannel();
         mIsForceCloseVideo = false;
         return;
      }
      isNeedOpenVideo = false;
      if (mChannelStatusListener != null) {
         mChannelStatusListener.onVideoOpen();
      }
   }

   /**
    * 显示通道状态回调，关闭
    */
   @Override
   public void videoClose() {
      LogUtils.iTag(TAG, "videoClose() 显示通道关闭, isNeedOpenVideo = " + isNeedOpenVideo + ", mIsForceClose = " + mIsForceCloseVideo);
      // 显示通道关闭后，如有需要再次打开
      mVideoCurrentState = H264VideoConnection.CHANNEL_CLOSE;
      EventBus.getDefault().post(new EventMessageInfo<>(null, SocketMessageTypes.VIDEO_SOCKET_CLOSE));
      // A reopen is started instead of notifying; the listener's onVideoClose is skipped in this
      // case.
      if (isNeedOpenVideo) {
         isNeedOpenVideo = false;
         openVideoChannel();
         return;
      }
      // A finished close satisfies any force or deferred close requests.
      mIsForceCloseVideo = false;
      isNeedCloseVideo = false;
      if (mChannelStatusListener != null) {
         mChannelStatusListener.onVideoClose();
      }
   }

   /**
    * 显示通道状态回调，错误
    */
   @Override
   public void videoError(int errorCode) {
      LogUtils.iTag(TAG, "callback() videoError." + errorCode);
      // No already-closed check here, unlike audioError; the state is set to closing and close is
      // called every time.
      mVideoCurrentState = H264VideoConnection.CHANNEL_CLOSETING;
      mVideoConnection.close();
      if (mIsForceCloseVideo) {
         return;
      }
      if (mChannelStatusListener != null) {
         mChannelStatusListener.videoError(errorCode);
      }
      // Unlike the audio error event, this one carries the error code.
      EventBus.getDefault().post(new EventMessageInfo<>(errorCode, SocketMessageTypes.VIDEO_SOCKET_ERROR));
   }

   /**
    *显示通道接收报文处理。
    */
   @Override
   public void onMessage(Message message) {
      if (mChannelStatusListener != null) {
         // Each video channel message is parsed as a video handshake and forwarded; without a
         // listener it is dropped.
         mChannelStatusListener.onVideoHandshake(VideoHandshakeMsg.fromMsg(message));
      }

   }


   /**
    *通知上层显示云端界面
    */
   @Override
   public void showCloudUi() {
      // Forwarded only while a listener is set; after activityDestroy clears it, the request is
      // dropped.
      if (mChannelStatusListener != null) {
         mChannelStatusListener.onShowCloudUi();
      }
   }
}
