/*
 * Keeps one control-channel TCP connection to the cloud phone and routes traffic both ways.
 * Outgoing calls wrap local input, sensor readings, files and results in typed messages for
 * TCPLongConnection. Incoming messages reach onMessage, which picks a handler by numeric type and
 * forwards the decoded payload to a SocketLifecycleListener or VibratorListener. The ON_CREATE
 * hook opens the channel and ON_DESTROY tears it down; a successful handshake reply sets
 * handshakeDone, re-sends cached messages and starts a heartbeat loop on a dedicated handler
 * thread. Connection callbacks update currentConnectType, which setReConnect, connectRunnable and
 * closeControlChannel read under one lock to run a doubling-backoff reconnect, while JPEG
 * screenshots go over a separate JpegDataConnection in fixed-size chunks.
 */
package com.belvonor.cg.android.core.socket;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.belvonor.cg.android.core.message.ClientCloseKeyBoardC2S;
import com.belvonor.cg.android.core.message.GetDefaultSensorResponse;
import com.belvonor.cg.android.core.message.HandshakeRequest;
import com.belvonor.cg.android.core.message.HasAmplitudeControlReq;
import com.belvonor.cg.android.core.message.HasVibratorReq;
import com.belvonor.cg.android.core.message.HeartbeatC2S;
import com.belvonor.cg.android.core.message.KeyEventMsg;
import com.belvonor.cg.android.core.message.LocationMsg;
import com.belvonor.cg.android.core.message.MapSelectResultMsg;
import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.ModifyKeyBoardHeightC2S;
import com.belvonor.cg.android.core.message.MotionEventMsg;
import com.belvonor.cg.android.core.message.OpenMobilePhoneFileManagerC2S;
import com.belvonor.cg.android.core.message.PoiSearchResultMsg;
import com.belvonor.cg.android.core.message.PushTokenMsg;
import com.belvonor.cg.android.core.message.QuerySensorsResponse;
import com.belvonor.cg.android.core.message.RunAppRequest;
import com.belvonor.cg.android.core.message.ScanResultReq;
import com.belvonor.cg.android.core.message.ScreenShotMsgC2S;
import com.belvonor.cg.android.core.message.SdkUserCameraResponse;
import com.belvonor.cg.android.core.message.SendControlDataC2S;
import com.belvonor.cg.android.core.message.SendDelImageC2S;
import com.belvonor.cg.android.core.message.SendKeyBoardDataC2S;
import com.belvonor.cg.android.core.message.SensorAccuracyReport;
import com.belvonor.cg.android.core.message.SensorDataReport;
import com.belvonor.cg.android.core.message.SensorMonitorRequest;
import com.belvonor.cg.android.core.message.SensorMonitorResponse;
import com.belvonor.cg.android.core.message.StatusChangeMsg;
import com.belvonor.cg.android.core.message.TakePictureResponseMsg;
import com.belvonor.cg.android.core.message.TakeVideoResponse;
import com.belvonor.cg.android.core.message.UploadApkMsgC2S;
import com.belvonor.cg.android.core.message.UploadFileMsg;
import com.belvonor.cg.android.core.message.UploadJpgMsg;
import com.belvonor.cg.android.core.message.UploadPhoneContactsC2S;
import com.belvonor.cg.android.core.message.UseCameraResultMsg;
import com.belvonor.cg.android.core.message.UserPushVideoC2S;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cg.android.core.message.pojo.Auth;
import com.belvonor.cg.android.core.message.pojo.DefaultSensorId;
import com.belvonor.cg.android.core.message.pojo.DefaultSensorType;
import com.belvonor.cg.android.core.message.pojo.HandshakeStatus;
import com.belvonor.cg.android.core.message.pojo.HasAmplitudeControlObj;
import com.belvonor.cg.android.core.message.pojo.HasVibratorObj;
import com.belvonor.cg.android.core.message.pojo.KeyEventObj;
import com.belvonor.cg.android.core.message.pojo.LocationObj;
import com.belvonor.cg.android.core.message.pojo.MapSelectResultObj;
import com.belvonor.cg.android.core.message.pojo.MotionEventObj;
import com.belvonor.cg.android.core.message.pojo.OpenCameraPreview;
import com.belvonor.cg.android.core.message.pojo.OpenKeyBoard;
import com.belvonor.cg.android.core.message.pojo.OpenMapMsg;
import com.belvonor.cg.android.core.message.pojo.OpenMobilePhoneFileManagerObj;
import com.belvonor.cg.android.core.message.pojo.OpenOrCloseRecordMsg;
import com.belvonor.cg.android.core.message.pojo.PhoneSmsMsg;
import com.belvonor.cg.android.core.message.pojo.PoiSearchResultObj;
import com.belvonor.cg.android.core.message.pojo.PushTokenObj;
import com.belvonor.cg.android.core.message.pojo.ScanResultObj;
import com.belvonor.cg.android.core.message.pojo.ScreenChange;
import com.belvonor.cg.android.core.message.pojo.SdkUseCameraMsg;
import com.belvonor.cg.android.core.message.pojo.SdkUserCameraResultObj;
import com.belvonor.cg.android.core.message.pojo.SensorAccuracy;
import com.belvonor.cg.android.core.message.pojo.SensorData;
import com.belvonor.cg.android.core.message.pojo.SensorList;
import com.belvonor.cg.android.core.message.pojo.ShowUnreadMessageObj;
import com.belvonor.cg.android.core.message.pojo.StartAppStatus;
import com.belvonor.cg.android.core.message.pojo.StateBarUnreadMsgNumObj;
import com.belvonor.cg.android.core.message.pojo.StopMonitor;
import com.belvonor.cg.android.core.message.pojo.TakeVideo;
import com.belvonor.cg.android.core.message.pojo.TakeVideoObj;
import com.belvonor.cg.android.core.message.pojo.UploadContactsObj;
import com.belvonor.cg.android.core.message.pojo.UploadPhoneContactsMessage;
import com.belvonor.cg.android.core.socket.jpeg.JpegDataConnection;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 控制通道 socket 的生命周期观察者
 */
public class SocketLifecycleObserver implements LifecycleObserver, MessageListener {
    private static final boolean DBG = false;
    private static final String TAG = SocketLifecycleObserver.class.getName();
    /**
     * A single worker thread for connectRunnable, so connection attempts queued by
     * openSocketChannel run one after another and never overlap.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();
    /**
     * 心跳间隔（秒）
     */
    private static int HEARTBEAT_INTERVAL = 5;
    /**
     * 重连超时
     */
    private static final int reConnectTimeOut = 120;
    /**
     * 截屏  消息长度
     */
    private static final int PIC_PACKAGE_LENGTH = 1024 * 10;
    /**
     * 连接超时
     */
    public static final int CONNECT_TIME_OUT = 1;
    /**
     * 重连成功
     */
    public static final int RE_CONNECT_SUCCESS = 0x000;
    /**
     * 重連超時
     */
    public static final int RE_CONNECT_TIME_OUT = 0x002;
    /**
     * 连接异常
     */
    public static final int CONNECT_CONNECT_EXCEPTION = 0X003;
    /**
     * 连接异常
     */
    public static final int CONNECT_NO_ROUTE_TO_HOST_EXCEPTION = 0X004;

    public static final int CONNECT_UNKNOWN_HOST_EXCEPTION = 0X05;
    /**
     * 代理 传的 APK 上传结果广播
     */
    public static final String UPLOAD_RESULT_ACTION = "com.belvonor.cloudphone.UPLOAD_APK_RESULT";

    /**
     * Used to register and unregister the upload receiver and to look up the sensor service.
     */
    private final Application application;

