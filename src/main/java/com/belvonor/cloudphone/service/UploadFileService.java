/*
 * Uploads locally recorded APK files one at a time and reports progress and results through
 * EventBus and a broadcast. onStartCommand copies entries with status 0 from
 * PhoneApp.hasTransportRecordApks into an insertion-ordered queue and, when nothing is uploading,
 * hands the first one to runNewUploadRunnable. That method builds an UploadThread and runs it on a
 * shared single-thread executor; the thread copies the APK into the cache directory and passes it
 * to FileUtil.uploadFile, whose listener callbacks retry, finish or drop the task.
 * handlerUploadResult closes each task and starts the next queued one or stops the service, while
 * a handler thread carries delayed retries and the once-a-second progress posts. A task counts as
 * cancelled once its appName is no longer a key in PhoneApp.hasTransportRecordApks.
 */
package com.belvonor.cloudphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.socket.SocketLifecycleObserver;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.content.CloudPhoneContents.EventMessageType;
import com.belvonor.cloudphone.db.entity.AppInfo;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.utils.FileUtil;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class UploadFileService extends Service {
    private static final String TAG = "UploadFileService";

    /**
     * Static, so every instance of the service shares one worker: copy and upload-start steps run
     * one after another, and a retry re-submits the same UploadThread here as a plain Runnable.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();
    private static final String APK = ".apk";
    private Handler mHandler;
    /**
     * Pending tasks keyed by appName; LinkedHashMap keeps insertion order, so the first-entry
     * loops below pick the oldest queued task. It is read and changed from onStartCommand, from
     * the copy loop on the POOL worker and from tasks on mHandler.
     */
    private LinkedHashMap<String, AppInfo> mNeedUploadApks;
    private UploadThread mUploadThread;
    /**
     * Set in onCreate to a "cache" folder inside getCacheDir(); each copied APK is written here
     * and the whole folder is deleted after each finished task and in onDestroy.
     */
    private String mApkCachePath = "";
    /**
     * Seconds to wait before the next retry; doubled on each failure and reset to 0 by
     * handlerUploadResult(false) so every task starts with a fresh back-off.
     */
    private int mRetryDelayedTime = 0;
    /**
     * 正在上传本地应用的标志。
     */
    public volatile boolean isUploadFile = false;
    private UpdateProgressRunnable mUpdateProgressRunnable;
    /**
     * The task that callbacks, progress posts and result events refer to; it stays set after a
     * task ends, which is why onStartCommand re-posts it for the UI.
     */
    private AppInfo mCurrentUploadApk;
    private volatile boolean isStartService = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.iTag(TAG, "onCreate");
        mApkCachePath = getCacheDir() + File.separator + "cache" + File.separator;

        isStartService = true;
        // Retries, delayed next-task starts and progress posts run on this dedicated looper
        // thread, not the main thread; onDestroy quits it.
        HandlerThread mHandlerThread = new HandlerThread("upload_handler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mNeedUploadApks = new LinkedHashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.iTag(TAG, "upload_apk onStartCommand: this = " + hashCode());
        //获取从记录创建的已上传apk列表
        for (Map.Entry<String, AppInfo> entry : PhoneApp.hasTransportRecordApks.entrySet()) {
            AppInfo appInfo = entry.getValue();
            // Only entries with status 0 are taken, and an appName already queued is skipped, so
            // repeated start commands do not add a task twice.
            if (!mNeedUploadApks.containsKey(appInfo.appName) && appInfo.status == 0) {
                LogUtils.iTag(TAG, "upload_apk onStartCommand: 添加需要上传的: " + appInfo.appName);
                mNeedUploadApks.put(appInfo.appName, appInfo);
            }

        }
        //已有上传任务
        if (mCurrentUploadApk != null) {
            LogUtils.iTag(TAG, "upload_apk 有上传任务：" + mCurrentUploadApk.toString());
            EventBus.getDefault().post(new EventMessageInfo<>(mCurrentUploadApk, EventMessageType.TRANSPORT_UPLOAD_CURRENT_UPLOAD));
            //更新UI保证显示正在上传
            EventBus.getDefault().post(new EventMessageInfo<>(mCurrentUploadApk, EventMessageType.TRANSPORT_UPLOAD_PROGRESS));
        }
        LogUtils.iTag(TAG, "upload_apk onStartCommand: isUploadFile == " + isUploadFile);
        // Only when idle, and the loop breaks after the first (oldest) entry; while a task runs,
        // newly queued entries wait until handlerUploadResult starts them.
        if (!isUploadFile) {
            // 上传列表不为空：准备上传
            for (Map.Entry<String, AppInfo> entry : mNeedUploadApks.entrySet()) {
                LogUtils.iTag(TAG, "upload_apk onStartCommand: 上传: " + entry.getValue().appName);
                //如果没有正在上传的任务，且任务列表存在：开始上传
                runNewUploadRunnable(entry.getValue());
                break;
            }
        }
        LogUtils.iTag(TAG, "onStartCommand: end");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.iTag(TAG, "upload_apk onDestroy()");
        if (null != mApkCachePath) {
            // Removes any copied APK, including one still being copied or uploaded when the
            // service is destroyed.
            FileUtil.deleteDirectory(mApkCachePath);
        }
        if (mUploadThread != null) {
            // Nulls the thread's listener field, which copyFile checks before reporting a failure,
            // and clears its disposable pool.
            mUploadThread.clearListener();
            if (!mUploadThread.isInterrupted()) {
                mUploadThread.interrupt();
            }
        }
        PhoneApp.setUploadServiceIntent(null);
        // Drops pending retries and progress updates; later posts to the quit looper are ignored.
        mHandler.getLooper().quit();
        isStartService = false;
        isUploadFile = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void removeAppInfo(AppInfo info) {
        LogUtils.iTag(TAG, "upload_apk 移除上传任务, isStartService = " + isStartService);
        // Returns early when no UploadThread exists, i.e. before any upload started or after the
        // current one was already detached here.
        if (mUploadThread == null) {
            return;
        }
        LogUtils.iTag(TAG, "upload_apk 移除apk: " + info.appName);
        //删除上一个缓存
        FileUtil.deleteDirectory(mApkCachePath);
        //删除最新进度的执行
        removeUpdateProgressRunnable();

        //移除任务列表
        mNeedUploadApks.remove(info.appName, info);
        //如果删除的是正在上传得任务
        if (mCurrentUploadApk != null && TextUtils.equals(mCurrentUploadApk.appName, info.appName)) {
            LogUtils.iTag(TAG, "upload_apk 移除正在上传的apk: " + info.appName);
            if (mUploadThread != null) {
                //移除更新进度回调
                mUploadThread.clearListener();
                mUploadThread = null;
            }
            isUploadFile = false;
            //获取下一条上传链接，0.5秒后开始
            for (Map.Entry<String, AppInfo> entry : mNeedUploadApks.entrySet()) {
                mHandler.postDelayed(() -> {
                    runNewUploadRunnable(entry.getValue());
                }, 500);
                break;
            }
        }
    }

    /**
     * @return 是否开始了新的上传
     */
    private boolean runNewUploadRunnable(AppInfo info) {
        LogUtils.iTag(TAG, "upload_apk runNewUploadRunnable: 开始上传:" + info.appName + ", info: " + info.hashCode());
        // Status 1 marks the task as in progress; onUploadFail sets the same value again while a
        // retry is pending.
        info.status = 1;
        mCurrentUploadApk = info;
        if (isUploadFile) {
            LogUtils.eTag(TAG, "upload_apk runNewUploadRunnable：正在上传。");
            return false;
        }
        isUploadFile = true;
        // 开始上传当前链接并更新
        mUploadThread = new UploadThread(mCurrentUploadApk, new FileUtil.OnUploadListener() {
            @Override
            public void onCutError(IOException e) {
                mCurrentUploadApk.status = 2;
                //不重新上传
                handlerUploadResult(false);
            }

            @Override
            public void onUploadSuccess(String url) {
                mCurrentUploadApk.status = 3;
                //上传成功广播
                sendApkUpload(url);
                //不重新上传
                handlerUploadResult(false);
            }

            @Override
            public void onUploadFail() {
                //重新上传，时间到了则不在上传
                if (mRetryDelayedTime == 0) {
                    mRetryDelayedTime = 2;
                } else {
                    mRetryDelayedTime = mRetryDelayedTime * 2;
                }
                if (mRetryDelayedTime < 16) {
                    mCurrentUploadApk.status = 1;
                    mHandler.postDelayed(() -> {
                        LogUtils.iTag(TAG, "等待" + mRetryDelayedTime + "秒后重新上传“" + mCurrentUploadApk.appName + "”");
                        // Runs on the mHandler thread and re-submits the same mUploadThread to
                        // POOL, repeating the copy and the upload from the start.
                        handlerUploadResult(true);
                    }, mRetryDelayedTime * 1000);
                } else {
                    //错误上传
                    mCurrentUploadApk.status = 2;
                    //不重新上传
                    handlerUploadResult(false);
                }
            }

            @Override
            public void onUploadProgress(double uploadProgress) {
                // Progress callbacks double as the cancellation check during the network upload:
                // once the appName is gone from PhoneApp.hasTransportRecordApks, progress is
                // zeroed and removeAppInfo tears the task down.
                if (isStopUploadApk()) {
                    LogUtils.iTag(TAG, "upload_apk 用户主动关闭正在上传的任务, " + mCurrentUploadApk.appName);
                    info.progress = 0;
                    //不在上传，重置进度
                    removeAppInfo(info);
                } else {
                    info.progress = uploadProgress;
                }
            }
        });
        // Created per task and nulled by removeUpdateProgressRunnable; recreating it here gives
        // the next task's run() a runnable to post.
        if (null == mUpdateProgressRunnable) {
            mUpdateProgressRunnable = new UpdateProgressRunnable();
        }
        POOL.execute(mUploadThread);
        return true;
    }

    /**
     * @return 当前apk被移除下载进程
     */
    private boolean isStopUploadApk() {
        // Requires mCurrentUploadApk to be set; true means the task's record was removed
        // elsewhere.
        return !PhoneApp.hasTransportRecordApks.containsKey(mCurrentUploadApk.appName);
    }

    /**
     * 发送上传本地应用的广播。
     *
     * @param apkUrl 本地上传应用的地址
     */
    public void sendApkUpload(String apkUrl) {
        LogUtils.iTag(TAG, "发送上传本地应用：" + apkUrl);
        // Receivers get the uploaded file's URL under "apk_download_link" and the current task's
        // appName under "download_apk_name".
        Intent intent = new Intent(SocketLifecycleObserver.UPLOAD_RESULT_ACTION);
        intent.putExtra("apk_download_link", apkUrl);
        intent.putExtra("download_apk_name", mCurrentUploadApk.appName);
        sendBroadcast(intent);
    }

    /**
     * 本次上传结束后需要处理的事情items。
     *
     * @param isResumeUpload 是否重新传
     */
    private void handlerUploadResult(boolean isResumeUpload) {
        LogUtils.iTag(TAG, "upload_apk handlerUploadResult() 上传结果: " + mCurrentUploadApk.toString() + (isResumeUpload ? "，需要重新上传." : ""));
        if (isResumeUpload) {
            LogUtils.iTag(TAG, " upload_apk handlerUploadResult() 重新上传: " + mCurrentUploadApk.toString());
            //更新状态
            mCurrentUploadApk.progress = 0;
            //更新UI
            EventBus.getDefault().post(new EventMessageInfo<>(mCurrentUploadApk, EventMessageType.TRANSPORT_UPLOAD_PROGRESS));
            //重新上传任务
            ToastUtils.showLong("“" + mCurrentUploadApk.appName + "”上传失败，重新上传。");
            POOL.execute(mUploadThread);
        } else {
            //保证下次重试时间重新计算
            mRetryDelayedTime = 0;
            // Clearing the busy flag first lets runNewUploadRunnable below start the next task
            // instead of returning false.
            isUploadFile = false;
            //1.删除缓存
            FileUtil.deleteDirectory(mApkCachePath);
            //2.移除更新进度任务
            removeUpdateProgressRunnable();
            //3.发送UI消息，通知UI更新
            EventBus.getDefault().post(new EventMessageInfo<>(mCurrentUploadApk, EventMessageType.TRANSPORT_UPLOAD_APK_RESULT));
            //5.检查列表任务
            LogUtils.iTag(TAG, "upload_apk handlerUploadResult() 从需要上传的列表中移除: " + mCurrentUploadApk.appName);
            // Removed before the loop so the first remaining entry is the next task rather than
            // the one just finished.
            mNeedUploadApks.remove(mCurrentUploadApk.appName);
            for (Map.Entry<String, AppInfo> entry : mNeedUploadApks.entrySet()) {
                runNewUploadRunnable(entry.getValue());
                return;
            }
            LogUtils.iTag(TAG, "没有上传任务，停止服务");
            PhoneApp.setUploadServiceIntent(null);
            // -1 is the value the no-argument stopSelf() passes, so the service stops without
            // matching a start id; onDestroy then deletes the cache and quits the handler thread.
            stopSelf(-1);
        }
    }

    private void removeUpdateProgressRunnable() {
        if (mUpdateProgressRunnable != null) {
            // Removing pending callbacks and nulling the field together end the loop, because a
            // run already in progress sees null and does not repost.
            mHandler.removeCallbacks(mUpdateProgressRunnable);
            mUpdateProgressRunnable = null;
        }
    }

    /**
     * 切割并上传apk文件的线程。
     */
    private class UploadThread extends Thread {
        AppInfo uploadApk;
        FileUtil.OnUploadListener uploadListener;
        /**
         * Returned by FileUtil.uploadFile once the copy succeeds; clearListener calls clearPool on
         * it.
         */
        private DefaultDisposablePoolImpl mUploadFileDisposablePoolImpl;

        public UploadThread(AppInfo uploadApk, FileUtil.OnUploadListener uploadListener) {
            this.uploadApk = uploadApk;
            this.uploadListener = uploadListener;
        }

        public void clearListener() {
            uploadListener = null;
            if (null != mUploadFileDisposablePoolImpl) {
                mUploadFileDisposablePoolImpl.clearPool();
            }
        }

        @Override
        public void run() {
            // Posts the current-upload event, then starts the progress loop on mHandler before the copy begins.
            EventBus.getDefault().post(new EventMessageInfo<>(uploadApk, EventMessageType.TRANSPORT_UPLOAD_CURRENT_UPLOAD));
            //开始更新进度
            mHandler.post(mUpdateProgressRunnable);
            //开始上传
            LogUtils.iTag(TAG, "上传线程 run()");
            // Example: appName "Notes" is copied to mApkCachePath + "Notes.apk"; copyFile deletes
            // an earlier file with that name first.
            String newCutApkPath = mApkCachePath + uploadApk.appName + APK;
            boolean copyFile = copyFile(newCutApkPath);
            if (copyFile) {
                mUploadFileDisposablePoolImpl = FileUtil.uploadFile(getApplicationContext(),
                        newCutApkPath, 1, uploadListener);
            } else if (isStopUploadApk()) {
                // Copy stopped: clear the busy flag and start the next queued task after 500 ms,
                // or stop when the queue is empty. A failed copy is retried by onUploadFail.
                isUploadFile = false;
                for (Map.Entry<String, AppInfo> entry : mNeedUploadApks.entrySet()) {
                    mHandler.postDelayed(() -> {
                        runNewUploadRunnable(entry.getValue());
                    }, 500);
                    return;
                }
                stopSelf(-1);
            }
        }

        /**
         * 复制文件进行上传
         */
        private boolean copyFile(String newFilePath) {
            boolean isCopyFile = true;
            LogUtils.iTag(TAG, "开始复制");
            try {
                File newFile = new File(newFilePath);
                // Creates the cache folder on first use; when the folder exists, a stale file of
                // the same name is deleted so createNewFile starts empty.
                if (!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                } else {
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                }
                newFile.createNewFile();
                File oldFile = new File(uploadApk.appUrl);
                FileInputStream inputStream = new FileInputStream(oldFile);
                FileOutputStream outputStream = new FileOutputStream(newFile);
                FileChannel in = inputStream.getChannel();
                FileChannel out = outputStream.getChannel();
                while (true) {
                    //如果删除了任务暂停复制
                    if (isStopUploadApk()) {
                        LogUtils.iTag(TAG, "upload_apk 上传任务已删除，停止复制文件。");
                        removeUpdateProgressRunnable();
                        AppInfo appInfo = mNeedUploadApks.remove(mCurrentUploadApk.appName);
                        LogUtils.iTag(TAG, "upload_apk 停止复制文件,是否删除成功：" + (appInfo != null));
                        return false;
                    }
                    //复制
                    if (in.position() == in.size()) {
                        in.close();
                        out.close();
                        break;
                    }
                    int size = 0;
                    // Copies at most 100 MiB (104,857,600 bytes) per pass; e.g. a 250 MiB file
                    // goes in chunks of 100, 100 and 50 MiB, with a cancellation check before
                    // each.
                    if (in.size() - in.position() < 1024 * 1024 * 100) {
                        size = (int) (in.size() - in.position());
                    } else {
                        size = 1024 * 1024 * 100;
                    }
                    // transferTo with an explicit position does not change the channel's position,
                    // so the next line advances it; otherwise the loop would never reach
                    // in.size().
                    in.transferTo(in.position(), size, out);
                    in.position(in.position() + size);
                }
                LogUtils.iTag(TAG, "复制完成");
            } catch (Exception e) {
                // Any exception, including a missing source at appUrl, is reported as an upload
                // failure so the back-off retry applies; the null check covers a listener cleared
                // by clearListener.
                isCopyFile = false;
                if (uploadListener != null) {
                    uploadListener.onUploadFail();
                }
                LogUtils.eTag(TAG, "复制失败" + Log.getStackTraceString(e));
            }
            return isCopyFile;
        }
    }

    /**
     * 每秒发送一次进度更新
     */
    private class UpdateProgressRunnable implements Runnable {
        @Override
        public void run() {
            // Posts the current task each second; the UI reads progress from the AppInfo, which
            // onUploadProgress keeps updated.
            EventBus.getDefault().post(new EventMessageInfo<>(mCurrentUploadApk, EventMessageType.TRANSPORT_UPLOAD_PROGRESS));

            if (null != mUpdateProgressRunnable) {
                mHandler.postDelayed(mUpdateProgressRunnable, 1000);
            }
        }
    }
}
