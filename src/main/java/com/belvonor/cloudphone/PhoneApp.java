/*
 * Acts as the process-wide application object: at startup it sets up crash reporting, network
 * monitoring, file logging, push registration and a notification channel, and clears cached media
 * folders. A counter of started activities decides when the app moves between foreground and
 * background, starting a listener service on the way out and stopping it on return.
 * setPhoneBackground arms a two-minute handler message whose delivery sets the background time-out
 * flag, and TimeOutObservable passes that flag, refreshed tokens and the real-background value on
 * to registered observers. A periodic interval refreshes the token, and a token-invalid event
 * tears down session state and returns to login.
 */
package com.belvonor.cloudphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.MachineInfo;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.db.AppDatabase;
import com.belvonor.cloudphone.db.entity.AppInfo;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.service.AppTaskListenerService;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.widget.FloatWindowManager;
import com.belvonor.cloudphone.utils.BadgeUtils;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.HWPushUtils;
import com.belvonor.cloudphone.utils.MyActivityManager;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.NetWorkMonitorManager;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.RomUtil;
import com.blankj.utilcode.util.LogUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class PhoneApp extends Application {

    public static final boolean DBG = false;

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Reset to false as part of the token-invalid cleanup in onEvent.
     */
    public static boolean isRepeatLocation = false;
    private final static String TAG = PhoneApp.class.getName();
    public static boolean isDisplay = true;
    public static boolean isUseSpeaker = true;
    /**
     * Written only by the lifecycle counter: true from the first started activity until the last
     * one stops; onEvent opens the login screen only while it is true.
     */
    public static boolean isAppForeground = false;

    /**
     * Changed only through setPhoneBackground, so it records whether the countdown was requested,
     * not whether any activity is visible.
     */
    private boolean isPhoneBackground = false;
    /**
     * Becomes true when the handler's delayed message fires and false when
     * setPhoneBackground(false) cancels the countdown; each change reaches observers.
     */
    private boolean isBackgroundTimeOut = false;
    /**
     * Period in minutes for the refresh interval in startRefreshToken; with 8, scheduled refreshes
     * come 8, 16, 24 minutes after subscribing.
     */
    protected static int REFRESH_TOKEN_TIME = 8;

    /**
     * Returned by getPhoneDefinition until setDefinition replaces it; static, so one value is
     * shared by the whole process.
     */
    private static String mPhoneDefinition = "HD";

    /**
     * Assigned at the start of onCreate; getAppContext returns null if called before that.
     */
    protected static Context applicationContext;
    private DefaultDisposablePoolImpl mRefreshDisposablePool;
    private ConnectHandler handler;
    private TimeOutObservable timeOutObservable;
    /**
     * Number of activities currently between onActivityStarted and onActivityStopped; 0 means no
     * activity of the app is visible.
     */
    private int count = 0;
    private AppDatabase appDatabase;

    /**
     * Static so other components can hand over their upload service intent and have it stopped
     * here on logout or in stopCurrentService.
     */
    private static Intent uploadServiceIntent;
    /**
     * Intent of the listener service started on entering the background; non-null means it was
     * started, and it is set back to null wherever the service is stopped.
     */
    private Intent mServiceIntent;
    public static void setUploadServiceIntent(Intent intent) {
        uploadServiceIntent = intent;
    }

    // 进入后台后触发超时的延时值
    private static final int DO_WORK_DELAY = 2 * 60 * 1000;

    /**
     * Passed to MiPushClient.registerPush on devices outside the two brands checked in onCreate.
     */
    public static final String APP_ID_XIAOMI = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY_XIAOMI = "YOUR_XIAOMI_APP_KEY";

    /**
     * Static, insertion-ordered map cleared on token invalidation so a new session starts empty.
     */
    public static LinkedHashMap<String, AppInfo> hasTransportRecordApks = new LinkedHashMap<>();

    /**
     * Observers receive a Token, an Integer real-background value or a Boolean time-out flag,
     * depending on which TimeOutObservable setter fired; timeOutObservable exists only after
     * onCreate.
     */
    public void addObserver(Observer observer) {
        timeOutObservable.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        timeOutObservable.deleteObserver(observer);
    }

    public boolean isBackgroundTimeOut() {
        return isBackgroundTimeOut;
    }

    /**
     * Stores the flag and notifies observers on every call, even when the value has not changed.
     */
    public void setBackgroundTimeOut(boolean backgroundTimeOut) {
        isBackgroundTimeOut = backgroundTimeOut;
        timeOutObservable.setObserverTimeOut(isBackgroundTimeOut);
    }

    /**
     * Forwarded to TimeOutObservable, which notifies only when the value differs from the last one
     * stored.
     */
    public void setRealBackground(int real) {
        timeOutObservable.setRealBackground(real);
    }

    /**
     * 应用是否处于后台
     */
    public boolean isPhoneBackground() {
        return isPhoneBackground;
    }

    /**
     * 是否需要进入 后台倒计时
     */
    public void setPhoneBackground(boolean phoneBackground) {
        isPhoneBackground = phoneBackground;
        LogUtils.iTag(TAG, "是否需要进入后台倒计时：" + isPhoneBackground);
        // Leaving the countdown: pending time-out messages are dropped first so none can fire
        // after the return, then the flag is cleared and observers told.
        if (!isPhoneBackground) {
            handler.removeCallbacksAndMessages(null);
            // 切回前台
            this.setBackgroundTimeOut(false);
        } else {
            // Queues message 0 to fire after DO_WORK_DELAY (120000 ms); two true calls in a row
            // queue two messages, and removeCallbacksAndMessages(null) clears both.
            handler.sendEmptyMessageDelayed(0, DO_WORK_DELAY);
        }
    }

    /**
     * 配置 phone 类型参数
     */
    public static void setDefinition(String definition) {
        mPhoneDefinition = definition;
    }

    public static String getPhoneDefinition() {
        return mPhoneDefinition;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // Created on the main thread inside onCreate, so its messages and posts run on the main
        // looper; the WeakReference lets it reach this object without holding it strongly.
        handler = new ConnectHandler(new WeakReference<>(this));
        // Must exist before any activity starts, because onActivityStarted calls setRealBackground
        // on it.
        timeOutObservable = new TimeOutObservable();

        // Crash reporting setup is posted to the main looper, so it runs after onCreate has
        // returned rather than inline.
        handler.post(()->{
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(PhoneApp.this);
            strategy.setAppVersion("1.5.015");
            strategy.setAppPackageName("com.belvonor.cloudphone");
            CrashReport.setIsDevelopmentDevice(PhoneApp.this, false);

            Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false, strategy);
        });

        NetWorkMonitorManager.getInstance().init(this);
        // Registration is what lets onEvent receive token-invalid events; onTerminate unregisters.
        EventBus.getDefault().register(this);

        LogUtils.getConfig().setLog2FileSwitch(true);
        LogUtils.getConfig().setBorderSwitch(false);
        LogUtils.getConfig().setSingleTagSwitch(false);
        LogUtils.getConfig().setLogHeadSwitch(false);
        // Only info level and above is written to the log file, and files are kept for two days.
        LogUtils.getConfig().setFileFilter(LogUtils.I);
        LogUtils.getConfig().setSaveDays(2);

        registerLifecycleCallbacks();

        // Runs on every process start, so the cached media folders never outlive a restart.
        checkFile();

        mRefreshDisposablePool = new DefaultDisposablePoolImpl();

        String phoneBrand = Build.BRAND;

        LogUtils.iTag(TAG, "brand=" + phoneBrand);

        // Brand is compared in lower case; the two listed brands get their token through
        // HWPushUtils and skip MiPush registration and its logger entirely.
        if (phoneBrand.toLowerCase().equals("huawei") || phoneBrand.toLowerCase().equals("honor")) {
            // 注册华为推送
            HWPushUtils.getToken(this);
        } else {
            //初始化push推送服务
            if (shouldInit()) {
                MiPushClient.registerPush(this, APP_ID_XIAOMI, APP_KEY_XIAOMI);
            }
            //打开Log
            Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
                @Override
                public void setTag(String tag) {
                }

                @Override
                public void log(String content, Throwable t) {
                    LogUtils.iTag(TAG, content, t);
                }

                @Override
                public void log(String content) {
                    LogUtils.iTag(TAG, content);
                }
            });
        }

        MyNotificationUtils.getInstance().createNotificationChannel(this);
    }

    /**
     * True only when a running-process entry has this pid and the manifest's main process name; a
     * secondary process or an empty list gives false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        LogUtils.iTag(TAG,"onTerminate");
        EventBus.getDefault().unregister(this);
    }

    private void checkFile() {
        FileUtil.deleteDirectory(getFilesDir() + File.separator + "images");
        FileUtil.deleteDirectory(getFilesDir() + File.separator + "videos");
        FileUtil.deleteDirectory(getFilesDir() + File.separator + "compressImage");

        FileUtil.deleteDirectory(getFilesDir() + File.separator + "compressImage");
    }

    /**
     * 获得程序运行时的环境上下文
     */
    public static Context getAppContext() {
        return applicationContext;
    }

    /**
     * Builds the Room database named local_db on the first call and keeps it in appDatabase for
     * later calls.
     */
    public AppDatabase db() {
        if (null == appDatabase) {
            appDatabase = Room.databaseBuilder(applicationContext, AppDatabase.class, "local_db").build();
        }
        return appDatabase;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

                // 切回前台

                if (count == 0) {
                    LogUtils.iTag(TAG,"onActivityStarted：应用切前台。");
                    PhoneApp.isAppForeground = true;
                    setRealBackground(1);

                    getSystemService(NotificationManager.class).cancelAll();
                    if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                        BadgeUtils.setBadgeCount(getAppContext(), 0, getPackageName());
                    }
                }
                count++;
                // After the increment, 1 again marks the first visible activity, so the floating
                // button is dismissed.
                if (count == 1) {
                    FloatWindowManager.getInstance().dismissFloatButton(applicationContext);
                }

                // Any activity start stops the background listener service, so it runs only while
                // no activity is visible.
                if (mServiceIntent != null) {
                    stopService(mServiceIntent);
                    mServiceIntent = null;
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Each stop pairs with an earlier start, so reaching 0 means the last visible
                // activity has stopped.
                count--;
                if (count == 0) {
                    LogUtils.iTag(TAG,"onActivityStopped：应用切后台。");
                    PhoneApp.isAppForeground = false;
                }

                // 切后台
                if (count == 0) {
                    // 有悬浮窗权限才启动服务
                    if (android.provider.Settings.canDrawOverlays(applicationContext)) {
                        boolean loginStatus = (Boolean) PreferenceUtil.get(getAppContext(), "login_status", false);

                        String phoneID = (String) PreferenceUtil.get(getAppContext(), "current_phone_id", "");

                        if (loginStatus && !RomUtil.isIPTV() && !TextUtils.isEmpty(phoneID)
                                && (mServiceIntent == null)) {
                            mServiceIntent = new Intent(getAppContext(), AppTaskListenerService.class);
                            mServiceIntent.setAction("com.belvonor.cloudphone.listenerservice");
                            startService(mServiceIntent);
                        }
                    }
                }

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * 停止服务
     */
    public void stopCurrentService() {
        // Stops both known services and nulls their intents, so a second call does nothing.
        if (uploadServiceIntent != null) {
            stopService(uploadServiceIntent);
            uploadServiceIntent = null;
        }
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
            mServiceIntent = null;
        }
    }

    /**
     * 检查到期时间，使用时间
     *
     * @param endTimeStr
     * @param expireTimeStr
     */
    public static boolean isExpire(String endTimeStr,String expireTimeStr) {
        // Both strings must match yyyy-MM-dd HH:mm:ss in the default time zone; a parse error is
        // logged and the method returns false, as if not expired. Example: one second past
        // endTimeStr but before expireTimeStr, the first comparison holds and the result is true.
        try {
            Calendar calendar = Calendar.getInstance();
            long currentTimeMillis = System.currentTimeMillis();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endTimeStr));
            long endTimeMillis = calendar.getTimeInMillis();

            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireTimeStr));
            long expireTimeMillis = calendar.getTimeInMillis();

            LogUtils.iTag(TAG, "currentTimeMillis: " + currentTimeMillis + ", endTimeMillis: " + endTimeMillis + ", expireTimeMillis: " + expireTimeMillis);

            if (currentTimeMillis > endTimeMillis || currentTimeMillis > expireTimeMillis) {
                LogUtils.eTag(TAG, "使用时间到期，跳转登录界面。");
                return true;
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Since onCreate already creates the pool, calls normally take the else branch: the pool is
     * cleared and one refresh is sent at once, then a new interval is added to the pool.
     */
    public void startRefreshToken() {
        LogUtils.iTag(TAG, "开始刷新token。");

        if (mRefreshDisposablePool == null) {
            mRefreshDisposablePool = new DefaultDisposablePoolImpl();
        } else {
            mRefreshDisposablePool.clearPool();
            // 立即刷新一次 token
            refreshToken();
        }


        // Ticks on the io scheduler, the first after one full period; the subscription joins the
        // pool in doOnSubscribe so stopRefreshToken and later starts can clear it.
        Observable.interval(REFRESH_TOKEN_TIME, TimeUnit.MINUTES, Schedulers.io())
                .doOnSubscribe(disposable -> mRefreshDisposablePool.addDisposable(disposable))
                .subscribeWith(new DisposableObserver<Long>() {

                    @Override
                    public void onNext(Long aLong) {
                        refreshToken();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.eTag(TAG, "Refresh Token" + " onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Depends on the pool created in onCreate; clearing it is how the interval from
     * startRefreshToken is ended.
     */
    public void stopRefreshToken() {
        LogUtils.iTag(TAG, "停止刷新token。");
        mRefreshDisposablePool.clearPool();
    }

    /**
     * 刷新token
     */
    private void refreshToken() {
        // The saved token supplies both the JWT argument and the request body; with no saved token
        // nothing is sent.
        Token token = PreferenceUtil.getPrefToken(getAppContext());

        if (token == null) {
            LogUtils.eTag(TAG, "刷新token时，旧token为空。");
            return;
        }

        ApiClient.getClient().create(PhoneService.class)
                .refreshToken(token.getJWT(), token)
                .enqueue(new retrofit2.Callback<Token>() {
                    @Override
                    public void onResponse(Call<Token> call, Response<Token> response) {
                        // Only HTTP 200 with a body replaces the stored token and passes it to
                        // observers; other codes and network failures keep the old token and just
                        // log.
                        Token body = response.body();
                        int code = response.code();
                        if (code == 200 && body != null) {
                            LogUtils.iTag(TAG, "刷新token code: " + code);
                            PreferenceUtil.savePreToken(getAppContext(), body);
                            timeOutObservable.setToken(body);
                        } else {
                            LogUtils.eTag(TAG, "刷新token失败。code: " + code);
                        }
                    }

                    @Override
                    public void onFailure(Call<Token> call, Throwable e) {
                        LogUtils.eTag(TAG, "刷新token请求失败，onError: " + e.getMessage());
                    }
                });
    }

    /**
     * Asks the server to drop this device's push token; skipped when the auth token or push_token
     * is missing, and the outcome is only logged so local logout goes on regardless.
     */
    private void cancelPushToken() {
        Token token = PreferenceUtil.getPrefToken(getAppContext());

        if (token == null) {
            LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("token 失效")));
            return;
        }

        String pushToken = (String) PreferenceUtil.get(getAppContext(), "push_token", "");

        if (TextUtils.isEmpty(pushToken)) {
            LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("推送 token 为空。")));
            return;
        }
        LogUtils.iTag(TAG, "向web端上报，清除推送token。");

        ApiClient.getClient().create(PhoneService.class)
                .cancelPushToken(token.getJWT(), new MachineInfo(pushToken))
                .enqueue(new retrofit2.Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        int code = response.code();
                        LogUtils.iTag(TAG, "推送token清除结果，返回码：" + code);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable e) {
                        LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("清除推送token请求失败")));
                    }
                });
    }

    /**
     * Main-thread delivery suits the service, window and activity calls below; events of any type
     * other than TOKEN_UN_VALID are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessageInfo eventMessageInfo){
        // 登录失效
        if (eventMessageInfo.getType() == CloudPhoneContents.EventMessageType.TOKEN_UN_VALID){
            if (uploadServiceIntent != null) {
                stopService(uploadServiceIntent);
            }

            PhoneApp.hasTransportRecordApks.clear();
            stopRefreshToken();
            // Reads the saved token synchronously, so it has to run before deleteToken below or it
            // would return early without sending.
            cancelPushToken();
            MyNotificationUtils.getInstance().clearCloudNotification();
            BadgeUtils.setBadgeCount(this, 0, "");
            PreferenceUtil.deleteToken(getAppContext());
            // Session keys go back to empty or false; login_status false also stops the background
            // listener service from being started again.
            PreferenceUtil.put(getAppContext(), "current_phone_id", "");
            PreferenceUtil.put(getAppContext(), "is_individual_users", false);
            PreferenceUtil.put(getAppContext(), "individual_user_end_time", "");
            PreferenceUtil.put(getAppContext(), "today_expire_time", "");
            PreferenceUtil.put(getAppContext(), "is_expire", false);
            PreferenceUtil.put(getAppContext(), "login_status", false);
            if (mServiceIntent != null) {
                stopService(mServiceIntent);
                mServiceIntent = null;
            }
            FloatWindowManager.getInstance().dismissFloatButton(applicationContext);
            // All tracked activities are finished first; the login screen is then opened only in
            // the foreground, with an Integer message passed as the FAILED_TO_LOGIN extra.
            MyActivityManager.getInstance().popAllActivity();
            PhoneApp.isRepeatLocation = false;

            if (PhoneApp.isAppForeground) {
                try {
                    Intent intent = new Intent(getAppContext(), LoginActivity.class);
                    Object message = eventMessageInfo.getMessage();
                    if (message != null && message instanceof Integer){
                        intent.putExtra("FAILED_TO_LOGIN", ((Integer) message).intValue());
                    }
                    // NEW_TASK is required because the start comes from the application context,
                    // not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtils.eTag(TAG, Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * java.util.Observable delivers nothing unless setChanged is called before notifyObservers,
     * which is why each setter calls both.
     */
    public class TimeOutObservable extends java.util.Observable {

        boolean isTimeOut;
        Token token;
        /**
         * Starts at 1, the value onActivityStarted sends, so the first foreground entry after
         * launch triggers no notification.
         */
        int toRealBackground = 1;

        public void setToken(Token token) {
            this.token = token;
            setChanged();
            notifyObservers(token);
        }

        public void setRealBackground(int real) {
            // Repeated values are dropped; a change to 1 also dismisses the floating button before
            // observers hear of it.
            if (toRealBackground != real) {
                LogUtils.iTag(TAG, "TimeOutObservable setRealBackground: set value = " + real);
                LogUtils.iTag(TAG, "TimeOutObservable setRealBackground: def value = " + toRealBackground);
                if (real == 1) {
                    FloatWindowManager.getInstance().dismissFloatButton(applicationContext);
                }
                toRealBackground = real;
                setChanged();
                notifyObservers(real);
            }
        }

        public void setObserverTimeOut(boolean timeOut) {
            isTimeOut = timeOut;
            setChanged();
            notifyObservers(isTimeOut);
        }
    }

    /**
     * 后台倒计时
     */
    public static class ConnectHandler extends Handler {
        private WeakReference<PhoneApp> weakReference;
        public ConnectHandler(WeakReference<PhoneApp> weakReference) {
            this.weakReference = weakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.iTag(TAG, "ConnectHandler: setBackgroundTimeOut true");
            // Any message, whatever its what value, is taken as the countdown ending and sets the
            // time-out flag, notifying observers.
            weakReference.get().setBackgroundTimeOut(true);
            LogUtils.iTag(TAG,"Set Background Time Out");
        }


    }

}
