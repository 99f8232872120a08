/*
 * Drives one cloud phone session. onCreate either connects at once to the phone passed in the
 * intent or asks PhoneViewModel for the phone list; connectPhone then builds a control socket and
 * a combined audio/video channel, both registered as lifecycle observers. After a successful
 * control handshake, isControlReady gates token refresh, channel reopening, pending app launches
 * and foreground/background reports. Socket close, errors and connect failures go through
 * showConnectionLost, which polls the phone status via onTempState until it reconnects or logs
 * out. Requests from the phone open local screens (camera, scanner, file picker, place search),
 * and their results are sent back over the socket from onActivityResult.
 */
package com.belvonor.cloudphone.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belvonor.cg.android.core.BaseRenderActivity;
import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.belvonor.cg.android.core.channel.combination.AudioNegotiationMessage;
import com.belvonor.cg.android.core.channel.combination.ChannelStatusListener;
import com.belvonor.cg.android.core.channel.combination.CombinationChannelLifecycleObserver;
import com.belvonor.cg.android.core.channel.combination.VideoNegotiationMessage;
import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cg.android.core.message.pojo.DefaultSensorType;
import com.belvonor.cg.android.core.message.pojo.HandshakeStatus;
import com.belvonor.cg.android.core.message.pojo.MonitorSensor;
import com.belvonor.cg.android.core.message.pojo.OpenCameraPreview;
import com.belvonor.cg.android.core.message.pojo.OpenKeyBoard;
import com.belvonor.cg.android.core.message.pojo.OpenMapMsg;
import com.belvonor.cg.android.core.message.pojo.OpenOrCloseRecordMsg;
import com.belvonor.cg.android.core.message.pojo.PhoneSmsMsg;
import com.belvonor.cg.android.core.message.pojo.ScreenChange;
import com.belvonor.cg.android.core.message.pojo.SdkUseCameraMsg;
import com.belvonor.cg.android.core.message.pojo.SdkUserCameraResultObj;
import com.belvonor.cg.android.core.message.pojo.ShowUnreadMessageObj;
import com.belvonor.cg.android.core.message.pojo.StartAppStatus;
import com.belvonor.cg.android.core.message.pojo.StateBarUnreadMsgNumObj;
import com.belvonor.cg.android.core.message.pojo.StopMonitor;
import com.belvonor.cg.android.core.message.pojo.TakeVideo;
import com.belvonor.cg.android.core.message.pojo.UploadPhoneContactsMessage;
import com.belvonor.cg.android.core.message.pojo.VibratorMsgObj;
import com.belvonor.cg.android.core.message.pojo.VideoHandshakeMsg;
import com.belvonor.cg.android.core.socket.SocketLifecycleListener;
import com.belvonor.cg.android.core.socket.SocketLifecycleObserver;
import com.belvonor.cg.android.core.socket.VibratorListener;
import com.belvonor.cloudphone.FloatButton;
import com.belvonor.cloudphone.IOnScreenSizeChanged;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.SellRelativeLayout;
import com.belvonor.cloudphone.barcode.ScanCodeActivity;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.content.CloudPhoneContents.EventMessageType;
import com.belvonor.cloudphone.content.CloudPhoneContents.HttpResultCode;
import com.belvonor.cloudphone.content.CloudPhoneContents.RtmpVideoPara;
import com.belvonor.cloudphone.content.CloudPhoneContents.TakePhotoCode;
import com.belvonor.cloudphone.content.TipsErrorTypes;
import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.phone.UserPermission;
import com.belvonor.cloudphone.location.PLocationData;
import com.belvonor.cloudphone.location.PoiSearchActivity;
import com.belvonor.cloudphone.ui.PhoneListActivity;
import com.belvonor.cloudphone.ui.TakeVideoActivity;
import com.belvonor.cloudphone.ui.camera.CustomCameraActivity;
import com.belvonor.cloudphone.ui.file.FileListActivity;
import com.belvonor.cloudphone.ui.file.PictureVideoActivity;
import com.belvonor.cloudphone.ui.preview.PreviewFragment;
import com.belvonor.cloudphone.ui.setting.MineActivity;
import com.belvonor.cloudphone.ui.upload.ApkMangerActivity;
import com.belvonor.cloudphone.ui.widget.CameraCustomMenu;
import com.belvonor.cloudphone.ui.widget.FloatWindowManager;
import com.belvonor.cloudphone.ui.widget.KeyBoardEdittext;
import com.belvonor.cloudphone.ui.widget.LocalFloatButtonMenuPager;
import com.belvonor.cloudphone.ui.widget.NetWorkConnectView;
import com.belvonor.cloudphone.utils.BadgeUtils;
import com.belvonor.cloudphone.utils.LocationUtils;
import com.belvonor.cloudphone.utils.MyActivityManager;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.PermissionUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.example.floatingball.FloatButtonConstants;
import com.example.floatingball.FloatMenuItemData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 云手机界面：连接云手机的控制通道和音视频通道，显示云手机画面，把触摸、按键和键盘输入发给云手机，
 * 并处理云手机发来的指令。由 StartActivity、登录、推送和通知打开；带 key_phone_params 时连接指定的
 * 云手机，否则连接账号下的第一台。
 */
