/*
 * Keeps the state behind the cloud phone screen and talks to the web service on its behalf.
 * Retrofit calls report connect, heartbeat and disconnect status, poll the phone's state for
 * reconnects, run a stop-then-start restart, fetch the phone list and permissions, and upload push
 * tokens and a hashed contacts file. Results reach the screen through LiveData fields and the
 * RequestPhoneCallBack and UploadContactsCallBack interfaces. A second part runs an RTMP camera
 * stream. initRtmp adds a hidden SurfaceView, surfaceChanged starts the preview, and the first
 * onStartPreviewed starts the stream. Errors, light and facing changes are posted as
 * PhoneRtmpCameraState.
 */
package com.belvonor.cloudphone.ui.phone;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.message.pojo.OpenCameraPreview;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.CloudPhoneContents.EventMessageType;
import com.belvonor.cloudphone.content.CloudPhoneContents.HttpResultCode;
import com.belvonor.cloudphone.content.CloudPhoneContents.RtmpVideoPara;
import com.belvonor.cloudphone.content.TipsErrorTypes;
import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.CloudPhone;
import com.belvonor.cloudphone.data.MachineInfo;
import com.belvonor.cloudphone.data.Phone;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.phone.UserPermission;
import com.belvonor.cloudphone.net.BaseHost;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.net.ResultHelper;
import com.belvonor.cloudphone.ui.widget.CameraCustomMenu;
import com.belvonor.cloudphone.utils.Camera1Manager;
import com.belvonor.cloudphone.utils.ContactUtils;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.pedro.encoder.input.video.CameraCallbacks;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance is the RTMP connect checker, the camera callback and the surface holder callback
 * for the RtmpCamera1 it builds in initRtmp, so stream, camera and surface events all land in the
 * overridden methods below.
 */