    /**
     * Server address for the control connection and for each JpegDataConnection opened by
     * openJpegConnection; a new value reaches the control channel only when controlOpen next
     * builds a connection.
     */
    private String serverIP;
    private int serverPort;

    /**
     * Gateway pair handed to TCPLongConnection.setGatewayIpAndPort; unlike the server pair,
     * setControlIPAndPort also pushes it into the current connection.
     */
    private String gatewayAddress;
    private int gatewayPort;

    /**
     * Replaced by each controlOpen that passes its state check and set to null by the teardown
     * thread in activityDestroy. Senders such as sendForeground, sendPushToken and
     * sendLocationResult dereference it directly, so they need controlOpen to have run first.
     */
    private TCPLongConnection tcpLongConnection = null;
    /**
     * Single listener slot, null-checked before each callback, so callbacks that arrive while it
     * is empty are dropped.
     */
    private SocketLifecycleListener socketLifecycleListener = null;
    /**
     * Receives only the two vibrate message types that onMessage handles.
     */
    private VibratorListener vibratorListener = null;

    /**
     * Holds the most recent JPEG connection opened by openJpegConnection; each call overwrites it.
     */
    private JpegDataConnection mJpegDataConnection;

    /**
     * One-byte marker placed first in the final chunk of a JPEG upload; andData below is the
     * marker for every earlier chunk.
     */
    private byte[] lastData = new byte[]{(byte) 0x01};
    private byte[] andData = new byte[]{(byte) 0x00};
    /**
     * 第一次重连等待时间 1 秒
     */
    private int nextConnectWaitTime = 1;
    /**
     * Sum in seconds of the backoff delays already scheduled in the current reconnect run; once it
     * is no longer below reConnectTimeOut the run gives up.
     */
    private int waitTime = 0;

    private Handler mainHandler;
    /**
     * 握手
     */
    private AtomicBoolean handshakeDone = new AtomicBoolean(false);

    /**
     * System sensor service looked up once in the constructor; the resume, pause and clear helpers
     * use it, while startMonitorSensor and stopMonitorSensor use the manager passed to them.
     */
    private SensorManager sensorManager;
    /**
     * 按照传感器的 type 分组放入监听
     */
    private SparseArray<InnerSensorEventListener> sensorEventListeners;
    /**
     * Non-null only while a heartbeat loop is live: created when a handshake succeeds and nulled
     * by cancelHeartbeatRunnable, and the heartbeat reply reposts it only while it is set.
     */
    private SendControlHeartRunnable mSendControlHeartRunnable;
    /**
     * Posted with a 3000 ms delay by handshake and removed when the handshake reply arrives.
     */
    private SocketResponseTimeOutRunnable mHandshakeTimeOutRunnable;
    /**
     * Armed 8000 ms after each heartbeat is written and removed when the reply arrives.
     */
    private SocketResponseTimeOutRunnable heartResponseTimeOut;
    /**
     * True from setReConnect until a reconnect run succeeds, times out or is stopped. It blocks a
     * second setReConnect, decides whether connectRunnable reports results or schedules retries,
     * and keeps the timeout runnables from closing the channel mid-run.
     */
    private boolean isStartReConnect = false;
    /**
     * Handler on the ControlHandler thread; timeouts, heartbeats and backoff retries are all
     * posted here, so they run one at a time off the main thread.
     */
    private Handler mHandler;
    /**
     * Starts as CLOSE so that the first controlOpen and setReConnect are allowed to proceed.
     */
    private ReConnectType currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;

    /**
     * 连接是否异常
     */
    private boolean mIsConnectTimeOut = false;
    /**
     * Wall-clock milliseconds when the last heartbeat was written; the heartbeat reply subtracts
     * it to get mHeartbeatDelay.
     */
    private long mSendHeartbeatTime;
    /**
     * 记录连接错误 次数， 当多次连接异常的时候 停止重连， 防止连接异常的死循环
     */
    private int mRestartErrorNum = 0;
    /**
     * Round-trip time of the last heartbeat in milliseconds, or -1 before the first reply and
     * after cancelHeartbeatRunnable.
     */
    private long mHeartbeatDelay = -1;

    /**
     * Returns -1 until a heartbeat reply has been timed, and again after the heartbeat loop is
     * cancelled.
     */
    public long getHeartbeatDelay() {
        return mHeartbeatDelay;
    }

    /**
     * Only stores the addresses and prepares handlers and the sensor map; no connection is opened
     * until controlOpen, normally through ON_CREATE. Each instance starts its own ControlHandler
     * thread whose looper backs mHandler.
     */
    public SocketLifecycleObserver(Application application,
                                   String serverIP,
                                   int serverPort,
                                   String gatewayAddress,
                                   int gatewayPort) {
        this.application = application;
        this.serverIP = serverIP;
        this.serverPort = serverPort;

        this.gatewayAddress = gatewayAddress;
        this.gatewayPort = gatewayPort;
        mainHandler = new Handler(Looper.getMainLooper());
        sensorEventListeners = new SparseArray<>();
        sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);

        HandlerThread mHandlerThread = new HandlerThread("ControlHandler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 当网关及 服务器ip 地址什么的发生改动了
     * 就会调用 此方法
     * @param serverIP
     * @param serverPort
     * @param gatewayAddress
     * @param gatewayPort
     */
    public void setControlIPAndPort(String serverIP, int serverPort, String gatewayAddress, int gatewayPort) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.gatewayAddress = gatewayAddress;
        this.gatewayPort = gatewayPort;
        // Only the gateway reaches an existing connection; the new server address takes effect
        // when controlOpen next builds one.
        if (tcpLongConnection != null) {
            tcpLongConnection.setGatewayIpAndPort(gatewayAddress, gatewayPort);
        }
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setSocketLifecycleListener(SocketLifecycleListener listener) {
        socketLifecycleListener = listener;
    }

    public void clearListener(SocketLifecycleListener listener) {
        if (socketLifecycleListener != null) {
            socketLifecycleListener = null;
        }
    }

    public void setVibratorListener(VibratorListener vibratorListener) {
        this.vibratorListener = vibratorListener;
    }


    /**
     * Opens the control channel, then registers the APK upload receiver; activityDestroy
     * unregisters it, so the two hooks must run as a pair.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void activityCreate() {
        /**
         * 当Application 被创建才去初始化 建立socket连接 开始重连等机制
         */
        controlOpen();
        // The filter carries only UPLOAD_RESULT_ACTION, and the receiver checks the action again
        // before acting.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_RESULT_ACTION);
        // Not exported on any level: Context.RECEIVER_NOT_EXPORTED exists from API 33, so older
        // levels require the app's own signature permission (declared in the manifest) of the
        // sender, which only this app holds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(uploadResultBroadCast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(uploadResultBroadCast, filter,
                    application.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 创建 控制通道
     */
    public void controlOpen() {
        // Logs a stack trace with the request, which shows which call path asked to open the
        // channel.
        LogUtils.dTag(TAG, "controlOpen: " + android.util.Log.getStackTraceString(new Throwable("test")));
        // The check reads currentConnectType, which only the connection callbacks and this class
        // set. It runs before a new TCPLongConnection replaces the field, so a live or connecting
        // connection is kept.
        if (currentConnectType == ReConnectType.TCP_CONNECTION_CONNECTED
                || currentConnectType == ReConnectType.TCP_CONNECTION_IN_RECONNECT) {
            LogUtils.iTag(TAG, "controlOpen: 控制通道已经链接，或者正在连接中。");
            return;
        }
        // A fresh connection object is built on each pass with the current server and gateway
        // addresses, and routes callbacks such as onMessage and onTcpConnect back to this object.
        tcpLongConnection = new TCPLongConnection(serverIP, serverPort);
        tcpLongConnection.setGatewayIpAndPort(gatewayAddress, gatewayPort);
        tcpLongConnection.setMessageListener(this);
        // open() runs on a new plain thread rather than on POOL, and the listener's onConnect or
        // onConnectFail is called from that thread, chosen by open()'s boolean result.
        new Thread(() -> {
            LogUtils.iTag(TAG, "建立控制通道链接。");
            /**
             * 创建 socket通道
             */
            boolean result = tcpLongConnection.open();
            if (result) {
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onConnect();
                }
            } else {
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onConnectFail();
                }
            }
        }).start();
        createEventListener();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void activityStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void activityPause() {
    }