public class PhoneActivity extends BaseRenderActivity implements SocketLifecycleListener, ChannelStatusListener,
        VibratorListener, IOnScreenSizeChanged, CameraCustomMenu.CustomMenuClick,
        KeyBoardEdittext.EditKeyEventListener, NetWorkConnectView.TouchListener, Observer,
        PhoneViewModel.RequestPhoneCallBack, FloatButton.OnButtonClicked, SurfaceHolder.Callback, PreviewFragment.OnPreviewListener {

    private static final String TAG = PhoneActivity.class.getName();
    /** 云手机启动中或网络失败时，再次查询云手机状态的间隔 */
    private static final long CHECK_INTERVAL = 2000;

    /**
     * Main-thread handler for delayed status polls and channel reopening; onDestroy clears all its
     * callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PhoneViewModel mViewModel;
    /**
     * Control channel. Touch, keys, keyboard text, sensor data and replies to the phone go through
     * it. It is null until the first connectPhone, so early callers check it.
     */
    private SocketLifecycleObserver mSocket;
    /**
     * Audio and video channel for the same phone; created and replaced together with mSocket.
     */
    private CombinationChannelLifecycleObserver mChannel;
    /** 当前通道连接的云手机和地址 */
    private String mAddress;
    /**
     * Floating button inside this screen; created in onStart and dismissed in onStop, so it exists
     * only while the screen is visible.
     */
    private FloatButton mFloatButton;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private FrameLayout mRtmpContainer;
    private KeyBoardEdittext mKeyBoardEdit;
    private CameraCustomMenu mCameraMenu;
    private View mWaitView;
    private NetWorkConnectView mNetWorkConnectView;

    /**
     * Answers the phone's sensor queries and runs the sensor monitoring it asks for.
     */
    private SensorManager mSensorManager;
    /**
     * Plays the vibration patterns the phone sends; its capabilities are reported to the phone
     * after the handshake.
     */
    private Vibrator mVibrator;
    /** 控制通道已握手 */
    private volatile boolean isControlReady;
    /** 音视频通道已打开或正在打开 */
    private volatile boolean isVideoOn;
    /**
     * Cleared by onAudioClose and audioError, so reopenChannels knows audio must be negotiated
     * again.
     */
    private volatile boolean isAudioOn;
    /**
     * Never reset, so PhoneApp's token refresh is started at most once per activity instance.
     */
    private boolean isTokenRefreshing;
    /** 本次断线后已重启过云手机 */
    private boolean isRestarted;
    /** 握手前收到的启动应用请求（推送点击） */
    private App mPendingApp;
    /** 上传入口按它判断能否上传 */
    private UserPermission mUserPermission;
    /** 云手机扫码请求的 tag */
    private int mScanTag;
    /** 云手机的 SDK 拍照或录像请求，结果发 51；没有时拍照结果发 24 */
    private SdkUseCameraMsg mSdkCamera;

    /**
     * Result of a phone status check, read by onTempState; phoneStatus is consulted only when
     * restartCheckPhoneResult is 200.
     */
    public static class TempState {
        public int phoneStatus;
        public int restartCheckPhoneResult;

        public TempState() {
        }
    }

    /**
     * Observers, PhoneApp and EventBus are all registered before the connect path starts, so the
     * callbacks that path triggers already have receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        mSurfaceView = findViewById(R.id.phone_surface);
        mRtmpContainer = findViewById(R.id.rtmp_container);
        mKeyBoardEdit = findViewById(R.id.keyboard_edit);
        mCameraMenu = findViewById(R.id.camera_menu);
        mWaitView = findViewById(R.id.wait_view);
        mNetWorkConnectView = findViewById(R.id.net_work_connect_view);
        // The reconnect view runs its countdown on the main handler; it starts hidden and appears
        // only on a lost connection or a network failure.
        mNetWorkConnectView.setHandler(mHandler);
        mNetWorkConnectView.setVisibility(View.GONE);
        mNetWorkConnectView.setListener(this);
        ((SellRelativeLayout) findViewById(R.id.phone_root)).setOnScreenChange(this);
        mCameraMenu.setCustomMenuClick(this);
        mKeyBoardEdit.setKeyListener(this);
        mKeyBoardEdit.addTextChangedListener(mTextWatcher);
        // The surface's lifetime drives the video channel: creation opens video and destruction
        // closes it.
        mSurfaceView.getHolder().addCallback(this);
        // Every touch on the video surface is forwarded raw to the phone and consumed, so no local
        // click handling happens on it.
        mSurfaceView.setOnTouchListener((v, event) -> {
            if (mSocket != null) {
                mSocket.sendMotionEvent(event);
            }
            return true;
        });
        mFloatButton = new FloatButton(this, findViewById(R.id.float_button_container), this);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mViewModel = new ViewModelProvider(this, new PhoneViewModelFactory(getApplication())).get(PhoneViewModel.class);
        mViewModel.setRequestPhoneCallBack(this);
        mViewModel.getTempState().observe(this, this::onTempState);
        // Outcome of a phone restart. On success, status polling resumes; on failure, the session
        // logs out.
        mViewModel.getIsRestartCloudPhone().observe(this, isRestart -> {
            if (isRestart) {
                mViewModel.sendReconnectPhone();
            } else {
                logout(TipsErrorTypes.SERVER_RESTART_ERROR);
            }
        });
        // Errors 1001 and 1002 close the live camera stream, report result 1 to the phone and pick
        // the toast by code; any other state only updates the flash icon.
        mViewModel.getRtmpCameraState().observe(this, state -> {
            if (state.getErrorCode() == 1001 || state.getErrorCode() == 1002) {
                mCameraMenu.setVisibility(View.GONE);
                mViewModel.closeRtmp();
                mSocket.sendUseCameraResult(1);
                ToastUtils.showToast(state.getErrorCode() == 1001 ? R.string.take_video_open_camera_error : R.string.take_video_connection_faile);
            } else {
                mCameraMenu.setFlashLightImageView(state.isOpenLight());
            }
        });
        // Stays null until the request made in connectPhone returns; showUploadMenu treats null as
        // no permission.
        mViewModel.getUserPermissionData().observe(this, permission -> mUserPermission = permission);

        PhoneApp app = (PhoneApp) getApplication();
        // Receives PhoneApp's background-timeout notifications in update; removed in onDestroy.
        app.addObserver(this);
        // The subscriber is sticky, so a push token or push message posted before registration is
        // still delivered.
        EventBus.getDefault().register(this);

        // With params, the phone is known and connected at once. Otherwise the view model first
        // loads the list and answers through the RequestPhoneCallBack methods.
        PhoneParams params = getIntent().getParcelableExtra("key_phone_params");
        if (params != null) {
            mViewModel.setPhoneParams(params);
            connectPhone();
        } else {
            mViewModel.refreshPhoneList();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 推送和通知再次打开本界面时保持当前连接；从云手机列表选了另一台时改连那一台
        PhoneParams params = intent.getParcelableExtra("key_phone_params");
        // Compared by id only, so params for the same phone with a different address do not
        // reconnect here.
        PhoneParams current = mViewModel.getPhoneParams();
        if (params != null && (current == null || !TextUtils.equals(params.id, current.id))) {
            // setIntent keeps getIntent in line with the phone now shown.
            setIntent(intent);
            mViewModel.setPhoneParams(params);
            connectPhone();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFloatButton.create();
        ((PhoneApp) getApplication()).setPhoneBackground(false);
        // Foreground state is reported only once a handshake has set isControlReady.
        if (isControlReady) {
            mSocket.sendForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, so it is removed from the stack that onPause pushed it onto.
        MyActivityManager.getInstance().popActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 和 BaseActivity 一样，暂停时入栈，登录失效时由 PhoneApp 一并关闭
        MyActivityManager.getInstance().pushActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFloatButton.dismissFloatButton();
        ((PhoneApp) getApplication()).setPhoneBackground(true);
        if (isControlReady) {
            mSocket.sendBackground();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending status polls and reopen attempts so they do not run on a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        ((PhoneApp) getApplication()).removeObserver(this);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        // Closes any live camera stream, whether or not the activity is finishing.
        mViewModel.closeRtmp();
        // Only a real finish reports DISCONNECT; a destroy for a configuration change sends
        // nothing to the server.
        if (isFinishing()) {
            mViewModel.sendConnectAction(Action.DISCONNECT, false);
        }
        super.onDestroy();
    }

    /**
     * 云手机已可连接：建立控制通道和音视频通道，并向服务器报告连接（之后每 30 秒一次心跳）。
     */
    private void connectPhone() {
        // Reached from onCreate, onNewIntent, onConnected and a status check that returns 0; the
        // phone params must already be set in the view model.
        PhoneParams params = mViewModel.getPhoneParams();
        PreferenceUtil.put(this, "current_phone_id", params.id);
        String address = params.id + "@" + params.ip + ":" + params.cport + ":" + params.dport + "/" + params.gatewayAddress + ":" + params.gatewayPort;
        // Returning early skips the wait view, the new negotiations and the CONNECT report below,
        // so a repeated call does not rebuild channels that already exist.
        if (mSocket != null && address.equals(mAddress)) {
            // 地址没变：重连控制通道，握手后再打开音视频通道
            mSocket.releaseConnectTime();
            return;
        }
        // Observers are removed from the lifecycle before activityDestroy, so lifecycle events no
        // longer reach the old channels.
        if (mSocket != null) {
            // 换了云手机或地址：关掉旧通道，按新地址重建
            getLifecycle().removeObserver(mSocket);
            getLifecycle().removeObserver(mChannel);
            mSocket.activityDestroy();
            mChannel.activityDestroy();
            // Reset so nothing uses the new channels before their own handshake.
            isControlReady = false;
            isVideoOn = false;
        }
        mAddress = address;
        // Stays visible until the first video frame arrives (onFirstFrame).
        mWaitView.setVisibility(View.VISIBLE);
        mSocket = new SocketLifecycleObserver(getApplication(), params.ip, params.cport, params.gatewayAddress, params.gatewayPort);
        mSocket.setSocketLifecycleListener(this);
        mSocket.setVibratorListener(this);
        mChannel = new CombinationChannelLifecycleObserver(getApplication(), params.ip, params.dport, params.gatewayAddress, params.gatewayPort);
        mChannel.setChannelStatusListener(this);
        getLifecycle().addObserver(mSocket);
        getLifecycle().addObserver(mChannel);
        // Audio opens now. Video opens now only if the surface already exists; otherwise
        // surfaceCreated opens it.
        openAudio();
        openVideo();
        mViewModel.sendConnectAction(Action.CONNECT, false);
        // Fetches the upload permissions that showUploadMenu uses.
        mViewModel.requestUserPermission();
    }

    private String token() {
        Token token = PreferenceUtil.getPrefToken(this);
        // Empty string when no token is stored, so negotiation still gets a non-null value.
        return token == null ? "" : token.getRaw();
    }

    private void openVideo() {
        // Needs both a channel and a live surface. It is called from connectPhone, surfaceCreated
        // and reopenChannels, and whichever call finds both present actually opens video.
        if (mChannel == null || mSurfaceHolder == null) {
            return;
        }
        // The stream is negotiated at the current surface size; a new size takes effect only by
        // reopening.
        int width = mSurfaceView.getWidth();
        int height = mSurfaceView.getHeight();
        // 清晰度取显示设置最新保存的值：设置页盖在本界面上时改的，回来重新打开视频就生效
        PhoneApp.setDefinition((String) PreferenceUtil.get(this, "definition", "HD"));
        VideoNegotiationMessage negotiation = new VideoNegotiationMessage(mViewModel.getPhoneParams().id, token(),
                width, height, PhoneApp.getPhoneDefinition(), getResources().getDisplayMetrics().densityDpi);
        mChannel.createVideoConnection(mSurfaceHolder.getSurface(), width, height, negotiation);
        // Set before the channel reports back; onVideoClose and videoError clear it.
        isVideoOn = true;
        mChannel.openVideoChannel();
    }

    private void openAudio() {
        mChannel.createAudioConnection(new AudioNegotiationMessage(mViewModel.getPhoneParams().id, token()));
        // Set before opening, like isVideoOn; onAudioClose and audioError clear it.
        isAudioOn = true;
        mChannel.openAudioChannel();
    }

    /**
     * 控制通道正常时重开已关闭的音视频通道；重新协商，用的是刷新后的 token。
     */
    private void reopenChannels() {
        // Without a handshaken control channel, nothing reopens; onHandshakeResponse calls this
        // again after the next handshake.
        if (isControlReady && mChannel != null) {
            if (!isVideoOn) {
                openVideo();
            }
            if (!isAudioOn) {
                openAudio();
            }
        }
    }

    /**
     * 连接断开：显示断线倒计时，并查询云手机状态，状态正常后重连。
     */
    private void showConnectionLost() {
        // Blocks all isControlReady work until the next successful handshake.
        isControlReady = false;
        mNetWorkConnectView.setVisibility(View.VISIBLE);
        // Starts the countdown; onTempState keeps polling after a network failure only while the
        // countdown is still running.
        mNetWorkConnectView.setConnectTimeout();
        // Queries the phone status; the answer arrives in onTempState.
        mViewModel.sendReconnectPhone();
    }

    /**
     * 退出登录，并在登录界面提示 failCode 对应的原因。
     */
    private void logout(int failCode) {
        EventBus.getDefault().post(new EventMessageInfo<>(failCode, EventMessageType.TOKEN_UN_VALID));
        // finish makes isFinishing true, so onDestroy reports DISCONNECT to the server.
        finish();
    }

    private void onTempState(TempState state) {
        // No result yet; nothing to do.
        if (state == null) {
            return;
        }
        // The check succeeded. phoneStatus 0 connects, 1 polls again after CHECK_INTERVAL (2 s),
        // and any other value logs out.
        if (state.restartCheckPhoneResult == 200) {
            if (state.phoneStatus == 0) {
                connectPhone();
            } else if (state.phoneStatus == 1) {
                mHandler.postDelayed(mViewModel::sendReconnectPhone, CHECK_INTERVAL);
            } else {
                logout(TipsErrorTypes.RESTART_PHONE_STATUS_ERROR);
            }
        } else if (state.restartCheckPhoneResult == HttpResultCode.HTTP_CONNECT_FAIL) {
            // 网络不通：倒计时内继续查询
            if (mNetWorkConnectView.isRunning) {
                // Once the countdown has stopped, polling stops too; tapping the view
                // (onTouchDialog) starts it again.
                mHandler.postDelayed(mViewModel::sendReconnectPhone, CHECK_INTERVAL);
            }
        } else {
            // Any other result logs out, with the no-permission reason for 403 and the status
            // error otherwise.
            logout(state.restartCheckPhoneResult == 403 ? TipsErrorTypes.RESTART_PHONE_NOT_PERMISSION : TipsErrorTypes.RESTART_PHONE_STATUS_ERROR);
        }
    }

    // ---------- PhoneViewModel.RequestPhoneCallBack ----------

    @Override
    public void onConnected() {
        // The view model has a connectable phone; connect to it, or retry the control connection
        // if it is the same phone.
        connectPhone();
    }

    @Override
    public void onWaitConnect() {
        // The phone is not ready yet; start status polling, which ends in onTempState.
        mViewModel.sendReconnectPhone();
    }

    @Override
    public void onFail(int failCode) {
        // Only SERVER_ERROR leaves the session open for a user retry; every other code logs out.
        if (failCode == TipsErrorTypes.SERVER_ERROR) {
            // 网络失败：显示断线界面，点击后重试
            mNetWorkConnectView.setVisibility(View.VISIBLE);
            // The countdown is not started here, so the first tap on the view begins a retry.
            mNetWorkConnectView.setNetWorkText(getString(R.string.net_work_connect_time_out));
        } else {
            logout(failCode);
        }
    }

    // ---------- SurfaceHolder.Callback ----------

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept before openVideo, which needs it.
        mSurfaceHolder = holder;
        openVideo();
    }

    /**
     * Size changes do not renegotiate; the stream keeps the size it had when video was opened.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps later openVideo calls, such as those from reopenChannels, off
        // a dead surface until surfaceCreated.
        mSurfaceHolder = null;
        if (mChannel != null) {
            mChannel.closeVideoChannel();
        }
    }

    // ---------- 按键和键盘 ----------

    @Override
    public void onBackPressed() {
        // 预览照片时返回键关闭预览，否则发给云手机
        if (getSupportFragmentManager().findFragmentById(R.id.preview_container) != null) {
            // Same path as the preview's own back: close the preview and answer the phone with no
            // photo.
            onBack(PreviewFragment.TYPE_TAKE_PICTURE);
            return;
        }
        // Otherwise the local Back never closes this screen; it is sent to the phone as a key
        // press.
        sendKey(KeyEvent.KEYCODE_BACK);
    }

    private void sendKey(int keyCode) {
        if (mSocket != null) {
            // Sends a full press: a down then an up with the same timestamps, like a tap of a
            // hardware key.
            long now = SystemClock.uptimeMillis();
            mSocket.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            mSocket.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        }
    }

    /** 输入法上屏的文字发给云手机后清空，正在拼写的文字不发 */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // While an input method still has a composing span, nothing is sent. Once the text is
            // committed, it is sent once and the field is emptied, so the field never accumulates
            // text.
            if (s.length() > 0 && BaseInputConnection.getComposingSpanStart(s) == -1 && mSocket != null) {
                mSocket.sendKeyBoardData(s.toString());
                // Clearing edits s again and re-enters afterTextChanged with empty text, which the
                // length check ignores.
                s.clear();
            }
        }
    };

    @Override
    public void onDelKey() {
        // A Delete key press removes one character on the phone.
        mSocket.sendKeyBoardDelImage(1);
    }

    @Override
    public void onControlKey(int keyCode) {
        mSocket.sendKeyBoardControlData(keyCode);
    }

    @Override
    public void onDelImage(int beforeLength) {
        // Input method deletions pass the number of characters before the cursor to remove.
        mSocket.sendKeyBoardDelImage(beforeLength);
    }

    /**
     * SellRelativeLayout 传来的是 (w, h, oldw, oldh)：变矮是本机键盘弹出，变高是键盘收起；第一次布局不算。
     */
    @Override
    public void OnScreenChange(int w, int h, int oldw, int oldh) {
        // oldh 0 is the first layout, not a keyboard change.
        if (mSocket == null || oldh == 0) {
            return;
        }
        // Example: a height change from 1920 to 1100 sends a keyboard height of 820. Any change
        // that does not shrink the height, including a width-only change, reports the keyboard
        // closed.
        if (h < oldh) {
            mSocket.sendKeyBoardHeight(oldh - h);
        } else {
            mSocket.sendClientCloseKeyBoard();
        }
    }

    @Override
    public void onShowKeyBoard(OpenKeyBoard openKeyBoard) {
        // The input method and views must be used on the UI thread, so the work is posted there.
        runOnUiThread(() -> {
            // Focus comes first, so the input method attaches to this field and its text flows
            // through mTextWatcher.
            mKeyBoardEdit.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mKeyBoardEdit, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    @Override
    public void onHideKeyBoard() {
        runOnUiThread(() -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mKeyBoardEdit.getWindowToken(), 0);
            mKeyBoardEdit.clearFocus();
        });
    }

    // ---------- 悬浮球菜单 ----------

    @Override
    public void floatMenuClick(int position) {
        // The menu is collapsed before any action, including the ones that leave the screen.
        mFloatButton.collapse();
        switch (position) {
            case FloatButtonConstants.ID_MAIN:
                sendKey(KeyEvent.KEYCODE_HOME);
                break;
            case FloatButtonConstants.ID_BACK:
                sendKey(KeyEvent.KEYCODE_BACK);
                break;
            case FloatButtonConstants.ID_REAL:
                // 回到本机，后台时显示进入云手机的悬浮球
                moveTaskToBack(true);
                break;
            case FloatButtonConstants.ID_SETTING:
                startActivity(new Intent(this, MineActivity.class));
                break;
            case FloatButtonConstants.ID_EXIT:
                // The second argument is true only for this user exit; every other DISCONNECT in
                // this screen passes false.
                mViewModel.sendConnectAction(Action.DISCONNECT, true);
                break;
            case FloatButtonConstants.ID_REPLACE:
                // 切换云机：我的云手机列表，选中的那台经 onNewIntent 改连
                startActivity(new Intent(this, PhoneListActivity.class));
                break;
            case FloatButtonConstants.ID_UPLOAD:
                showUploadMenu();
                break;
            case FloatButtonConstants.ID_TAKE_PICTURE:
                takePicture();
                break;
            case FloatButtonConstants.ID_TAKE_VIDEO:
                takeVideo(true);
                break;
            case FloatButtonConstants.ID_UPLOAD_PICTURE:
            case FloatButtonConstants.ID_UPLOAD_VIDEO:
                // One picker serves both: the extra is true for pictures and false for videos, and
                // both return with JUMP_SELECT_FILE_REQUEST_CODE.
                startActivityForResult(new Intent(this, PictureVideoActivity.class).putExtra(PictureVideoActivity.UPLOAD_FILE_TYPE,
                        position == FloatButtonConstants.ID_UPLOAD_PICTURE), CloudPhoneContents.JUMP_SELECT_FILE_REQUEST_CODE);
                break;
            case FloatButtonConstants.ID_UPLOAD_DOCUMENT:
                startActivityForResult(new Intent(this, FileListActivity.class), CloudPhoneContents.JUMP_UPLOAD_FILE_ACT_REQUEST_CODE);
                break;
            case FloatButtonConstants.ID_UPLOAD_MOBILE_APK:
                // 上传结果由 SocketLifecycleObserver 收到 UPLOAD_APK_RESULT 广播后发给云手机
                startActivity(new Intent(this, ApkMangerActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 上传的子菜单：按用户的上传权限列出图片、视频（媒体）、文档（文件）和手机应用，点击后同样交给 floatMenuClick。
     */
    private void showUploadMenu() {
        List<FloatMenuItemData> items = new ArrayList<>();
        // Each permission adds its own items. A null permission adds none, so the toast below
        // appears until connectPhone's request has returned.
        if (mUserPermission != null && mUserPermission.isMediaUpload()) {
            items.add(new FloatMenuItemData(FloatButtonConstants.ID_UPLOAD_PICTURE, R.mipmap.upload_file_photo_icon, getString(R.string.upload_file_photo)));
            items.add(new FloatMenuItemData(FloatButtonConstants.ID_UPLOAD_VIDEO, R.mipmap.upload_file_video_icon, getString(R.string.upload_file_video)));
        }
        if (mUserPermission != null && mUserPermission.isFileUpload()) {
            items.add(new FloatMenuItemData(FloatButtonConstants.ID_UPLOAD_DOCUMENT, R.mipmap.file_list_word_icon, "文档"));
        }
        if (mUserPermission != null && mUserPermission.isUploadApp()) {
            items.add(new FloatMenuItemData(FloatButtonConstants.ID_UPLOAD_MOBILE_APK, R.mipmap.float_phone_icon, "手机应用"));
        }
        if (items.isEmpty()) {
            ToastUtils.showToast("您没有上传文件的权限");
            return;
        }
        // Both listeners dismiss the dialog and route the chosen id back into floatMenuClick,
        // whose upload cases open the pickers.
        LocalFloatButtonMenuPager menu = new LocalFloatButtonMenuPager(this, items);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(menu.getRootView()).show();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_float_menu_bg);
        menu.setOnChildMenuItemClickListener(id -> {
            dialog.dismiss();
            floatMenuClick(id);
        });
        menu.setOnMenuItemClickListener(id -> {
            dialog.dismiss();
            floatMenuClick(id);
        });
    }

    /** 拍照：有相机权限时打开拍照界面，照片在 onActivityResult 里预览上传 */
    private void takePicture() {
        // Result 0 continues to the camera; any other result answers the pending request at once
        // with no photo.
        PermissionUtils.request(this, Manifest.permission.CAMERA, code -> {
            if (code == 0) {
                startActivityForResult(new Intent(this, CustomCameraActivity.class).putExtra(TakePhotoCode.JUMP_CUSTOM_CAMERA_ACTIVITY,
                        TakePhotoCode.JUMP_CUSTOM_CAMERA_TAKE_PHOTO), TakePhotoCode.JUMP_TAKE_PHOTO_REQUEST_CODE);
            } else {
                sendPhoto("");
            }
        });
    }

    /** 录像：有相机和录音权限时打开录像界面，推流的 id 在 onActivityResult 里发给云手机 */
    private void takeVideo(boolean fromFloatButton) {
        // Both permissions are needed; otherwise the request is answered at once with no video.
        PermissionUtils.request(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, code -> {
            if (code == 0) {
                startActivityForResult(new Intent(this, TakeVideoActivity.class).putExtra(CloudPhoneContents.IS_FROM_FLOAT_BUTTON,
                        fromFloatButton), CloudPhoneContents.JUMP_TAKE_VIDEO_REQUEST_CODE);
            } else {
                sendVideo(null, fromFloatButton);
            }
        });
    }

    /** 照片的下载地址（空为没有照片）：SDK 请求的发 51，其余发 24 */
    private void sendPhoto(String link) {
        // An SDK request gets 201 without a link and 200 with the link and its edit flag.
        // mSdkCamera is then cleared, so a later photo without a new SDK request is answered with
        // 24.
        if (mSdkCamera != null) {
            mSocket.sendSdkPhotoOrVideo(TextUtils.isEmpty(link) ? new SdkUserCameraResultObj(201) : new SdkUserCameraResultObj(200, link, mSdkCamera.edit));
            mSdkCamera = null;
        } else {
            mSocket.sendTakePictureResponse(link);
        }
    }

    /** 录像推流的 id（空为没有录像）：SDK 请求的发 51，云手机要求的发 29，悬浮球录的发 62 */
    private void sendVideo(String uuid, boolean fromFloatButton) {
        if (mSdkCamera != null) {
            // 201 for no video; 200 carries the stream id with the fixed RtmpVideoPara size.
            mSocket.sendSdkPhotoOrVideo(TextUtils.isEmpty(uuid) ? new SdkUserCameraResultObj(201)
                    : new SdkUserCameraResultObj(200, uuid, 0, "", RtmpVideoPara.VIDEO_WIDTH, RtmpVideoPara.VIDEO_HEIGHT));
            mSdkCamera = null;
        } else if (!fromFloatButton) {
            // A phone-requested video is answered even with a null id; floating-button video is
            // sent only when an id exists.
            mSocket.sendTakeVideoResult(uuid);
        } else if (!TextUtils.isEmpty(uuid)) {
            mSocket.sendUserPushVideo(uuid);
        }
    }

    // ---------- CameraCustomMenu ----------

    @Override
    public void onMenuClick(View view) {
        int id = view.getId();
        if (id == R.id.replace_camera || id == R.id.flash_light) {
            // Switching the camera and toggling the flash act on the live stream held by the view
            // model.
            mViewModel.onCameraButtonClick(view);
        } else if (id == R.id.take_pic) {
            takePicture();
        } else if (id == R.id.scan_camera) {
            // 扫码模式：看到码后把那一帧 JPEG 经图片通道发给云手机
            startActivityForResult(new Intent(this, CustomCameraActivity.class), TakePhotoCode.JUMP_SCAN_CODE_REQUEST_CODE);
        }
    }

    // ---------- NetWorkConnectView.TouchListener ----------

    @Override
    public void onTouchDialog() {
        // Taps while the countdown is running are ignored.
        if (!mNetWorkConnectView.isRunning) {
            // 倒计时已结束：重新计时并重试
            mNetWorkConnectView.setConnectTimeout();
            // Allows a fresh restart attempt in onReConnect.
            isRestarted = false;
            // No phone chosen yet: retry loading the list instead of a status check.
            if (mViewModel.getPhoneParams() == null) {
                mViewModel.refreshPhoneList();
            } else {
                mViewModel.sendReconnectPhone();
            }
        }
    }

    // ---------- PhoneApp 的后台超时 ----------

    @Override
    public void update(Observable o, Object arg) {
        // Only Boolean notifications matter, and only once a connection exists.
        if (!(arg instanceof Boolean) || mSocket == null) {
            return;
        }
        if ((Boolean) arg) {
            // 后台超过两分钟：断开连接
            LogUtils.iTag(TAG, "后台超时，断开云手机。");
            // Cleared so that the next false notification takes the reconnect branch below.
            isControlReady = false;
            mViewModel.sendConnectAction(Action.DISCONNECT, false);
            mChannel.closeVideoChannel();
            mChannel.closeAudioChannel();
            // All three channels close; nothing reopens until the app returns to the foreground.
            mSocket.closeControlChannel();
        } else if (!isControlReady) {
            // 回到前台：重新连接
            mViewModel.sendConnectAction(Action.CONNECT, false);
            // Reconnecting uses the same countdown and status poll as a lost connection.
            showConnectionLost();
        }
    }

    // ---------- EventBus ----------

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventMessageInfo<?> info) {
        switch (info.getType()) {
            case SocketMessageTypes.REFRESH_PHONE_ACTIVITY_WAIT_VIEW:
                onFirstFrame();
                break;
            case SocketMessageTypes.VIDEO_SOCKET_ERROR:
            // Both errors schedule the same retry, which runs only if the control channel is still
            // ready when it fires.
            case SocketMessageTypes.AUDIO_SOCKET_ERROR:
                // 通道出错，控制通道正常时稍后重开
                mHandler.postDelayed(this::reopenChannels, CHECK_INTERVAL);
                break;
            case SocketMessageTypes.ON_NEW_PUSH_TOKEN:
                // Handled sticky events are removed, so a later registration does not replay them.
                EventBus.getDefault().removeStickyEvent(info);
                String pushToken = (String) info.getMessage();
                PreferenceUtil.put(this, "push_token", pushToken);
                mViewModel.uploadPushToken(pushToken);
                // Before the handshake, onHandshakeResponse sends the stored token instead.
                if (isControlReady) {
                    mSocket.sendNewPushToken(pushToken);
                }
                break;
            case SocketMessageTypes.ON_PUSH_MESSAGE:
                EventBus.getDefault().removeStickyEvent(info);
                // Kept until the control channel is ready; if it is not ready yet,
                // onHandshakeResponse launches it.
                mPendingApp = (App) info.getMessage();
                startPendingApp();
                break;
            case 504:
                ToastUtils.showToast(R.string.phone_pay_tips);
                mViewModel.sendConnectAction(Action.DISCONNECT, false);
                logout(0);
                break;
            default:
                break;
        }
    }

    private void startPendingApp() {
        // Called from both the push event and the handshake. Whichever call finds an app and a
        // ready channel launches it and clears it, so it starts once.
        if (mPendingApp != null && isControlReady) {
            mSocket.startAppByUri(mPendingApp);
            mPendingApp = null;
        }
    }

    // ---------- SocketLifecycleListener ----------

    /**
     * 控制通道连上后握手；handshake 的后三个参数就是 Auth 的宽、高和密度。
     */
    @Override
    public void onConnect() {
        // Reports the full display size and density, whereas video negotiation uses the surface
        // size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mSocket.handshake(mViewModel.getPhoneParams().id, token(), metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    @Override
    public void onReConnect(int count) {
        // A successful reconnect needs no action here.
        if (count == SocketLifecycleObserver.RE_CONNECT_SUCCESS) {
            return;
        }
        runOnUiThread(() -> {
            // A refused connection triggers one stop-phone request per loss; isRestarted blocks
            // repeats until a handshake or a user retry resets it.
            if (count == SocketLifecycleObserver.CONNECT_CONNECT_EXCEPTION && !isRestarted) {
                // 云手机拒绝连接：重启云手机（先关机再开机），开机后重新连接
                isRestarted = true;
                mViewModel.sendCloseOrOpenPhone(Action.STOP_PHONE);
            } else {
                mNetWorkConnectView.setNetWorkText(getString(R.string.net_work_connect_time_out));
            }
        });
    }

    @Override
    public void onConnectFail() {
        runOnUiThread(this::showConnectionLost);
    }

    @Override
    public void onClose() {
        runOnUiThread(() -> {
            // A close while finishing is expected and shows no reconnect UI.
            if (!isFinishing()) {
                showConnectionLost();
            }
        });
    }

    @Override
    public void onError() {
        runOnUiThread(this::showConnectionLost);
    }

    @Override
    public void onHandshakeResponse(HandshakeStatus status) {
        // Any code other than "200" ends the session with the no-permission reason.
        if (!TextUtils.equals("200", status.Code)) {
            runOnUiThread(() -> logout(TipsErrorTypes.RESTART_PHONE_NOT_PERMISSION));
            return;
        }
        // Set before the UI work below, which depends on it: token refresh, channel reopening and
        // the pending app all check it.
        isControlReady = true;
        // Tells the phone whether this device can vibrate and vary amplitude; onVibrator checks
        // the same capability.
        mSocket.sendHasVibrator(mVibrator.hasVibrator());
        mSocket.sendHasAmplitudeControl(mVibrator.hasAmplitudeControl());
        // Sent on every handshake, because ON_NEW_PUSH_TOKEN sends only to a channel that is
        // already ready.
        String pushToken = (String) PreferenceUtil.get(this, "push_token", "");
        if (!TextUtils.isEmpty(pushToken)) {
            mSocket.sendNewPushToken(pushToken);
        }
        runOnUiThread(() -> {
            // A successful handshake clears the restart guard, so a later refusal can restart the
            // phone again.
            isRestarted = false;
            mNetWorkConnectView.setVisibility(View.GONE);
            startRefreshToken();
            reopenChannels();
            startPendingApp();
        });
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onQuerySensors() {
        // Reports every local sensor; the phone then asks for defaults and monitoring by type.
        mSocket.sendSensorList(mSensorManager.getSensorList(Sensor.TYPE_ALL));
    }

    @Override
    public void onStartAppResponse(StartAppStatus status) {
        LogUtils.iTag(TAG, "启动应用结果：" + new Gson().toJson(status));
    }

    @Override
    public void onGetDefaultSensor(DefaultSensorType type) {
        Sensor sensor = mSensorManager.getDefaultSensor(type.SensorType);
        // -1 tells the phone the device has no default sensor of that type.
        mSocket.sendDefaultSensorId(sensor == null ? -1 : sensor.getId());
    }

    @Override
    public void onMonitorSensor(MonitorSensor sensor) {
        mSocket.startMonitorSensor(mSensorManager, sensor.Type, sensor.SamplingPeriodUs, sensor.MaxBatchReportLatencyUs);
    }

    @Override
    public void onStopMonitorSensor(StopMonitor monitor) {
        mSocket.stopMonitorSensor(mSensorManager, monitor.Type);
    }

    @Override
    public void onBackHome() {
        // The whole task goes to the background, as with the floating button's option to return to
        // this device.
        runOnUiThread(() -> moveTaskToBack(true));
    }

    @Override
    public void onScreenChange(ScreenChange screenChange) {
        runOnUiThread(() -> {
            mFloatButton.collapse();
            // Only screenStatus 1 selects landscape (following the sensor); any other value forces
            // portrait.
            setRequestedOrientation(screenChange.screenStatus == 1
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        });
    }

    @Override
    public void onOpenOrCloseRecord(OpenOrCloseRecordMsg msg) {
        runOnUiThread(() -> {
            if (msg.type == 1) {
                // Recording starts only if audio permission is granted; a denial does nothing.
                PermissionUtils.request(this, Manifest.permission.RECORD_AUDIO, code -> {
                    if (code == 0) {
                        mChannel.startRecord();
                    }
                });
            } else {
                mChannel.stopRecord();
            }
        });
    }

    @Override
    public void onShowStateBarUnreadMsgNum(StateBarUnreadMsgNumObj obj) {
        runOnUiThread(() -> showUnread(obj.UnreadMsgNum));
    }

    @Override
    public void onUnreadMessage(ShowUnreadMessageObj obj) {
        runOnUiThread(() -> showUnread(obj.getUnreadMsgNum()));
    }

    /** 未读数：后台悬浮球的角标，以及后台时的通知和桌面角标 */
    private void showUnread(int num) {
        FloatWindowManager.getInstance().setBadgeNum(num);
        // In the foreground, only the floating-button badge changes. The notification and the
        // launcher badge are touched only in the background, and zero clears the notification.
        if (!PhoneApp.isAppForeground) {
            if (num == 0) {
                MyNotificationUtils.getInstance().clearCloudNotification();
            } else {
                MyNotificationUtils.getInstance().showCloudMsgNotification(num);
            }
            BadgeUtils.setBadgeCount(this, num, getPackageName());
        }
    }

    @Override
    public void onOpenPhoneSms(PhoneSmsMsg msg) {
        // Without a number, nothing is opened.
        if (msg == null || TextUtils.isEmpty(msg.Tel)) {
            return;
        }
        // smsto: opens an SMS composer for that number with the body filled in; if no app handles
        // it, nothing happens.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + msg.Tel));
        intent.putExtra("sms_body", msg.Sms);
        runOnUiThread(() -> {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });
    }

    @Override
    public void onUploadPhoneContacts(UploadPhoneContactsMessage msg) {
        // The contacts permission is checked, not requested. The phone's MD5 goes along, and the
        // uploaded URL and MD5 are sent back through the socket.
        runOnUiThread(() -> mViewModel.uploadContacts(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS),
                true, msg == null ? null : msg.MD5, (url, md5) -> mSocket.sendPhoneContacts(url, md5)));
    }

    @Override
    public void onOpenCameraPreview(OpenCameraPreview msg) {
        runOnUiThread(() -> PermissionUtils.request(this, Manifest.permission.CAMERA, code -> {
            if (code == 0) {
                mCameraMenu.setVisibility(View.VISIBLE);
                // Any earlier stream is closed before a new one is set up for this request.
                mViewModel.closeRtmp();
                mViewModel.initRtmp(mRtmpContainer, msg, true);
            }
        }));
    }

    @Override
    public void onCloseCamera() {
        runOnUiThread(() -> {
            mCameraMenu.setVisibility(View.GONE);
            mViewModel.closeRtmp();
        });
    }

    @Override
    public void onKickOffLine() {
        runOnUiThread(() -> logout(TipsErrorTypes.SERVER_KICK_OFF_LINE));
    }

    @Override
    public void onGetLocation() {
        runOnUiThread(() -> PermissionUtils.request(this, Manifest.permission.ACCESS_FINE_LOCATION, code -> {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // No permission or location services off: reply at once with status 1 and zero
            // coordinates.
            if (code != 0 || !LocationUtils.isLocServiceEnable(this)) {
                mSocket.sendLocationResult(true, 1, 0, 0, 0, 0, 0, "", "定位服务未开启或没有定位权限");
                return;
            }
            // GPS when it is enabled, otherwise the network provider.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Any earlier request is dropped, so repeated calls do not stack listeners.
            manager.removeUpdates(mLocationListener);
            // Repeat mode sends a fix every 5 s with no distance threshold until onDestroy removes
            // the listener; otherwise a single fix is delivered on the main looper.
            if (PhoneApp.isRepeatLocation) {
                manager.requestLocationUpdates(provider, 5000, 0, mLocationListener);
            } else {
                manager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
            }
        }));
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first argument is true for a one-shot answer and false while updates keep
            // coming.
            mSocket.sendLocationResult(!PhoneApp.isRepeatLocation, 0, location.getLongitude(), location.getLatitude(),
                    location.getBearing(), location.getAltitude(), location.getSpeed(), location.getProvider(), "");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // ---------- 云手机要求打开的本机界面，结果在 onActivityResult 里发回云手机 ----------

    /**
     * 44 扫码：请求的 JSON 没有对应的类，其中的 tag 随结果带回；结果的 type 和定位一样，0 为成功，1 为失败。
     */
    @Override
    public void onScan(Message message) {
        JsonObject request = new Gson().fromJson(message.getLoadString(), JsonObject.class);
        // A missing request or tag gives 0; the tag is kept until the scan result is sent.
        mScanTag = request != null && request.has("tag") ? request.get("tag").getAsInt() : 0;
        runOnUiThread(() -> startActivityForResult(new Intent(this, ScanCodeActivity.class), CloudPhoneContents.REQUEST_CODE_SCAN_QR_CODE));
    }

    /** 52 标记位置：没有地图界面，交给本机的地图应用显示 */
    @Override
    public void onOpenMapMarker(OpenMapMsg msg) {
        // The name is URL-encoded so characters such as parentheses do not break the pin label.
        // Example: lat 31.2, lon 121.5 and name "A B" give geo:31.2,121.5?q=31.2,121.5(A%20B).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + msg.lat + "," + msg.lon + "?q=" + msg.lat + "," + msg.lon
                + "(" + Uri.encode(msg.name == null ? "" : msg.name) + ")"));
        runOnUiThread(() -> {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });
    }

    /** 53 选取位置：没有地图界面，用周边地点选择，结果发 54 */
    @Override
    public void onOpenMapSelect(OpenMapMsg msg) {
        // Both place requests use the same screen and differ only in request code, which selects
        // the reply in onActivityResult.
        runOnUiThread(() -> startActivityForResult(new Intent(this, PoiSearchActivity.class), CloudPhoneContents.TAG_GET_LOCATION_REQUEST_CODE));
    }

    @Override
    public void onOpenPoiSearch() {
        runOnUiThread(() -> startActivityForResult(new Intent(this, PoiSearchActivity.class), CloudPhoneContents.TAG_POI_SEARCH_REQUEST_CODE));
    }

    @Override
    public void onMobilePhoneFileManager() {
        runOnUiThread(() -> startActivityForResult(new Intent(this, FileListActivity.class).putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, true),
                CloudPhoneContents.JUMP_UPLOAD_FILE_ACT_REQUEST_CODE));
    }

    @Override
    public void onTakePicture() {
        runOnUiThread(this::takePicture);
    }

    /** 50 SDK 拍照（type 1）或录像（type 2），结果发 51 */
    @Override
    public void onSdkUseCamera(SdkUseCameraMsg msg) {
        runOnUiThread(() -> {
            // Stored before launching, so sendPhoto or sendVideo answer with 51; type 2 records
            // video and any other type takes a photo.
            mSdkCamera = msg;
            if (msg.type == 2) {
                takeVideo(false);
            } else {
                takePicture();
            }
        });
    }

    @Override
    public void onTakeVideo(TakeVideo videoMsg) {
        runOnUiThread(() -> takeVideo(false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that returns no Intent gets an empty one, so every extra read below yields null
        // or its default.
        if (data == null) {
            data = new Intent();
        }
        switch (requestCode) {
            case TakePhotoCode.JUMP_TAKE_PHOTO_REQUEST_CODE:
                // 1000 返回、1001 出错：没有照片
                String path = resultCode == RESULT_OK ? savePhoto(data.getByteArrayExtra(TakePhotoCode.TAKE_PHOTO_RESULT_DATA)) : null;
                // A missing, cancelled or unsaved photo is answered at once. Otherwise the answer
                // waits for the preview's upload or back.
                if (path == null) {
                    sendPhoto("");
                } else {
                    PreviewFragment preview = PreviewFragment.getInstance(path, false);
                    preview.setOnPreviewListener(this);
                    getSupportFragmentManager().beginTransaction().replace(R.id.preview_container, preview).commit();
                }
                break;
            case TakePhotoCode.JUMP_SCAN_CODE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Only a successful scan-mode capture is sent; other results send nothing.
                    mSocket.openJpegConnection(data.getByteArrayExtra(TakePhotoCode.TAKE_PHOTO_RESULT_DATA));
                }
                break;
            case CloudPhoneContents.REQUEST_CODE_SCAN_QR_CODE:
                // 相机扫到的是 zxing 的 SCAN_RESULT，相册和手动输入的是 {内容, 格式, 图片路径}；10 为超时，取消或没有相机权限为 0
                String[] code = data.getStringArrayExtra("extra_barcode_data");
                // The array form wins, and its first element is the content. Example: {"abc",
                // "QR_CODE", path} yields "abc".
                String text = code != null ? code[0] : data.getStringExtra("SCAN_RESULT");
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(text)) {
                    mSocket.sendScanResult(0, mScanTag, text, "");
                } else {
                    // The failure reply keeps the tag, so the phone can match it to its request.
                    mSocket.sendScanResult(1, mScanTag, "", resultCode == CloudPhoneContents.TAG_SCAN_RESULT_CODE_TIMEOUT ? "扫码超时" : "取消扫码");
                }
                break;
            case CloudPhoneContents.JUMP_TAKE_VIDEO_REQUEST_CODE:
                // Both extras come back from the video screen; if they are missing, the id is null
                // and the flag false, which takes the phone-requested path.
                sendVideo(data.getStringExtra(CloudPhoneContents.RTMP_UUID), data.getBooleanExtra(CloudPhoneContents.IS_FROM_FLOAT_BUTTON, false));
                break;
            case CloudPhoneContents.TAG_POI_SEARCH_REQUEST_CODE:
            case CloudPhoneContents.TAG_GET_LOCATION_REQUEST_CODE:
                // 选了地点时结果码为 1（“不显示地点”的经纬度为 -1）；返回时 type 为 1，没有地点
                PLocationData place = resultCode == 1 ? (PLocationData) data.getSerializableExtra("key_get_location") : null;
                // type 0 with a place and 1 without. A missing place becomes zero coordinates and
                // null texts, so the reply always has values.
                int type = place == null ? 1 : 0;
                if (place == null) {
                    place = new PLocationData(0, 0, null);
                }
                if (requestCode == CloudPhoneContents.TAG_POI_SEARCH_REQUEST_CODE) {
                    mSocket.sendPoiSearchResult(type, place.getLongitude(), place.getLatitude(), place.getTitle());
                } else {
                    mSocket.sendMapSelectResult(type, null, place.getLongitude(), place.getLatitude(), null, null, null, place.getCityName(),
                            place.getCityCode(), place.getAddress(), null, null, null, place.getTitle(), null, 0, 0);
                }
                break;
            case CloudPhoneContents.JUMP_SELECT_FILE_REQUEST_CODE:
            case CloudPhoneContents.JUMP_UPLOAD_FILE_ACT_REQUEST_CODE:
                // 上传成功时带下载地址和文件名；云手机要求选文件时，返回也要回答，只带结果码
                String link = data.getStringExtra(FileListActivity.DOWNLOAD_LINK);
                String name = data.getStringExtra(FileListActivity.IS_MOBILE_PHONE_FILE_NAME);
                // When the file manager was opened for the phone, a reply is always sent: 200 with
                // a link, 201 without.
                if (data.getBooleanExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, false)) {
                    mSocket.sendMobilePhoneSelectFileResult(TextUtils.isEmpty(link) ? 201 : 200, link, name);
                } else if (resultCode == RESULT_OK && !TextUtils.isEmpty(link)) {
                    mSocket.sendFileUpload(link, name);
                }
                break;
            default:
                break;
        }
    }

    /** 把拍到的照片存成 jpg，交给预览上传；失败时为 null */
    private String savePhoto(byte[] photo) {
        if (photo == null) {
            return null;
        }
        // Named by the current time in milliseconds inside the cache directory, so successive
        // photos get separate files.
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
            return file.getPath();
        } catch (IOException e) {
            LogUtils.eTag(TAG, "保存照片失败：" + e.getMessage());
            return null;
        }
    }

    // ---------- PreviewFragment.OnPreviewListener（只预览拍到的照片） ----------

    @Override
    public void onBack(int type) {
        // Leaving the preview answers the request with no photo.
        closePreview();
        sendPhoto("");
    }

    @Override
    public void onShowTip(String tip) {
        ToastUtils.showToast(tip);
    }

    @Override
    public void onUploadSuccess(int type, String downloadLink) {
        // The preview is removed, then the link goes out as 51 or 24, as sendPhoto decides.
        closePreview();
        sendPhoto(downloadLink);
    }

    private void closePreview() {
        Fragment preview = getSupportFragmentManager().findFragmentById(R.id.preview_container);
        if (preview != null) {
            getSupportFragmentManager().beginTransaction().remove(preview).commit();
        }
    }

    // ---------- ChannelStatusListener ----------

    @Override
    public void onShowCloudUi() {
        runOnUiThread(this::onFirstFrame);
    }

    /**
     * Reached from the channel's first-UI callback and the REFRESH_PHONE_ACTIVITY_WAIT_VIEW event;
     * hiding the wait view is one of the conditions for token refresh.
     */
    private void onFirstFrame() {
        mWaitView.setVisibility(View.GONE);
        startRefreshToken();
    }

    /**
     * 控制通道握手成功且出了画面后，才开始定时刷新 token：刷新后旧 token 失效，不能赶在握手和
     * 通道协商之前。
     */
    private void startRefreshToken() {
        // Called from both the handshake and the first frame; whichever comes last meets all three
        // conditions and starts the refresh.
        if (!isTokenRefreshing && isControlReady && mWaitView.getVisibility() == View.GONE) {
            isTokenRefreshing = true;
            ((PhoneApp) getApplication()).startRefreshToken();
        }
    }

    @Override
    public void onVideoClose() {
        // Lets reopenChannels open video again.
        isVideoOn = false;
    }

    @Override
    public void onVideoOpen() {
    }

    @Override
    public void videoError(int i) {
        isVideoOn = false;
    }

    @Override
    public void onVideoHandshake(VideoHandshakeMsg videoHandshakeMsg) {
    }

    @Override
    public void onAudioClose() {
        // Lets reopenChannels negotiate audio again.
        isAudioOn = false;
    }

    @Override
    public void onAudioOpen() {
    }

    @Override
    public void audioError(int i) {
        isAudioOn = false;
    }

    // ---------- VibratorListener ----------

    @Override
    public void onVibrator(Message msg) {
        VibratorMsgObj obj = new Gson().fromJson(msg.getLoadString(), VibratorMsgObj.class);
        // No payload or no vibrator: ignore the request.
        if (obj == null || !mVibrator.hasVibrator()) {
            return;
        }
        if (obj.getTimings() != null && obj.getTimings().length > 0) {
            // Amplitudes are used only when there is one per timing; otherwise the waveform plays
            // at default amplitude. Repeat is an index into the timings, with -1 meaning no
            // repeat.
            mVibrator.vibrate(obj.getAmplitudes() != null && obj.getAmplitudes().length == obj.getTimings().length
                    ? VibrationEffect.createWaveform(obj.getTimings(), obj.getAmplitudes(), obj.getRepeat())
                    : VibrationEffect.createWaveform(obj.getTimings(), obj.getRepeat()));
        } else if (obj.getDuration() > 0) {
            // Single pulse; an amplitude of 0 or less falls back to the device default. Example:
            // duration 200 and amplitude 0 give a 200 ms pulse at default strength.
            mVibrator.vibrate(VibrationEffect.createOneShot(obj.getDuration(),
                    obj.getAmplitude() > 0 ? obj.getAmplitude() : VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    public void onVibratorCancel() {
        // Stops any running pattern, including a repeating one.
        mVibrator.cancel();
    }
}