public class PhoneViewModel extends AndroidViewModel implements ConnectCheckerRtmp, CameraCallbacks,
        SurfaceHolder.Callback {
    /**
     * Log tag for the phone status and channel messages, as opposed to the class-name TAG used
     * elsewhere.
     */
    public static final String CHANNEL_TAG = "channel_tag";

    private static final String TAG = PhoneViewModel.class.getName();
    /**
     * Holds the subscription of the 30-second heartbeat interval. It is cleared before each new
     * heartbeat chain, on DISCONNECT, when the heartbeat reports expiry, and in onCleared.
     */
    private final DefaultDisposablePoolImpl heartDisposablePool;
    private final Context mApplicationContext;
    private CameraCustomMenu mCameracustomMenu;
    /**
     * Id and addresses of the current cloud phone. refreshPhoneList and a successful reconnect
     * check replace it. Every web call that needs the phone id returns early while it is null.
     */
    private PhoneParams phoneParams;
    private CameraHelper.Facing currentCameraFacing = CameraHelper.Facing.BACK;
    /**
     * Posted by sendReconnectPhone with the outcome of the status check, and set to null by
     * updateTempState.
     */
    private MutableLiveData<PhoneActivity.TempState> tempMutableLiveData = new MutableLiveData<>();
    /**
     * Becomes true once a stop-then-start restart finishes with status 200 on both steps, and
     * false when either step fails.
     */
    private final MutableLiveData<Boolean> isRestartCloudPhone = new MutableLiveData<>();
    /**
     * Carries camera errors, flashlight state and facing changes to the screen as
     * PhoneRtmpCameraState values.
     */
    private final MutableLiveData<PhoneRtmpCameraState> mRtmpCameraState = new MutableLiveData<>();

    private final MutableLiveData<UserPermission> mUserPermissionData = new MutableLiveData<>();

    private RtmpCamera1 mRtmpCamera;
    /**
     * Stays null until the first onStartPreviewed after initRtmp or closeRtmp. onCameraButtonClick
     * ignores clicks while it is null.
     */
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private OpenCameraPreview mOpenCameraPreview;
    private ViewGroup mSurfaceViewGroup;
    /**
     * Zero until the first preview picks a size. surfaceChanged then reuses the chosen size
     * instead of the defaults.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Tracks the back camera's flash state. It is forced to false when switching to the front
     * camera and when the stream is released.
     */
    private boolean isOpenLight;
    //是否开始相机切换
    private boolean isStartSwitch;

    /**
     * True from the first STOP_PHONE request until the START_PHONE step completes or either step
     * fails. While it is set, further STOP_PHONE requests are dropped.
     */
    private boolean isSendingClose = false;


    private RequestPhoneCallBack requestPhoneCallBack = null;
    /**
     * 是否正在重连
     */
    private volatile boolean isChecking = false;

    /**
     * 防止重复请求phone列表
     */
    private boolean isRequestPhoneList = false;

    /**
     * Hex MD5 of the last contacts data written to file, or the stored hash that
     * isNeedQueryContacts loads. It is sent along with a successful upload.
     */
    private String mContactsMd5Str = null;

    /**
     * The contacts.txt file last written by getMd5Contacts, or null when there was no data or the
     * write failed.
     */
    private File mContactsFile = null;

    public void setRequestPhoneCallBack(RequestPhoneCallBack requestPhoneCallBack) {
        this.requestPhoneCallBack = requestPhoneCallBack;
    }

    public MutableLiveData<UserPermission> getUserPermissionData() {
        return mUserPermissionData;
    }

    public MutableLiveData<Boolean> getIsRestartCloudPhone() {
        return isRestartCloudPhone;
    }

    /**
     * Keeps the application context, so later calls never hold an Activity.
     */
    public PhoneViewModel(@NonNull Application application) {
        super(application);
        mApplicationContext = application.getApplicationContext();
        heartDisposablePool = new DefaultDisposablePoolImpl();
    }

    public PhoneParams getPhoneParams() {
        return phoneParams;
    }

    public MutableLiveData<PhoneRtmpCameraState> getRtmpCameraState() {
        return mRtmpCameraState;
    }

    public void setPhoneParams(PhoneParams phoneParams) {
        this.phoneParams = phoneParams;
    }

    public LiveData<PhoneActivity.TempState> getTempState() {
        return tempMutableLiveData;
    }

    /**
     * 更新tempState值
     */
    public void updateTempState() {
        // postValue hands the null to the main thread, so observers of getTempState receive null
        // as a reset rather than a check result.
        new Thread(() -> tempMutableLiveData.postValue(null)).start();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        LogUtils.iTag(TAG, "onCleared:");
        mContactsFile = null;
        mContactsMd5Str = null;
        requestPhoneCallBack = null;
        // Only the heartbeat pool is cleared here, which stops the 30-second interval when the
        // screen's ViewModel goes away.
        clearPool();
    }

    private void clearPool() {
        if (heartDisposablePool != null) {
            heartDisposablePool.clearPool();
        }
    }

    /**
     * Reports the given action for the current phone. The result is only logged unless the action
     * is CONNECT or HEARTBEAT. Without a valid token no request is made, but the DISCONNECT pool
     * clearing and the process kill still run.
     */
    protected void sendConnectAction(Action disconnect, boolean killProcess) {
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (tokenDto != null && tokenDto.isValid()) {
            if (phoneParams == null) {
                LogUtils.eTag(TAG, "sendConnectAction:" + "云手机数据为空。" + new Throwable("云手机数据为空"));
                // A valid token with no phone returns here, which also skips the DISCONNECT
                // clearing and the killProcess step below.
                return;
            }
            LogUtils.dTag(TAG, "send connect action: " + disconnect.toString());
            ApiClient.getClient()
                    .create(PhoneService.class)
                    .reportStatus(tokenDto.getJWT(), phoneParams.id, disconnect)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            int code = response.code();
                            if (disconnect.equals(Action.CONNECT)) {
                                LogUtils.iTag(TAG, "向WEB端发送链接成功的状态: " + disconnect.toString() + ", code == " + code);
                                // Any response to CONNECT, whatever its status code, starts the
                                // heartbeat, so one successful CONNECT starts the recurring
                                // HEARTBEAT reports.
                                sendHeart();
                            } else if (disconnect.equals(Action.HEARTBEAT)) {
                                JsonObject json = null;
                                try {
                                    // For an unsuccessful status Retrofit gives a null body, so
                                    // the call throws here. The catch leaves json null, and the
                                    // branch below then revokes upload rights.
                                    byte[] bytes = response.body().bytes();
                                    json = new Gson().fromJson(new String(bytes), JsonObject.class);
                                } catch (Exception e) {
                                    LogUtils.eTag(TAG, "sendConnectAction fromJson: " + e.getMessage());
                                    e.printStackTrace();
                                }
                                // A missing or unparsable body, or one without a "permission"
                                // object (absent or JSON null), revokes upload rights and posts null.
                                if (json == null || !(json.get("permission") instanceof JsonObject)) {
                                    //清空用户数据
                                    UploadPermissionUtil.getInstance().setUploadPermission(false, false);
                                    mUserPermissionData.setValue(null);
                                } else {
                                    try {
                                        // A "permission" object maps to UserPermission. Its file,
                                        // media and app flags become the upload rights, and the
                                        // screen receives the object.
                                        JsonObject perJsonObject = json.getAsJsonObject("permission");
                                        UserPermission userPermission = new Gson().fromJson(perJsonObject.toString(), UserPermission.class);
                                        LogUtils.dTag(TAG, "user permission " + userPermission.toString());
                                        mUserPermissionData.setValue(userPermission);
                                        //设置上传权限
                                        UploadPermissionUtil.getInstance().setUploadPermission(userPermission.isFileUpload(), userPermission.isMediaUpload());
                                        UploadPermissionUtil.getInstance().setApkUploadPermission(userPermission.isUploadApp());
                                    } catch (JsonSyntaxException jsonSyntaxException) {
                                        mUserPermissionData.setValue(null);
                                        UploadPermissionUtil.getInstance().setUploadPermission(false, false);
                                        LogUtils.eTag(TAG, "send heartbeat " + jsonSyntaxException.getMessage());
                                        jsonSyntaxException.printStackTrace();
                                    }
                                }

                                //获取过期时间
                                if (json != null && json.get("today_expire_time") != null) {
                                    // The stored individual end time and the server's expire time
                                    // are compared by PhoneApp.isExpire. Only the remote value is
                                    // saved, under "today_expire_time".
                                    String localTime = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "individual_user_end_time", "");
                                    String remoteTime = json.get("today_expire_time").getAsString();
                                    LogUtils.iTag(TAG, "到期时间：" + remoteTime);
                                    PreferenceUtil.put(PhoneApp.getAppContext(), "today_expire_time", remoteTime);
                                    if (PhoneApp.isExpire(localTime, remoteTime)) {
                                        // Stops later heartbeats once the account has expired,
                                        // then notifies subscribers with an EventMessageInfo
                                        // carrying code 504.
                                        heartDisposablePool.clearPool();
                                        //过期失效了
                                        EventBus.getDefault().post(new EventMessageInfo<>(null, 504));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            LogUtils.eTag(TAG, "向WEB端发送链接状态失败，onFailure: " + t.getMessage());
                            // A network failure on a heartbeat is treated like a missing
                            // permission object. Uploads are switched off and the screen gets
                            // null.
                            if (disconnect.equals(Action.HEARTBEAT)) {
                                //请求用户信息失败
                                UploadPermissionUtil.getInstance().setUploadPermission(false, false);
                                mUserPermissionData.setValue(null);
                            }
                        }
                    });
        }
        // Runs after the request is only queued, not answered, so the heartbeat stops right away
        // on disconnect.
        if (disconnect.equals(Action.DISCONNECT)) {
            clearPool();
        }

        if (killProcess) {
            ((PhoneApp) mApplicationContext).stopCurrentService();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 重连请求
     */
    protected void sendReconnectPhone() {
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (tokenDto != null && tokenDto.isValid()) {
            if (phoneParams == null) {
                LogUtils.eTag(TAG, "sendRestartCheckPhone:" + "云手机数据为空。" + new Throwable("云手机数据为空"));
                return;
            }
            // isChecking is volatile and guards against overlapping checks. It is reset on both
            // the result and the error path below.
            if (isChecking) {
                LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("重复发送重连请求")));
                return;
            }
            isChecking = true;
            LogUtils.iTag(TAG, "向WEB端发送云手机重连请求，查询云手机状态。");
            Call<CloudPhone> call = ApiClient.getClient()
                    .create(PhoneService.class)
                    .restartCheckPhone(tokenDto.getJWT(), phoneParams.id);

            Request request = call.request();
            LogUtils.iTag(TAG, "重连请求 headers: " + request.headers() + ", url: " + request.url());
            // The enqueued call is wrapped in an Observable so its result is delivered on the main
            // thread, where LiveData.setValue is allowed, and can be disposed through
            // reconnectDisposablePool.
            Observable<Response<CloudPhone>> observable = Observable.create(emitter -> call.enqueue(new Callback<CloudPhone>() {
                @Override
                public void onResponse(@NonNull Call<CloudPhone> call, @NonNull Response<CloudPhone> response) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }

                @Override
                public void onFailure(@NonNull Call<CloudPhone> call, @NonNull Throwable t) {
                    emitter.onError(t);
                }
            }));
            // Drops any earlier subscription before the new one is added, so at most one check
            // result is delivered.
            reconnectDisposablePool.clearPool();
            observable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> reconnectDisposablePool.addDisposable(disposable))
                    .subscribe(cloudPhoneResponse -> {
                        int code = cloudPhoneResponse.code();
                        PhoneActivity.TempState tempState = new PhoneActivity.TempState();
                        if (code == 200) {
                            LogUtils.iTag(CHANNEL_TAG, "接收WEB端响应，云手机重连请求发送成功，code == " + code);
                            CloudPhone cloudPhone = cloudPhoneResponse.body();
                            if (cloudPhone != null) {
                                String current_connection_status = cloudPhone.getCurrent_connection_status();
                                if (TextUtils.equals(current_connection_status, "connected")) {
                                    LogUtils.iTag(CHANNEL_TAG, "云手机状态为" + current_connection_status + "，可以正常使用。");
                                    tempState.phoneStatus = 0;
                                } else if (TextUtils.equals(current_connection_status, "waiting")) {
                                    LogUtils.iTag(CHANNEL_TAG, "云手机状态为" + current_connection_status);
                                    tempState.phoneStatus = 1;
                                } else {
                                    //其他异常状态
                                    LogUtils.iTag(CHANNEL_TAG, "云手机状态为" + current_connection_status + "，云手机状态异常，退出登录。");
                                    tempState.phoneStatus = 2;
                                }
                                // A 200 response with a body replaces phoneParams with the
                                // server's current id, IP, ports, name and gateway, so later calls
                                // target those values.
                                phoneParams = new PhoneParams(String.valueOf(cloudPhone.getId()),
                                        cloudPhone.getExtranet_ip(),
                                        cloudPhone.getControl_port(),
                                        cloudPhone.getData_port(),
                                        cloudPhone.getName(),
                                        cloudPhone.getGateway_address(),
                                        cloudPhone.getGateway_port()
                                );
                            }
                        } else {
                            LogUtils.iTag(TAG, "接收WEB端响应，云手机重连请求。code == " + code);
                        }
                        // Set for every HTTP response, so a code other than 200 reaches observers
                        // with phoneStatus left at its default value.
                        tempState.restartCheckPhoneResult = code;
                        isChecking = false;
                        tempMutableLiveData.setValue(tempState);
                        LogUtils.iTag(TAG, "云手机重连请求结束。");
                    }, throwable -> {
                        isChecking = false;
                        LogUtils.iTag(CHANNEL_TAG, "云手机重连请求发送失败，" + throwable.getMessage() + ", url: " + request.url());
                        PhoneActivity.TempState tempState = new PhoneActivity.TempState();
                        // A transport failure is reported with HTTP_CONNECT_FAIL in place of an
                        // HTTP status code.
                        tempState.restartCheckPhoneResult = HttpResultCode.HTTP_CONNECT_FAIL;
                        tempMutableLiveData.setValue(tempState);
                    });
        } else {
            LogUtils.eTag(TAG, "不发送重连请求，token失效。");
            EventBus.getDefault().post(new EventMessageInfo<>(null, EventMessageType.TOKEN_UN_VALID));
        }
    }


    /**
     * Holds the subscription of the reconnect check. Field initializers run in the constructor, so
     * it exists before any method can use it.
     */
    DefaultDisposablePoolImpl reconnectDisposablePool = new DefaultDisposablePoolImpl();

    /**
     * 重启云手机
     * <p>
     * isSendingClose 只有在关闭或者开机时设置为true
     */
    protected void sendCloseOrOpenPhone(Action action) {
        if (isSendingClose && action.equals(Action.STOP_PHONE)) {
            return;
        }
        isSendingClose = true;
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (tokenDto != null && tokenDto.isValid()) {
            if (phoneParams == null) {
                LogUtils.eTag(TAG, "sendCloseOrOpenPhone:" + "云手机数据为空。" + new Throwable("云手机数据为空"));
                return;
            }
            LogUtils.i(TAG, "向WEB端发送云手机重启请求, action: " + action);
            // The call is built and enqueued inside the emitter, on an io thread. Its Response is
            // then handled on the main thread.
            Observable.create(emitter -> {
                Call<Void> call = ApiClient.getClient()
                        .create(PhoneService.class)
                        .closeOrOpenPhone(tokenDto.getJWT(), phoneParams.id, action);

                Request request = call.request();
                LogUtils.iTag(TAG, "重启请求 headers: " + request.headers() + ", url: " + request.url());
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        emitter.onError(t);
                    }
                });
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                        // The Observable is untyped, so each item is cast back to the Retrofit
                        // Response to read its status code.
                        int code = ((Response<?>) o).code();
                        if (code == 200) {
                            LogUtils.iTag(TAG, "接收到WEB端云手机重启请求响应,指令" + action + " 发送成功，code == 200");
                            if (action.equals(Action.STOP_PHONE)) {
                                //关机成功，发送开机
                                sendCloseOrOpenPhone(Action.START_PHONE);
                            } else {
                                //开机成功,发送重启成功
                                isRestartCloudPhone.setValue(true);
                            }
                        } else {
                            LogUtils.iTag(TAG, "接收到WEB端云手机重启请求响应，指令" + action + "失败，服务器异常 code == " + code);
                            // A failed step clears the flag at once, so the user can try the
                            // restart again.
                            isSendingClose = false;
                            isRestartCloudPhone.setValue(false);
                        }
                    }, throwable -> {
                        LogUtils.eTag(TAG, "云手机重启请求发送失败，error:" + throwable.getMessage());
                        isSendingClose = false;
                        isRestartCloudPhone.setValue(false);
                        ToastUtils.showToast("服务器异常。");
                    }, () -> {
                        // The completion of the STOP step leaves the flag set. Only the START
                        // step's completion clears it, ending the restart sequence.
                        if (action.equals(Action.START_PHONE)) {
                            isSendingClose = false;
                        }
                    });
        }
    }

    /**
     * WEB端发送心跳
     */
    public void sendHeart() {
        //先立即发送 1次请求
        sendConnectAction(Action.HEARTBEAT, false);
        // Clearing first means a second call replaces the running interval instead of adding a
        // parallel one.
        heartDisposablePool.clearPool();
        // interval emits its first tick only after 30 seconds, which is why one report is sent
        // above first. onError and onComplete are empty, so a failing tick ends the chain without
        // notice.
        Observable.interval(30L, TimeUnit.SECONDS, Schedulers.io())
                .compose(ResultHelper.io_main()).doOnSubscribe(disposable -> heartDisposablePool.addDisposable(disposable)
                ).subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(@NonNull Long aLong) {
                        sendConnectAction(Action.HEARTBEAT, false);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 请求云手机参数
     */
    public void refreshPhoneList() {
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (tokenDto != null && tokenDto.isValid()) {
            if (isRequestPhoneList) {
                return;
            }
            isRequestPhoneList = true;
            LogUtils.iTag(TAG, "向WEB端发送请求，获取云手机列表数据。");
            Call<List<Phone>> call = ApiClient.getClient()
                    .create(PhoneService.class)
                    .getPhoneList(tokenDto.getJWT());
            Request request = call.request();
            LogUtils.iTag(TAG, "getPhoneList onResponse headers: " + request.headers() + ", url: " + request.url());

            call.enqueue(new Callback<List<Phone>>() {
                @Override
                public void onResponse(@NonNull Call<List<Phone>> call, @NonNull Response<List<Phone>> response) {
                    int code = response.code();
                    // LOADING_PHONE_FAILED is the default failure. It covers an empty list, code
                    // 204 and any other status. -1 marks success, and no onFail is sent then.
                    int failCode = TipsErrorTypes.LOADING_PHONE_FAILED;
                    if (code == 200) {
                        LogUtils.iTag(TAG, "WEB服务器成功，获取云手机列表数据code == 200。");
                        List<Phone> phones = response.body();
                        if ((phones != null) && (phones.size() > 0)) {
                            //多个云手机 选择第一个云手机
                            Phone phone = phones.get(0);
                            // Only the first phone in the list is used. For example, for a list of
                            // three phones, the second and third are ignored.
                            phoneParams = new PhoneParams(phone.vm_id, phone.vm_ip,
                                    phone.vm_port, phone.vm_display_port,
                                    phone.vm_info, phone.gatewayAddress, phone.gatewayPort);
                            LogUtils.iTag(CHANNEL_TAG, "云手机: " + phone.toString());

                            String currentConnectionStatus = phone.currentConnectionStatus;
                            if (TextUtils.equals(currentConnectionStatus, "connected")) {
                                LogUtils.iTag(CHANNEL_TAG, "云手机状态为：" + currentConnectionStatus + ", 状态正常，可以直接连接。");
                                if (requestPhoneCallBack != null) {
                                    requestPhoneCallBack.onConnected();
                                }
                                failCode = -1;
                            } else if (TextUtils.equals(currentConnectionStatus, "waiting")) {
                                LogUtils.iTag(CHANNEL_TAG, "云手机状态为：" + currentConnectionStatus);
                                if (requestPhoneCallBack != null) {
                                    requestPhoneCallBack.onWaitConnect();
                                }
                                failCode = -1;
                            } else {
                                LogUtils.eTag(CHANNEL_TAG, "云手机状态为：" + currentConnectionStatus + ",云手机状态异常。");
                                // A phone whose status is neither connected nor waiting still
                                // replaces phoneParams, but it is reported as
                                // RESTART_PHONE_STATUS_ERROR.
                                failCode = TipsErrorTypes.RESTART_PHONE_STATUS_ERROR;
                            }
                        } else {
                            //服务器返回的云手机列表数据异常
                            LogUtils.iTag(CHANNEL_TAG, "服务器返回的云手机列表数据异常. body==null ");
                        }
                    } else if (code == 204) {
                        //用户没有绑定云手机
                        LogUtils.eTag(CHANNEL_TAG, "用户没有绑定云手机，退出登录。code==" + code);
                    } else {
                        LogUtils.eTag(CHANNEL_TAG, "获取云手机列表失败，服务异常。 code=" + code);
                    }
                    if ((requestPhoneCallBack != null) && (failCode != -1)) {
                        requestPhoneCallBack.onFail(failCode);
                    }
                    LogUtils.iTag(TAG, "get phone list, end");
                    // Cleared only after the callbacks run, so a refresh started from within a
                    // callback is dropped by the guard above.
                    isRequestPhoneList = false;
                }

                @Override
                public void onFailure(@NonNull Call<List<Phone>> call, @NonNull Throwable t) {
                    LogUtils.eTag(CHANNEL_TAG, "请求云手机参数失败，" + "url: " + request.url() +
                            ", onFailure: " + t.getMessage());
                    // The guard is released before onFail, so the failure callback may call
                    // refreshPhoneList again.
                    isRequestPhoneList = false;
                    if (requestPhoneCallBack != null) {
                        requestPhoneCallBack.onFail(TipsErrorTypes.SERVER_ERROR);
                    }
                }
            });
        } else {
            LogUtils.eTag(TAG, "refreshPhoneList: token == null.");
            EventBus.getDefault().post(new EventMessageInfo<>(null, EventMessageType.TOKEN_UN_VALID));
        }
    }

    /**
     * 上传推送的token到web端
     */
    public void uploadPushToken(String pushToken) {
        LogUtils.iTag(TAG, "uploadPushToken: ");
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if ((tokenDto == null) || (tokenDto.isValid() == false)) {
            LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("token 失效。")));
            EventBus.getDefault().post(new EventMessageInfo<>(null, EventMessageType.TOKEN_UN_VALID));
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            //pushToken为空
            LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("推送token为空。")));
            return;
        }

        LogUtils.iTag(TAG, "向web端上报推送 token,机型：" + Build.MANUFACTURER.toUpperCase());
        ApiClient.getClient()
                .create(PhoneService.class)
                .uploadPushToken(tokenDto.getJWT(), new MachineInfo(pushToken))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        int code = response.code();
                        if (code == 200) {
                            LogUtils.iTag(TAG, "推送token上传成功，返回码：" + code);
                        } else {
                            LogUtils.eTag(TAG, "推送token上传失败，返回码：" + code);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("上传推送token请求失败")));
                    }
                });
    }

    public void showControlNotification() {
        LogUtils.iTag(TAG, "showControlNotification: ");
    }

    //联系人上传结果回调
    interface UploadContactsCallBack {
        /**
         * Both values are null when nothing was uploaded. On success, the download path and the
         * MD5 of the uploaded file are given.
         */
        void onUploadResult(String downloadUrl, String uploadMd5Value);
    }

    interface RequestPhoneCallBack {
        void onConnected();

        void onFail(int failCode);

        void onWaitConnect();
    }


    /**
     * 是否需要上传联系人
     * 1.本地联系人Md5 与 云端Md5一致，可以不上传
     * <p>
     * 上传成功后返回下载路径
     */
    public void uploadContacts(boolean isNeedContacts, boolean isCloudPhoneQueryUpload, String queryContactsMd5, UploadContactsCallBack uploadContactsCallBack) {
        // Without contact permission, a JSON map with empty "name" and "tel" arrays is hashed,
        // written and always uploaded, so the cloud side gets an empty list.
        if (!isNeedContacts) {
            //没有联系人权限,不读取通讯录，直接处理成[]
            HashMap<String, String[]> stringListHashMap = new HashMap<>();
            stringListHashMap.put("name", new String[]{});
            stringListHashMap.put("tel", new String[]{});
            mContactsFile = getMd5Contacts(new Gson().toJson(stringListHashMap));
            uploadContactsFile(uploadContactsCallBack);
            return;
        }
        //判断是否需要上传联系人信息
        boolean isNeedQuery = isNeedQueryContacts(queryContactsMd5);
        if (!isNeedQuery) {
            if (uploadContactsCallBack != null) {
                uploadContactsCallBack.onUploadResult(null, null);
            }
            return;
        }

        //获取通讯录信息
        ContactUtils.getInstance().queryContacts(mApplicationContext, contactInfos -> {
            String localContactsMd5Str = mContactsMd5Str;
            mContactsFile = getMd5Contacts(contactInfos);
            if (isCloudPhoneQueryUpload || !TextUtils.equals(localContactsMd5Str, mContactsMd5Str)) {
                uploadContactsFile(uploadContactsCallBack);
            }
        });
    }

    /**
     * Returns false only when both hashes are non-empty and equal. For example, cloud "ab12" with
     * stored "ab12" gives false, and cloud "ab12" with stored "" gives true.
     */
    private boolean isNeedQueryContacts(String queryContactsMd5) {

        String localContactsMd5 = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "contacts_md5", "");
        this.mContactsMd5Str = localContactsMd5;
        LogUtils.iTag(TAG, "云端联系人MD5: " + queryContactsMd5 + ", Sp: " + localContactsMd5);
        if (TextUtils.isEmpty(queryContactsMd5)) {
            //云端Md5为空，需要上传
            return true;
        }
        if (TextUtils.isEmpty(localContactsMd5)) {
            return true;
        }
        if (!TextUtils.equals(queryContactsMd5, localContactsMd5)) {
            //云端与本地Md5不一致，需要上传
            return true;
        }
        return false;
    }

    /**
     * Uploads mContactsFile through FileUtil.uploadFile. A null file reports null results at once.
     * An empty file starts no upload and no callback.
     */
    private void uploadContactsFile(UploadContactsCallBack uploadContactsCallBack) {
        if (mContactsFile == null) {
            LogUtils.eTag(TAG, "没有获取到联系人数据。");
            if (uploadContactsCallBack != null) {
                uploadContactsCallBack.onUploadResult(null, null);

            }
            return;
        }
        if (mContactsFile.length() > 0) {
            FileUtil.uploadFile(mApplicationContext, mContactsFile.getPath(), 1,
                    new FileUtil.OnUploadListener() {
                        @Override
                        public void onUploadProgress(double percent) {
                        }

                        @Override
                        public void onUploadSuccess(String filePath) {
                            LogUtils.iTag(TAG, "联系人数据下载路径：" + filePath);
                            if (uploadContactsCallBack != null) {
                                // The hash sent with the path is mContactsMd5Str as it was set for
                                // this file by getMd5Contacts.
                                uploadContactsCallBack.onUploadResult(filePath, mContactsMd5Str);
                            }
                        }

                        @Override
                        public void onUploadFail() {
                            LogUtils.eTag(TAG, "联系人上传失败");
                            //上传失败
                            // The hash stored with the file never reached the cloud: forget it, so the next sync uploads.
                            PreferenceUtil.put(PhoneApp.getAppContext(), "contacts_md5", "");
                            if (uploadContactsCallBack != null) {
                                uploadContactsCallBack.onUploadResult(null, null);
                            }
                        }

                        @Override
                        public void onCutError(IOException e) {

                        }
                    });
        }
    }

    /**
     * Hashes the UTF-8 bytes of the contacts text with MD5, as a hex string in mContactsMd5Str. It
     * writes the same bytes to contacts.txt and returns that file. It returns null for empty input
     * or a failed write.
     */
    private File getMd5Contacts(String contactInfos) {
        if (TextUtils.isEmpty(contactInfos)) {
            mContactsMd5Str = null;
            LogUtils.eTag(TAG, "通讯录数据为空。");
            return null;
        }
        File contactFile = null;
        byte[] datas = contactInfos.getBytes(StandardCharsets.UTF_8);
        //MD5校验, MD5值获取失败的话，MD5为空
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(datas, 0, datas.length);
            byte[] md5Bytes = md.digest();
            //转String
            mContactsMd5Str = FileUtil.bytesToHexString(md5Bytes);
            LogUtils.iTag(TAG, "本地联系人MD5: " + mContactsMd5Str);
        } catch (Exception e) {
            //获取MD5失败
            LogUtils.eTag(TAG, "获取MD5失败，e: " + e);
            mContactsMd5Str = null;
            e.printStackTrace();
        }
        FileOutputStream fileOutputStream = null;
        try {
            //外部存储的应用文件目录
            File file = new File(PathUtils.getExternalAppFilesPath(), "contacts.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(datas);
            // The hash is stored only after the bytes are written. A failed write leaves the
            // previously stored hash in place.
            PreferenceUtil.put(PhoneApp.getAppContext(), "contacts_md5", mContactsMd5Str);
            contactFile = file;
        } catch (Exception e) {
            //如果文件生成失败,不会有后续的上传操作
            LogUtils.eTag(TAG, "联系人数据存储失败：" + Log.getStackTraceString(e));
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return contactFile;
    }


    /**
     * Stores the preview request and container, then builds the SurfaceView and RtmpCamera1 on the
     * main thread and attaches the view. Adding it to the window produces the surfaceChanged
     * callback, which starts the preview that onStartPreviewed turns into a stream.
     */
    public void initRtmp(ViewGroup surfaceViewGroup, OpenCameraPreview openCameraPreview, boolean resetToBackCamera) {
        this.mOpenCameraPreview = openCameraPreview;
        this.mSurfaceViewGroup = surfaceViewGroup;
        if (resetToBackCamera) {
            // Passing false keeps the facing from the previous session, for example the front
            // camera after a switch.
            currentCameraFacing = CameraHelper.Facing.BACK;
        }
        Observable.create(emitter -> {
            this.mSurfaceView = new SurfaceView(surfaceViewGroup.getContext());
            // This object is passed as the connect checker and below as camera callbacks and
            // surface callback. All three event streams come back to this class.
            this.mRtmpCamera = new RtmpCamera1(this.mSurfaceView, this);
            this.mRtmpCamera.setCameraCallbacks(this);
            this.mSurfaceView.getHolder().addCallback(this);
            emitter.onNext(0);
        }).subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // The view is attached at 1×1 pixels, so a camera surface exists without
                    // showing the preview.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
                    surfaceViewGroup.addView(this.mSurfaceView, params);
                });
    }

    /**
     * Handles the switch-camera and flashlight buttons. Both need mCamera, which is set only after
     * the first preview has started.
     */
    public void onCameraButtonClick(View view) {
        if (this.mCamera == null) {
            LogUtils.eTag(TAG, "initData: mCamera null");
            return;
        }
        int id = view.getId();
        if (id == R.id.replace_camera) {
            LogUtils.iTag(TAG, "initData: Click toggleCamera");
            if (currentCameraFacing == CameraHelper.Facing.BACK) {
                currentCameraFacing = CameraHelper.Facing.FRONT;
            } else {
                currentCameraFacing = CameraHelper.Facing.BACK;
            }
            // The flag is raised only around the switchCamera call, so a connection failure
            // reported during the call does not post an error.
            isStartSwitch = true;
            this.mRtmpCamera.switchCamera();
            isStartSwitch = false;
            // Switching to the front camera posts the light as off. Switching back to the back
            // camera posts nothing here.
            if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                isOpenLight = false;
                this.mRtmpCameraState.setValue(new PhoneRtmpCameraState(isOpenLight, CameraHelper.Facing.FRONT));
            }
        } else if (id == R.id.flash_light) {
            // The front camera has no flashlight here, so the click only shows a toast and the
            // state stays unchanged.
            if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                ToastUtils.showToast(R.string.take_video_not_light);
                return;
            }
            if (isOpenLight) {
                isOpenLight = false;
                Camera1Manager.turnLightOff(this.mCamera);
            } else {
                isOpenLight = true;
                Camera1Manager.turnLightOn(this.mCamera);
            }
            // Posts the new light state to the screen after each toggle.
            this.mRtmpCameraState.setValue(new PhoneRtmpCameraState(isOpenLight));
        }
    }

    @Override
    public void onConnectionSuccessRtmp() {
        LogUtils.iTag(TAG, "onConnectionSuccessRtmp: ");
    }


    @Override
    public void onConnectionFailedRtmp(String reason) {
        Log.w(TAG, "onConnectionFailedRtmp: " + reason + " isStartSwitch " + isStartSwitch);
        // A failure reported while a camera switch is in progress is ignored. Any other failure
        // posts error code 1002 and removes the preview view.
        if (!isStartSwitch) {
            setErrorCode(1002);
        }
    }

    @Override
    public void onAuthErrorRtmp() {
    }

    @Override
    public void onAuthSuccessRtmp() {
    }

    @Override
    public void onDisconnectRtmp() {
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {
    }

    @Override
    public void onCameraChanged(boolean isFrontCamera) {
    }

    @Override
    public void onCameraError(String error) {
        // Posts error code 1001 and removes the preview view, through setErrorCode.
        setErrorCode(1001);
        LogUtils.eTag(TAG, "onCameraError: " + error);
    }

    @Override
    public void onStartPreviewed(Camera camera) {
        LogUtils.iTag(TAG, "RTMP camera start previewed. ");
        // Only the first preview after initRtmp or closeRtmp configures and starts the stream.
        // Later previews, such as after a camera switch, only refresh mCamera. An empty rtmpid
        // returns before mCamera is set, so the next preview tries again.
        if (mCamera == null) {
            mPreviewWidth = RtmpVideoPara.VIDEO_WIDTH;
            mPreviewHeight = RtmpVideoPara.VIDEO_HEIGHT;
            if (this.mOpenCameraPreview == null || TextUtils.isEmpty(mOpenCameraPreview.getRtmpid())) {
                setErrorCode(1002);
                return;
            }

            //请求的宽高小于默认值且为16的倍数时才采用
            int openWidth = mOpenCameraPreview.getWidth();
            int openHeight = mOpenCameraPreview.getHeight();
            // For example, a request of 640×480 passes the multiple-of-16 test, since 640 = 16×40
            // and 480 = 16×30. It is used if 307200 is below the default area. A request of
            // 642×480 fails, since 642 % 16 = 2, and keeps the defaults.
            if (openWidth * openHeight < mPreviewWidth * mPreviewHeight &&
                    openWidth % 16 == 0 && openHeight % 16 == 0) {
                mPreviewWidth = openWidth;
                mPreviewHeight = openHeight;
            }
            // The stream starts only if both audio and video encoders prepare. If either returns
            // false, no stream starts and no error is posted, but mCamera is still set below.
            if (this.mRtmpCamera.prepareAudio(0x10000, 32000, true, false, false) &&
                    this.mRtmpCamera.prepareVideo(
                            mPreviewWidth,
                            mPreviewHeight, RtmpVideoPara.VIDEO_FPS, RtmpVideoPara.VIDEO_BITRATE, RtmpVideoPara.VIDEO_FRAME_INTERVAL,
                            0,
                            1, 512)) {
                // The stream URL is the host's RTMP base followed by the rtmpid from the preview
                // request.
                String rtmpUrl = BaseHost.getRtmpUrl() + this.mOpenCameraPreview.getRtmpid();
                LogUtils.iTag(TAG, "onStartPreviewed: startStream url " + rtmpUrl);
                this.mRtmpCamera.startStream(rtmpUrl);
            }
        }
        this.mCamera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Each surface change restarts the preview with the current facing. It uses the size from the
     * last onStartPreviewed, or the RtmpVideoPara defaults before any preview has set one.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.iTag(TAG, "RTMP camera changed.");
        if (mPreviewWidth != 0 && mPreviewHeight != 0) {
            this.mRtmpCamera.startPreview(currentCameraFacing, mPreviewWidth, mPreviewHeight);
        } else {
            this.mRtmpCamera.startPreview(currentCameraFacing, RtmpVideoPara.VIDEO_WIDTH, RtmpVideoPara.VIDEO_HEIGHT);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.iTag(TAG, "RTMP camera destroyed: ");
        // Losing the surface stops any stream and the preview. The RtmpCamera1 and mCamera fields
        // are kept.
        releaseCamera();
    }

    /**
     * Also posts the light as off, since stopping the preview ends any flashlight use.
     */
    private void releaseRtmpCamera() {
        isOpenLight = false;
        this.mRtmpCameraState.setValue(new PhoneRtmpCameraState(isOpenLight));
        releaseCamera();
    }

    private void releaseCamera() {
        if (this.mRtmpCamera == null) {
            return;
        }
        if (this.mRtmpCamera.isStreaming()) {
            this.mRtmpCamera.stopStream();
        }
        this.mRtmpCamera.stopPreview();
    }

    /**
     * Sends the code through an Observable to the main thread, because LiveData.setValue and view
     * removal must run there. Callers may be on a camera or network thread.
     */
    private void setErrorCode(int errorCode) {
        Observable.create(emitter -> emitter.onNext(errorCode)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
                    this.mRtmpCameraState.setValue(new PhoneRtmpCameraState(errorCode));
                    removeSurfaceView();
                });
    }

    private void removeSurfaceView() {
        if (this.mSurfaceView == null || this.mSurfaceViewGroup == null) {
            return;
        }
        // Both fields are nulled after removal, so a second call, for example from closeRtmp after
        // an error, does nothing.
        this.mSurfaceViewGroup.removeView(this.mSurfaceView);
        this.mSurfaceViewGroup = null;
        this.mSurfaceView = null;
    }

    /**
     * Stops stream and preview, detaches the view and drops both camera references. Nulling
     * mCamera makes the next onStartPreviewed after initRtmp set up a new stream.
     */
    public void closeRtmp() {
        LogUtils.iTag(TAG, "closeRtmp: ");
        releaseRtmpCamera();
        removeSurfaceView();
        this.mRtmpCamera = null;
        this.mCamera = null;
    }

    /**
     * 获取用户权限
     */
    public void requestUserPermission() {
        LogUtils.iTag(TAG, " start request user permission");
        Token tokenDto = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (tokenDto != null && tokenDto.isValid()) {
            ApiClient.getClient()
                    .create(PhoneService.class)
                    .checkUserPermissions(tokenDto.getJWT())
                    .enqueue(new Callback<UserPermission>() {
                        @Override
                        public void onResponse(@NonNull Call<UserPermission> call, @NonNull Response<UserPermission> response) {
                            int code = response.code();
                            LogUtils.iTag(TAG, "checkUserPermissions: response code " + code);
                            if (code == 200) {
                                UserPermission userPermission = response.body();
                                mUserPermissionData.setValue(userPermission);
                            } else {
                                mUserPermissionData.setValue(null);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<UserPermission> call, @NonNull Throwable t) {
                            LogUtils.eTag(TAG, "checkUserPermissions onFailure: " + t.getMessage());
                            mUserPermissionData.setValue(null);
                        }
                    });
            // Logged right after enqueueing, before the response arrives.
            LogUtils.iTag(TAG, " end request user permission");
        } else {
            LogUtils.eTag(TAG, "refreshPhoneList: token == null.");
            EventBus.getDefault().post(new EventMessageInfo<>(null, EventMessageType.TOKEN_UN_VALID));
        }
    }

    /**
     * Starts an upload with the same type value 1 as the contacts upload. It returns the pool that
     * FileUtil.uploadFile gives back, so the caller holds the upload's subscriptions.
     */
    public DefaultDisposablePoolImpl uploadFile(File file, FileUtil.OnUploadListener listener) {
        return FileUtil.uploadFile(mApplicationContext, file.getPath(),
                1, listener);
    }
}