    /**
     * Order matters: the receiver, sensor listeners and socket listener go first and mHandler is
     * emptied, so no callback or pending timeout reaches a listener, then the connection is
     * cleared and closed on a background thread. tcpLongConnection is read before that thread
     * starts, so destroy expects controlOpen to have created one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void activityDestroy() {
        /**
         * 销毁 注册的广播
         */
        application.unregisterReceiver(uploadResultBroadCast);
        clearEventListener();
        socketLifecycleListener = null;
        // A null token removes everything queued on mHandler, which drops pending handshake and
        // heartbeat timeouts, heartbeats and backoff retries in one call.
        mHandler.removeCallbacksAndMessages(null);
        // Detaching the message listener first keeps incoming callbacks from reaching this object
        // while the close runs.
        tcpLongConnection.setMessageListener(null);
        // Cached messages are discarded so nothing queued survives destroy, and the close itself
        // runs off the calling thread.
        new Thread(() -> {
            if (tcpLongConnection != null) {
                tcpLongConnection.getCacheMessage().clear();
                if (tcpLongConnection.isConnected()) {
                    tcpLongConnection.close();
                }
                tcpLongConnection = null;
            }
        }).start();
    }

    /**
     * Queues connectRunnable on POOL; setReConnect uses it for the first attempt of a run and
     * reConnectRunnable for each backoff retry.
     */
    private void openSocketChannel() {
        POOL.execute(connectRunnable);
    }

    /**
     * 发送握手报文
     */
    public void handshake(String deviceID, String password, int networkAcceleration, int deviceTag, int deviceType) {
        // The auth request is written only when a connection is up, but the 3 s timeout is posted
        // in every case; if no handshake reply arrives in time, the timeout reports onError to the
        // listener.
        LogUtils.iTag(TAG, "控制通道, 发送握手报文。");
        if (null != tcpLongConnection) {
            if (tcpLongConnection.isConnected()) {
                Auth auth = new Auth(deviceID, password, networkAcceleration, deviceTag, deviceType);
                HandshakeRequest req = HandshakeRequest.from(auth);
                tcpLongConnection.writeMessage(req);
            }
        }
        mHandshakeTimeOutRunnable = new SocketResponseTimeOutRunnable("控制通道握手");
        mHandler.postDelayed(mHandshakeTimeOutRunnable, 3000);
    }

    /**
     * 发送推送token
     * @param token
     */
    public void sendNewPushToken(String token) {
        // Sends the token together with android.os.Build.MANUFACTURER; there is no null or
        // connection check, so a connection object must already exist.
        PushTokenObj o = new PushTokenObj(token, android.os.Build.MANUFACTURER);
        LogUtils.iTag(TAG, "发送新的推送token到服务端" + new Gson().toJson(o));
        PushTokenMsg req = PushTokenMsg.from(o);
        tcpLongConnection.writeMessage(req);
    }

    /**
     * 发送应用状态到云手机
     */
    public void sendBackground() {
        // StatusChangeMsg(true) reports the app as in the background; sendForeground sends false.
        if (null != tcpLongConnection) {
            if (tcpLongConnection.isConnected()) {
                tcpLongConnection.writeMessage(new StatusChangeMsg(true));
            }
        }
    }

    public void sendForeground() {
        // Writes without the null and connection checks that sendBackground makes, so it needs
        // controlOpen to have run.
        tcpLongConnection.writeMessage(new StatusChangeMsg(false));
    }

    /**
     * 发送手机端选择的文件
     * @param type
     * @param path
     */
    public void sendMobilePhoneSelectFileResult(int type, String path, String suffix) {
        // When either the path or the suffix is null or empty, only the type is sent; otherwise
        // type, path and suffix go together.
        if (tcpLongConnection != null) {
            OpenMobilePhoneFileManagerObj obj = null;
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(suffix)) {
                obj = new OpenMobilePhoneFileManagerObj(type);
            } else {
                obj = new OpenMobilePhoneFileManagerObj(type, path, suffix);
            }
            OpenMobilePhoneFileManagerC2S msg = OpenMobilePhoneFileManagerC2S.from(obj);
            tcpLongConnection.writeMessage(msg);
        }
    }

    /**
     * 发送通讯录列表
     * @param name
     * @param phone
     */
    public void sendPhoneContacts(String name, String phone) {
        UploadContactsObj obj = null;
        // A null or empty name sends UploadContactsObj(1) in place of a contact and ignores phone.
        // The object is built before the connection check but written only when a connection
        // object exists.
        if (TextUtils.isEmpty(name)) {
            obj = new UploadContactsObj(1);
        } else {
            obj = new UploadContactsObj(name, phone);
        }
        if (tcpLongConnection != null) {
            UploadPhoneContactsC2S req = UploadPhoneContactsC2S.from(obj);
            tcpLongConnection.writeMessage(req);
        }
    }

    /**
     * 发送开启App
     * @param packageName
     */
    public void startAppByPackage(String packageName) {
        // Sends the package name with an empty second App field. Nothing is sent without a live
        // connection, and the handshake is not required.
        if (this.tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                App app = new App(packageName, "");
                LogUtils.iTag(TAG, "发送启动app消息到云手机" + new Gson().toJson(app));
                RunAppRequest req = RunAppRequest.from(app);
                tcpLongConnection.writeMessage(req);
            }
        }
    }

    /**
     * 发送开启App
     * @param app
     */
    public void startAppByUri(App app) {
        // Same path as startAppByPackage, but with an App built by the caller.
        if (this.tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                LogUtils.iTag(TAG, "发送启动app消息到云手机" + new Gson().toJson(app));
                RunAppRequest req = RunAppRequest.from(app);
                tcpLongConnection.writeMessage(req);
            }
        }
    }

    /**
     * 发送传感器列表
     * @param sensorList
     */
    public void sendSensorList(List<Sensor> sensorList) {
        LogUtils.iTag(TAG, "发送传感器列表。");
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                // A null list is sent as an empty list, so the reply still reaches the cloud
                // phone.
                List<Sensor> s = sensorList == null ? new ArrayList<>() : sensorList;
                SensorList sensors = new SensorList(s);
                tcpLongConnection.writeMessage(QuerySensorsResponse.from(sensors));
            }
        }
    }

    /**
     * 默认的传感器id
     * @param id
     */
    public void sendDefaultSensorId(int id) {
        // Wraps the id in DefaultSensorId; nothing is sent without a live connection.
        LogUtils.iTag(TAG, "发送默认传感器id。");
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                tcpLongConnection.writeMessage(GetDefaultSensorResponse.from(new DefaultSensorId(id)));
            }
        }
    }

    /**
     * 调用此次方法， 上传截图
     */
    public void sendScreenShotRequest() {
        // Only a request is sent here; no image data goes over the control channel.
        LogUtils.iTag(TAG, "发送截屏报文。");
        if (null != tcpLongConnection) {
            if (tcpLongConnection.isConnected()) {
                tcpLongConnection.writeMessage(new ScreenShotMsgC2S());
            }
        }
    }

    /**
     * 注册 传感器监听
     * @param sensorManager
     * @param sensorType
     * @param samplingPeriodUs
     * @param maxReportLatencyUs
     */
    public void startMonitorSensor(SensorManager sensorManager, int sensorType, int samplingPeriodUs, int maxReportLatencyUs) {
        // Listeners are keyed by sensor type, so a second request for a type already monitored
        // only re-sends RESPONSE_OK and registers nothing new. New registrations use
        // SENSOR_DELAY_GAME.
        InnerSensorEventListener eventListener = sensorEventListeners.get(sensorType);
        if (eventListener != null) {
            if (this.tcpLongConnection != null) {
                if (this.tcpLongConnection.isConnected()) {
                    this.tcpLongConnection.writeMessage(SensorMonitorResponse.RESPONSE_OK);
                }
            }
            return;
        }
        // When the type has no default sensor or registration fails, nothing is stored and no
        // reply is sent, so a later request for that type starts from scratch.
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor != null) {
            // The inner listener holds this observer and forwards each reading to
            // updateSensorEvent and each accuracy change to updateSensorAccuracy.
            eventListener = new InnerSensorEventListener(this, sensor);
            if (sensorManager.registerListener(eventListener, sensor, android.hardware.SensorManager.SENSOR_DELAY_GAME)) {
                sensorEventListeners.put(sensorType, eventListener);
                if (this.tcpLongConnection != null) {
                    if (this.tcpLongConnection.isConnected()) {
                        this.tcpLongConnection.writeMessage(SensorMonitorResponse.RESPONSE_OK);
                    }
                }
            }
        }
    }

    /**
     * 传感器停止监听
     * @param sensorManager
     * @param sensorType
     */
    public void stopMonitorSensor(SensorManager sensorManager, int sensorType) {
        // Unregisters and forgets the listener for the type; an unknown type does nothing, and no
        // reply goes back in either case.
        LogUtils.iTag(TAG, "send stop monitor sensor message.");
        InnerSensorEventListener eventListener = sensorEventListeners.get(sensorType);
        if (eventListener != null) {
            sensorManager.unregisterListener(eventListener, eventListener.getSensor());
            sensorEventListeners.remove(sensorType);
        }
    }

    /**
     * sensor change
     * @param event
     */
    public void updateSensorEvent(SensorEvent event) {
        // Readings are dropped, not buffered, while there is no live connection or before the
        // handshake has succeeded.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                SensorData data = new SensorData(event);
                tcpLongConnection.writeMessage(SensorDataReport.from(data));
            }
        }
    }

    /**
     * sensor accuracy changed
     * @param sensor
     * @param accuracy
     */
    public void updateSensorAccuracy(Sensor sensor, int accuracy) {
        // Same gating as updateSensorEvent: accuracy changes are lost while disconnected or before
        // the handshake.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                SensorAccuracy sensorAccuracy = new SensorAccuracy(sensor, accuracy);
                tcpLongConnection.writeMessage(SensorAccuracyReport.from(sensorAccuracy));
            }
        }
    }

    /**
     * 向云手机发送MotionEvent
     * @param event
     */
    public void sendMotionEvent(MotionEvent event) {
        // Each event is converted and written at once; events before handshakeDone is set are lost
        // rather than cached.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                MotionEventObj obj = new MotionEventObj(event);
                tcpLongConnection.writeMessage(MotionEventMsg.from(obj));
            }
        }
    }

    /**
     * 向云手机发送KeyEvent
     * @param event
     */
    public void sendKeyEvent(KeyEvent event) {
        // Key events follow the same rule as motion events: dropped while disconnected or before
        // the handshake.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                KeyEventObj obj = new KeyEventObj(event);
                tcpLongConnection.writeMessage(KeyEventMsg.from(obj));
            }
        }
    }

    /**
     * socket 显示链接中的 回调
     * 附带： 设置 currentConnectType 的状态
     */
    @Override
    public void onConnecting() {
        // Setting this state makes controlOpen and connectRunnable skip a second attempt while one is
        // in progress.
        LogUtils.dTag(TAG, "onConnecting: ");
        currentConnectType = ReConnectType.TCP_CONNECTION_IN_RECONNECT;
    }

    /**
     * Marks the channel connected and zeroes the failure counter used by onTcpConnectFail; the
     * handshake still has to be sent through handshake.
     */
    @Override
    public void onTcpConnect() {
        LogUtils.dTag(TAG, "onTcpConnect: ");
        currentConnectType = ReConnectType.TCP_CONNECTION_CONNECTED;
        mRestartErrorNum = 0;
    }

    @Override
    public void onTcpConnectFail(int connectType) {
        LogUtils.eTag(TAG, "控制通道链接失败, connect type : " + connectType);
        // Setting CLOSE lets setReConnect or a queued connectRunnable start another attempt.
        currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
        // This stops the reconnect only when the counter equals 3, which is the fourth consecutive
        // failure. The counter is then 4, so later failures skip this until onTcpConnect or
        // connectRunnable resets it to 0.
        if (mRestartErrorNum == 3) {
            LogUtils.eTag(TAG, "多次尝试重连控制通道失败，停止重连" + ", 尝试重连次数: " + mRestartErrorNum);
            stopReConnect();
            if (socketLifecycleListener != null) {
                // The listener receives the connectType reported by the failed attempt, not one of
                // the RE_CONNECT codes.
                socketLifecycleListener.onReConnect(connectType);
            }
        }
        mRestartErrorNum++;
    }

    @Override
    public void onClose() {
        LogUtils.iTag(TAG, "控制通道已关闭。");
        // A normal close resets the state to CLOSE, so a later setReConnect may start a run.
        currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
        if (socketLifecycleListener != null) socketLifecycleListener.onClose();
    }

    @Override
    public void errorOnWrite(Exception e) {
        LogUtils.eTag(TAG, android.util.Log.getStackTraceString(new Throwable("控制通道写入异常,移除心跳延时检测.")));
        // Setting CLOSE and cancelling the heartbeat and its timeout together mean a dead socket
        // yields one onError here rather than a second one from the heartbeat timeout.
        currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
        cancelHeartbeatRunnable();
        if (socketLifecycleListener != null) {
            socketLifecycleListener.onError();
        }
    }

    @Override
    public void errorOnRead(Exception e) {
        LogUtils.eTag(TAG, android.util.Log.getStackTraceString(new Throwable("控制通道读取异常，移除心跳延时检测。")));
        // Handled the same way as errorOnWrite.
        currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
        cancelHeartbeatRunnable();
        if (socketLifecycleListener != null) {
            socketLifecycleListener.onError();
        }
    }

    @Override
    public void onMessage(Message message) {
        // Only type 2, the handshake reply, and type 17, the heartbeat reply, change this object's
        // state; every other known type decodes its payload with the matching fromMsg or Gson and
        // calls one listener method, and is ignored when that listener is null. Unknown types are
        // only logged.
        short messageType = message.getMsgType();
        switch (messageType) {
            case 2:
                //0x2 Handshake response
                if (mHandler != null) {
                    LogUtils.iTag(TAG, "接受到握手报文，移除定时检测。");
                    // The 3 s handshake timeout is removed first, so a slow rejection does not
                    // also report onError.
                    mHandler.removeCallbacks(mHandshakeTimeOutRunnable);
                    mHandshakeTimeOutRunnable = null;
                }
                Gson gson = new Gson();
                HandshakeStatus handshakeStatus = gson.fromJson(message.getLoadString(), HandshakeStatus.class);
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onHandshakeResponse(handshakeStatus);
                    // A code other than "200" sets CLOSE, closes the connection and returns before
                    // handshakeDone is set, so input stays blocked. This check runs only while a
                    // listener is set.
                    if (!TextUtils.equals("200", handshakeStatus.Code)) {
                        currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
                        if (tcpLongConnection != null && tcpLongConnection.isConnected()) {
                            tcpLongConnection.close();
                        }
                        return;
                    }
                }
                LogUtils.iTag(TAG, "控制通道握手成功。");
                // Messages held in the connection's cache are written in list order straight
                // through getWriter().
                ArrayList<Message> cacheMessage = tcpLongConnection.getCacheMessage();
                if (cacheMessage.size() > 0) {
                    for (int i = 0; i < cacheMessage.size(); i++) {
                        LogUtils.iTag(TAG, "重新发送信令: " + cacheMessage.get(i).toString());
                        tcpLongConnection.getWriter().writeMessage(cacheMessage.get(i));
                    }
                }
                // compareAndSet allows one successful handshake per connection: setReConnect and
                // closeControlChannel reset the flag, and a second success reply without that
                // reset throws.
                if (!handshakeDone.compareAndSet(false, true)) {
                    LogUtils.eTag(TAG, "onMessage: MSG_TYPE_HANDSHAKE_RESPONSE");
                    throw new RuntimeException("receive wrong handshake response");
                }
                // Starts the heartbeat loop: the first heartbeat goes out at once, each send arms
                // an 8 s reply timeout, and each reply reposts the sender after HEARTBEAT_INTERVAL
                // seconds.
                heartResponseTimeOut = new SocketResponseTimeOutRunnable("控制通道心跳");
                mSendControlHeartRunnable = new SendControlHeartRunnable();
                mHandler.post(mSendControlHeartRunnable);
                break;
            case 4:
                //0x4 Run App Response
                gson = new Gson();
                StartAppStatus startAppStatus = gson.fromJson(message.getLoadString(), StartAppStatus.class);
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onStartAppResponse(startAppStatus);
                }
                break;
            case 8:
                //0x8 Query Sensors Request
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onQuerySensors();
                }
                break;
            case 5:
                //0x5 Monitor Sensor Request
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onMonitorSensor(SensorMonitorRequest.fromMsg(message));
                }
                break;
            case 7:
                //0x7 Stop Monitor Request
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onStopMonitorSensor(StopMonitor.fromMsg(message));
                }
                break;
            case 10:
                //0xa get default sensor
                DefaultSensorType defaultSensorType = DefaultSensorType.fromMsg(message);
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onGetDefaultSensor(defaultSensorType);
                }
                break;
            case 17:
                // heartbeat
                if (heartResponseTimeOut != null) {
                    mHandler.removeCallbacks(heartResponseTimeOut);
                }
                // Worked example: with the 5 s interval a heartbeat is written, its reply arrives
                // 40 ms later, mHeartbeatDelay becomes 40 and the next heartbeat is posted 5000 ms
                // out; with no reply within 8000 ms the timeout runs instead.
                mHeartbeatDelay = System.currentTimeMillis() - mSendHeartbeatTime;

                LogUtils.dTag(TAG, "onHeartbeat");
                if (mSendControlHeartRunnable != null) {
                    // Reposted only while the loop is live; cancelHeartbeatRunnable nulls the
                    // field, so a late reply does not restart it.
                    mHandler.postDelayed(mSendControlHeartRunnable, 1000 * HEARTBEAT_INTERVAL);
                }
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onHeartbeat();
                }
                break;
            case 18:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onScreenChange(ScreenChange.fromMsg(message));
                }
                break;
            case 21:
                // The raw message is passed on, and decoding is left to the VibratorListener.
                if (vibratorListener != null) {
                    vibratorListener.onVibrator(message);
                }
                break;
            case 22:
                if (vibratorListener != null) {
                    vibratorListener.onVibratorCancel();
                }
                break;
            case 23:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onTakePicture();
                }
                break;
            case 28:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onTakeVideo(TakeVideo.fromMsg(message));
                }
                break;
            case 32:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onKickOffLine();
                }
                break;
            case 33:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenCameraPreview(OpenCameraPreview.fromMsg(message));
                }
                break;
            case 34:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onCloseCamera();
                }
                break;
            case 37:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onShowKeyBoard(OpenKeyBoard.fromMsg(message));
                }
                break;
            case 38:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onHideKeyBoard();
                }
                break;
            case 44:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onScan(message);
                }
                break;
            case 46:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onGetLocation();
                }
                break;
            case 49:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenOrCloseRecord(OpenOrCloseRecordMsg.fromMsg(message));
                }
                break;
            case 50:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onSdkUseCamera(SdkUseCameraMsg.fromMsg(message));
                }
                break;
            case 52:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenMapMarker(OpenMapMsg.fromMsg(message));
                }
                break;
            case 53:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenMapSelect(OpenMapMsg.fromMsg(message));
                }
                break;
            case 56:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onBackHome();
                }
                break;
            case 57:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenPoiSearch();
                }
                break;
            case 59:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onMobilePhoneFileManager();
                }
                break;
            case 63:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onUploadPhoneContacts(UploadPhoneContactsMessage.fromMsg(message));
                }
                break;
            case 61:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onOpenPhoneSms(PhoneSmsMsg.fromMsg(message));
                }
                break;
            case 65:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onUnreadMessage(ShowUnreadMessageObj.fromMsg(message));
                }
                break;
            case 66:
                if (socketLifecycleListener != null) {
                    socketLifecycleListener.onShowStateBarUnreadMsgNum(StateBarUnreadMsgNumObj.fromMsg(message));
                }
                break;
            default: {
                // Unknown types are logged and otherwise dropped, without closing the connection.
                LogUtils.eTag(TAG, "Unknown message");
            }
        }
    }

    /**
     * Re-registers every stored listener with SENSOR_DELAY_GAME and leaves the map unchanged; it
     * undoes pauseEventListener.
     */
    private void resumeEventListener() {
        for (int i = 0; i < sensorEventListeners.size(); i++) {
            int key = sensorEventListeners.keyAt(i);
            InnerSensorEventListener eventListener = sensorEventListeners.get(key);
            if (eventListener != null) {
                if (sensorManager != null) {
                    sensorManager.registerListener(eventListener, eventListener.getSensor(), android.hardware.SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    /**
     * Unregisters every stored listener but keeps the entries, so resumeEventListener can restore
     * them.
     */
    private void pauseEventListener() {
        for (int i = 0; i < sensorEventListeners.size(); i++) {
            int key = sensorEventListeners.keyAt(i);
            InnerSensorEventListener eventListener = sensorEventListeners.get(key);
            if (eventListener != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(eventListener, eventListener.getSensor());
                }
            }
        }
    }

    /**
     * Unlike pauseEventListener, entries are removed as well, so a later startMonitorSensor
     * registers that type afresh.
     */
    private void clearEventListener() {
        // From the last down: removing an entry moves the later ones down an index.
        for (int i = sensorEventListeners.size() - 1; i >= 0; i--) {
            int key = sensorEventListeners.keyAt(i);
            InnerSensorEventListener eventListener = sensorEventListeners.get(key);
            if (eventListener != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(eventListener, eventListener.getSensor());
                }
                sensorEventListeners.remove(key);
            }
        }
    }


    /**
     * 发送地图选取位置的结果
     */
    public void sendMapSelectResult(int type, String version, double lon, double lat, String coordsys, String country, String areaCode, String city, String cityCode, String address, String adcode, String addressUri, String timeZone, String name, String mapLevel, int radius, double utcOffset) {

        // All values go into one MapSelectResultObj; the write has no null or connection check, so
        // a connection object must exist.
        MapSelectResultObj msgObj = new MapSelectResultObj(type, version, lon, lat, coordsys, country, areaCode, city, cityCode, address, adcode, addressUri, timeZone, name, mapLevel, radius, utcOffset);
        LogUtils.iTag(TAG, "发送选取位置报文" + msgObj.toString());
        MapSelectResultMsg resultMsg = MapSelectResultMsg.from(msgObj);
        tcpLongConnection.writeMessage(resultMsg);
    }

    /**
     * 发送poi搜索，。
     * @param type
     * @param lon
     * @param lat
     * @param text
     */
    public void sendPoiSearchResult(int type, double lon, double lat, String text) {
        // Written without null or connection checks, like sendMapSelectResult.
        PoiSearchResultObj msgObj = new PoiSearchResultObj(type, lon, lat, text);
        LogUtils.iTag(TAG, "发送选取位置报文" + msgObj.toString());
        PoiSearchResultMsg resultMsg = PoiSearchResultMsg.from(msgObj);
        tcpLongConnection.writeMessage(resultMsg);
    }

    public void sendScanResult(int type, int tag, String content, String message) {
        // The object is built and logged even without a connection; only the write depends on one
        // existing.
        ScanResultObj msgObj = new ScanResultObj(type, tag, content, message);
        LogUtils.iTag(TAG, "发送扫码结果" + msgObj.toString());
        if (tcpLongConnection != null) {
            ScanResultReq req = ScanResultReq.from(msgObj);
            tcpLongConnection.writeMessage(req);
        }
    }

    /**
     * send has vibrator
     * @param hasVibrator
     */
    public void sendHasVibrator(boolean hasVibrator) {
        // Tells the cloud phone whether this device has a vibrator; needs tcpLongConnection to
        // exist.
        HasVibratorReq.from(new HasVibratorObj(hasVibrator));
        tcpLongConnection.writeMessage(HasVibratorReq.from(new HasVibratorObj(hasVibrator)));
    }

    /**
     * send has amplitude control
     * @param hasAmplitudeControl
     */
    public void sendHasAmplitudeControl(boolean hasAmplitudeControl) {
        // Same pattern as sendHasVibrator, for amplitude control.
        HasAmplitudeControlReq req = HasAmplitudeControlReq.from(new HasAmplitudeControlObj(hasAmplitudeControl));
        tcpLongConnection.writeMessage(req);
    }

    /**
     * send took video info
     * @param videoPath
     */
    public void sendTakeVideoResult(String videoPath) {
        // A null or empty path sends TakeVideoObj(201) in place of a result;
        // sendTakePictureResponse follows a similar rule with code 201 and 200.
        TakeVideoObj msgObj = null;
        if (TextUtils.isEmpty(videoPath)) {
            msgObj = new TakeVideoObj(201);
        } else {
            msgObj = new TakeVideoObj(videoPath);
        }
        if (tcpLongConnection != null) {
            tcpLongConnection.writeMessage(TakeVideoResponse.from(msgObj));
        }
    }

    /**
     * 向云手机发送位置数据
     * @param isOnce
     * @param type
     * @param longitude
     * @param latitude
     * @param heading
     * @param altitude
     * @param speed
     * @param extra
     * @param message
     */
    public void sendLocationResult(boolean isOnce, int type, double longitude, double latitude, float heading, double altitude, float speed, String extra, String message) {
        // isOnce is passed to LocationMsg.from beside the object rather than stored in it; the log
        // line shows every value sent.
        LocationObj msgObj = new LocationObj(type, longitude, latitude, heading, altitude, speed, extra, message);
        LogUtils.iTag(TAG, "发送定位报文 longitude=" + longitude + " latitude=" + latitude + " bearing = " + heading + " altitude =" + altitude + " speed = " + speed + " description = " + extra + " isOnce = " + isOnce);
        LocationMsg locationMsg = LocationMsg.from(isOnce, msgObj);
        tcpLongConnection.writeMessage(locationMsg);
    }

    /**
     * 向云手机端发送文件上传成功的地址
     * @param url
     */
    public void sendFileUpload(String url, String filename) {
        // The payload is a map with the keys url and filename, written only when a connection
        // object exists.
        if (tcpLongConnection != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("url", url);
            map.put("filename", filename);
            UploadFileMsg uploadFileMsg = new UploadFileMsg(map);
            tcpLongConnection.writeMessage(uploadFileMsg);
        }
    }

    /**
     * 添加自定义app，向云手机端发送自定义Apk的上传路径
     * @param apkDownloadLink apk 的下载链接
     */
    public void sendApkUpload(String apkDownloadLink, String apkName) {
        // Called by the upload receiver when a link arrives; the payload keys are url and appname.
        if (tcpLongConnection != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("url", apkDownloadLink);
            map.put("appname", apkName);
            UploadApkMsgC2S uploadApkMsgC2S = new UploadApkMsgC2S(map);
            tcpLongConnection.writeMessage(uploadApkMsgC2S);
        }
    }

    /**
     * 分包发送 Jpeg 数据，每包首字节标记是否为最后一包
     * @param data
     */
    public void sendJpegUpload(JpegDataConnection jpegDataConnection, byte[] data) {
        // Splits data into chunks of 10240 bytes, sends each as one UploadJpgMsg whose first byte
        // is the marker (0 while more follow, 1 for the last), then sends an empty UploadJpgMsg.
        // Worked: 25000 bytes gives two 10240-byte chunks marked 0, a 4520-byte chunk marked 1,
        // then the empty message. Empty data sends only the empty message.
        LogUtils.iTag(TAG, "send Jpeg data, data size" + data.length);
        int currentLength = 0;
        byte[] bytes = null;
        byte[] pictureDatas = null;
        UploadJpgMsg uploadJpgMsg = null;
        // currentLength grows by a full chunk even after the short last chunk, which pushes it
        // past data.length and ends the loop.
        while (currentLength < data.length) {
            int surplusLength = data.length - currentLength;
            LogUtils.dTag("sendJpegUpload", "sendJpegUpload: surplusLength = " + surplusLength);
            LogUtils.dTag("senddJpegUpload", "sendJpegUpload: currentLength = " + currentLength);
            if (surplusLength < 0) {
                LogUtils.dTag("sendJpegUpload", "sendJpegUpload: continue");
                break;
            }
            byte[] finallyData = null;
            int dataLength = PIC_PACKAGE_LENGTH;
            // Exactly 10240 remaining bytes counts as the last chunk, so a 10240-byte image is
            // sent as one chunk marked 1.
            if (surplusLength <= PIC_PACKAGE_LENGTH) {
                dataLength = surplusLength;
                finallyData = lastData;
                // Only the last chunk sets bytes, so earlier chunks go through pictureDatas
                // because bytes is still null for them.
                bytes = new byte[surplusLength + 1];

            } else {
                finallyData = andData;
                pictureDatas = new byte[PIC_PACKAGE_LENGTH + 1];
            }
            if (bytes != null) {
                System.arraycopy(finallyData, 0, bytes, 0, 1);
                System.arraycopy(data, currentLength, bytes, 1, dataLength);
                uploadJpgMsg = new UploadJpgMsg(bytes);
            } else {
                System.arraycopy(finallyData, 0, pictureDatas, 0, 1);
                System.arraycopy(data, currentLength, pictureDatas, 1, dataLength);
                uploadJpgMsg = new UploadJpgMsg(pictureDatas);
            }
            LogUtils.iTag("sendJpegUpload", "sendJpegUpload uploadJpgMsg: " + uploadJpgMsg);
            jpegDataConnection.writeMessage(uploadJpgMsg);
            currentLength += PIC_PACKAGE_LENGTH;
        }
        // The trailing zero-length message follows the chunks on every call.
        uploadJpgMsg = new UploadJpgMsg(new byte[0]);
        jpegDataConnection.writeMessage(uploadJpgMsg);
    }

    /**
     * 向云手机发送使用摄像头的结果
     * @param type
     */
    public void sendUseCameraResult(int type) {
        LogUtils.iTag(TAG, "");
        if (tcpLongConnection != null) {
            Map<String, Object> map = new HashMap<>();
            // The type is sent negated: passing 1 puts -1 under the type key.
            map.put("type", -type);
            UseCameraResultMsg request = new UseCameraResultMsg(map);
            tcpLongConnection.writeMessage(request);
        }
    }

    /**
     * 向云手机发送拍照的结果
     * @param serverUrl
     */
    public void sendTakePictureResponse(String serverUrl) {
        if (tcpLongConnection != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("url", serverUrl);
            // Code 200 goes with a non-empty URL and 201 with a null or empty one, since
            // StringUtils.isEmpty treats both the same.
            map.put("code", StringUtils.isEmpty(serverUrl) ? 201 : 200);
            TakePictureResponseMsg takePictureResponse = new TakePictureResponseMsg(map);
            tcpLongConnection.writeMessage(takePictureResponse);
        }
    }

    /**
     * 发送 键盘所占的高度
     * @param ratio
     */

    public void sendKeyBoardHeight(int ratio) {
        // Like the other keyboard senders, the value is dropped while disconnected or before the
        // handshake.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                ModifyKeyBoardHeightC2S clientReq = new ModifyKeyBoardHeightC2S(ratio);
                tcpLongConnection.writeMessage(clientReq);
            }
        }
    }

    /**
     * 发送键盘关闭消息
     */
    public void sendClientCloseKeyBoard() {
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                ClientCloseKeyBoardC2S clientReq = new ClientCloseKeyBoardC2S();
                tcpLongConnection.writeMessage(clientReq);
            }
        }
    }

    /**
     * 向云手机端发送 本机的键盘输入的数据
     * @param text
     */
    public void sendKeyBoardData(String text) {
        // The text is sent as one message; nothing is queued when the handshake has not yet
        // succeeded.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                SendKeyBoardDataC2S sendKeyBoardDataRequest = new SendKeyBoardDataC2S(text);
                tcpLongConnection.writeMessage(sendKeyBoardDataRequest);
            }
        }
    }

    /**
     * 向云手机端发送 本机的键盘的控制按键
     * @param keyCode
     */
    public void sendKeyBoardControlData(int keyCode) {
        // Control keys follow the same gating as keyboard text.
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                SendControlDataC2S controlDataReq = new SendControlDataC2S(keyCode);
                tcpLongConnection.writeMessage(controlDataReq);
            }
        }
    }

    /**
     * 向云手机端发送 本机的键盘删除了哪几个字
     * @param size
     */
    public void sendKeyBoardDelImage(int size) {
        if (tcpLongConnection != null) {
            if (tcpLongConnection.isConnected()) {
                if (!handshakeDone.get()) {//没有握手,停止后续相关操作
                    return;
                }
                SendDelImageC2S deleteImagesRequest = new SendDelImageC2S(size);
                tcpLongConnection.writeMessage(deleteImagesRequest);
                try {
                    // The calling thread sleeps 5 ms after writing, so back-to-back calls from one
                    // thread are at least that far apart; an interrupt only prints the trace.
                    Thread.sleep(5);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * sdk 公开接口，用于拍照和录像结果
     */
    public void sendSdkPhotoOrVideo(SdkUserCameraResultObj obj) {
        // Written without a connection-state check, then the calling thread sleeps 5 ms as in
        // sendKeyBoardDelImage.
        if (tcpLongConnection != null) {
            tcpLongConnection.writeMessage(SdkUserCameraResponse.from(obj));
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * 向云手机发送 视频链接
     * @param videoId
     */
    public void sendUserPushVideo(String videoId) {

        // The payload holds the id under the key videoID and is written only when a connection
        // object exists.
        Map<String, Object> map = new HashMap<>();
        map.put("videoID", videoId);
        if (tcpLongConnection != null) {
            tcpLongConnection.writeMessage(new UserPushVideoC2S(map));
        }
    }

    public void setReConnect() {
        // This uses the same lock as connectRunnable and closeControlChannel, so starting, running and
        // closing a connection attempt cannot interleave.
        synchronized (lock) {
            LogUtils.iTag(TAG, "控制通道开始准备重连, isStartReConnect: " + isStartReConnect + ", currentConnectType = " + currentConnectType);
            // A run starts only from CLOSE and when none is active; it clears heartbeat state and
            // handshakeDone so the next handshake reply is accepted, then queues the first attempt
            // without delay.
            if (!isStartReConnect && currentConnectType == ReConnectType.TCP_CONNECTION_CLOSE) {
                isStartReConnect = true;
                cancelHeartbeatRunnable();
                handshakeDone.set(false);
                openSocketChannel();
            } else {
                LogUtils.iTag(TAG, "控制通道已经重连。");
            }
        }
    }

    BroadcastReceiver uploadResultBroadCast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The link and name come from extras; a missing or empty link is ignored, while the
            // name is passed on even when null.
            if (intent.getAction().equalsIgnoreCase(UPLOAD_RESULT_ACTION)) {
                String link = intent.getStringExtra("apk_download_link");
                String apkName = intent.getStringExtra("download_apk_name");
                com.blankj.utilcode.util.LogUtils.iTag(TAG, "upload_apk 接收 apk_download_link == " + link);
                if (!TextUtils.isEmpty(link)) {
                    sendApkUpload(link, apkName);
                }
            }
        }
    };

    /**
     * Removes and forgets both heartbeat runnables and resets the measured delay to -1; a second
     * call only resets the delay again.
     */
    private void cancelHeartbeatRunnable() {
        if (mSendControlHeartRunnable != null) {
            mHandler.removeCallbacks(mSendControlHeartRunnable);
            mSendControlHeartRunnable = null;
        }
        if (heartResponseTimeOut != null) {
            mHandler.removeCallbacks(heartResponseTimeOut);
            heartResponseTimeOut = null;
        }
        mHeartbeatDelay = -1;
    }

    /**
     * Guards connectRunnable, setReConnect and closeControlChannel; the connection callbacks write
     * currentConnectType outside it.
     */
    private final Object lock = new Object();
    /**
     * A backoff retry as posted on the ControlHandler thread, so stopReConnect can remove it.
     */
    private final Runnable reConnectRunnable = () -> openSocketChannel();
    /**
     * Runs on POOL under lock and reuses the existing tcpLongConnection, so it needs controlOpen
     * to have run. On success during a run it marks CONNECTED, resets the backoff and error
     * counter, and reports RE_CONNECT_SUCCESS before onConnect; on failure it schedules the next
     * retry or gives up.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                LogUtils.iTag(TAG, "控制通道当前状态,  currentConnectType = " + currentConnectType);
                // Skips when a connection is live or an attempt is already underway.
                if (currentConnectType == ReConnectType.TCP_CONNECTION_IN_RECONNECT
                        || currentConnectType == ReConnectType.TCP_CONNECTION_CONNECTED) {
                    LogUtils.iTag(TAG, "synchronized return");
                    return;
                }
                mIsConnectTimeOut = false;
                boolean result = tcpLongConnection.open();
                // A success with no active run sends no callbacks here; the state then comes only
                // from the connection's own callbacks.
                if (result) {
                    if (isStartReConnect) {
                        if (socketLifecycleListener != null) {
                            LogUtils.iTag(TAG, "控制通道重连成功.");
                            currentConnectType = ReConnectType.TCP_CONNECTION_CONNECTED;
                            isStartReConnect = false;
                            waitTime = 0;
                            mRestartErrorNum = 0;
                            nextConnectWaitTime = 1;
                            socketLifecycleListener.onReConnect(RE_CONNECT_SUCCESS);
                            socketLifecycleListener.onConnect();
                        }
                    }
                }
                else {
                    LogUtils.eTag(TAG, "Reconnect control channel fail, isStartReConnect = " + isStartReConnect);
                    if (isStartReConnect) {
                        if (socketLifecycleListener != null) {
                            // Worked backoff: failures schedule delays of 1, 2, 4, 8, 16, 32, 32
                            // and 32 s, taking waitTime to 1, 3, 7, 15, 31, 63, 95 and 127; the
                            // ninth failure finds 127 not below 120 and reports
                            // RE_CONNECT_TIME_OUT.
                            if (reConnectTimeOut > waitTime) {
                                waitTime += nextConnectWaitTime;
                                LogUtils.eTag(TAG, "控制通道下一次重连间隔: " + nextConnectWaitTime);
                                mHandler.postDelayed(reConnectRunnable,
                                        nextConnectWaitTime * 1000);
                                // Doubling stops once the delay reaches 32, because 16 doubles
                                // past 30 and 32 is not below it, so later retries wait 32 s each.
                                if (nextConnectWaitTime < 30) {
                                    nextConnectWaitTime *= 2;
                                }
                            }
                            else {
                                LogUtils.eTag(TAG, "控制通道重连超时.");
                                // mIsConnectTimeOut lets releaseConnectTime start a new run after
                                // this give-up; the next connectRunnable clears it.
                                mIsConnectTimeOut = true;
                                socketLifecycleListener.onReConnect(RE_CONNECT_TIME_OUT);
                                waitTime = 0;
                                mRestartErrorNum = 0;
                                nextConnectWaitTime = 1;
                                isStartReConnect = false;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Starts a new reconnect run when the last one timed out or none is active, then zeroes the
     * backoff so the next failure waits 1 s again; setReConnect still requires the state to be
     * CLOSE.
     */
    public void releaseConnectTime() {
        LogUtils.iTag(TAG, "重连是否超时： " + mIsConnectTimeOut + ", isStartReConnect = " + isStartReConnect);
        if (mIsConnectTimeOut || !isStartReConnect) {
            setReConnect();
        }
        resetReConnectTime();
    }

    public void stopReConnect() {
        LogUtils.iTag(TAG, "stopReConnect: 停止重连控制通道，isStartReConnect = " + isStartReConnect);
        // A retry that has already been posted is removed, so it does not reopen the channel.
        // Clearing isStartReConnect means an attempt already running no longer schedules further
        // retries or calls onReConnect.
        if (isStartReConnect) {
            mHandler.removeCallbacks(reConnectRunnable);
            resetReConnectTime();
            isStartReConnect = false;
        }
    }

    /**
     * Resets only the backoff timing; isStartReConnect and mRestartErrorNum are left as they are.
     */
    public void resetReConnectTime() {
        waitTime = 0;
        nextConnectWaitTime = 1;
    }

    /**
     * 关闭通道
     */
    public void closeControlChannel() {
        // Under the lock it stops any reconnect run and the heartbeat, clears handshakeDone and
        // forces CLOSE before closing the socket, so a connectRunnable queued later sees CLOSE and
        // may open the connection again.
        synchronized (lock) {
            LogUtils.iTag(TAG, "关闭控制通道连接。");
            stopReConnect();
            cancelHeartbeatRunnable();
            handshakeDone.set(false);
            currentConnectType = ReConnectType.TCP_CONNECTION_CLOSE;
            if (tcpLongConnection != null && tcpLongConnection.isConnected()) {
                tcpLongConnection.close();
            }
        }
    }

    /**
     * CLOSE is the only state from which setReConnect starts a reconnect and connectRunnable opens a
     * connection.
     */
    enum ReConnectType {
        /**
         * Set by onTcpConnect and by a successful reconnect in connectRunnable.
         */
        TCP_CONNECTION_CONNECTED,
        /**
         * Set by onConnecting while an attempt is underway.
         */
        TCP_CONNECTION_IN_RECONNECT,
        /**
         * Set by each failure, read or write error, close, rejected handshake and
         * closeControlChannel.
         */
        TCP_CONNECTION_CLOSE,
    }

    //把心跳 当成一个 Runnable 移到 开启一个 HandlerThread 然后通过这个维护

    /**
     * 发送检测控制通道 心跳
     */
    class SendControlHeartRunnable implements Runnable {

        /**
         * Sends nothing when the connection is gone, and the loop then stops, since only a
         * heartbeat reply reposts this runnable; the reply timeout is armed only while
         * heartResponseTimeOut is set.
         */
        @Override
        public void run() {
            if (tcpLongConnection != null && tcpLongConnection.isConnected()) {
                tcpLongConnection.writeMessage(new HeartbeatC2S());
                mSendHeartbeatTime = System.currentTimeMillis();
                if (heartResponseTimeOut != null) {
                    mHandler.postDelayed(heartResponseTimeOut, 8000);
                }
            }
        }
    }

    /**
     * Shared by the handshake and heartbeat timeouts; useType only labels the log line.
     */
    class SocketResponseTimeOutRunnable implements Runnable {
        String useType;

        public SocketResponseTimeOutRunnable(String type) {
            useType = type;
        }

        @Override
        public void run() {
            LogUtils.iTag(TAG, useType + "，响应超时，isStartReConnect = " + isStartReConnect + ", handshakeDone.get() = " + handshakeDone.get());
            // The channel is closed only after a handshake has succeeded and while no reconnect
            // run is active, so a handshake timeout reports onError without closing; onError goes
            // to the listener whenever one is set.
            if (!isStartReConnect && handshakeDone.get()) {
                closeControlChannel();
            }
            if (socketLifecycleListener != null) {
                socketLifecycleListener.onError();
            }
        }
    }

    /**
     * A static nested class that reaches the observer only through its field, and keeps its Sensor
     * so unregister calls can name it.
     */
    static class InnerSensorEventListener implements SensorEventListener {
        private SocketLifecycleObserver lifecycleObserver;
        private Sensor sensor;

        public InnerSensorEventListener(SocketLifecycleObserver lifecycleObserver, Sensor sensor) {
            this.lifecycleObserver = lifecycleObserver;
            this.sensor = sensor;
        }

        public SocketLifecycleObserver getLifecycleObserver() {
            return lifecycleObserver;
        }

        public Sensor getSensor() {
            return sensor;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            lifecycleObserver.updateSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            lifecycleObserver.updateSensorAccuracy(sensor, accuracy);
        }
    }

    private void createEventListener() {
    }

    /**
     * 开启 Jpeg传输
     */
    public void openJpegConnection(byte[] bytes) {
        // Opens a new JpegDataConnection to the server address on an RxJava io thread and, when
        // open returns true, uploads bytes over it on an io thread. The new connection also
        // replaces mJpegDataConnection.
        LogUtils.iTag(TAG, "open jpeg connection.");
        Observable.create(new ObservableOnSubscribe<JpegDataConnection>() {
                    @Override
                    public void subscribe(ObservableEmitter<JpegDataConnection> emitter) throws Throwable {
                        mJpegDataConnection = new JpegDataConnection(serverIP, serverPort);
                        LogUtils.iTag(TAG, "Jpeg connection open.");
                        boolean openResult = mJpegDataConnection.open();
                        if (openResult) {
                            emitter.onNext(mJpegDataConnection);
                            emitter.onComplete();
                        }
                        else {
                            // A failed open reaches the error consumer, which only logs the
                            // message; there is no retry.
                            emitter.onError(new Exception("连接失败"));
                        }
                    }
                }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(jpegDataConnection -> {
                    LogUtils.iTag(TAG, "Jpeg connection open success.");
                    sendJpegUpload(jpegDataConnection, bytes);
                }, error -> {
                    LogUtils.iTag(TAG, "Jpeg connection open fail, message: " + error.getMessage());
                }, () -> {

                });

    }
}
