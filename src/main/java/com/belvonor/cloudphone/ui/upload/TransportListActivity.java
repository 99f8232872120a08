/*
 * Shows the shared upload queue in PhoneApp.hasTransportRecordApks as a list, using a local copy
 * (transportApks) in the map's insertion order as the adapter's data. The adapter's close and
 * re-upload buttons change both the local list and the shared map, and re-upload starts
 * UploadFileService again. Between onStart and onStop the activity is registered on EventBus, and
 * it maps each progress, result and current-upload event back to a row by indexOf on the local
 * list. Status 1 is treated as uploading, since removing it asks for confirmation, and re-upload
 * is allowed only from status 2. A wait dialog is shown in initData, onStart and onRestart and
 * hidden in onResume.
 */
package com.belvonor.cloudphone.ui.upload;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents.EventMessageType;
import com.belvonor.cloudphone.db.entity.AppInfo;
import com.belvonor.cloudphone.service.UploadFileService;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.file.tree.TransferInfoListAdapter;
import com.belvonor.cloudphone.ui.widget.loading.DefaultWaitDialog;
import com.blankj.utilcode.util.LogUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 传输列表页面
 */
public class TransportListActivity extends BaseActivity {
    private static final String TAG = "TransportListActivity";

    private RecyclerView transportRv;
    private TransferInfoListAdapter mAdapter;
    /**
     * Local copy of the shared map's values, in the map's iteration order; adapter positions and
     * the current-upload index both index into this list.
     */
    private List<AppInfo> transportApks = new ArrayList<>();
    private AppInfo mCurrentUploadAppInfo;
    /**
     * Row of the item being uploaded, or -1 when none is known; it is recomputed with indexOf on
     * events and in onStart and onRestart.
     */
    private int mCurrentUploadAppInfoIndex = -1;

    private DefaultWaitDialog mDefaultWaitDialog;

    private UploadFileService mUploadFileService;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.transport_list);

        if (mDefaultWaitDialog == null) {
            mDefaultWaitDialog = new DefaultWaitDialog(this, getWindowManager());
        }
        mDefaultWaitDialog.show();

        // 获取当前上传列表，如果为空则不显示列表
        for (Map.Entry<String, AppInfo> entry : PhoneApp.hasTransportRecordApks.entrySet()) {
            AppInfo appInfo = entry.getValue();
            transportApks.add(appInfo);
        }
        transportRv = findViewById(R.id.transport_rv);

        // An empty queue hides the RecyclerView completely instead of showing an empty list.
        if (transportApks.size() == 0) {
            transportRv.setVisibility(View.GONE);
        } else {
            transportRv.setVisibility(View.VISIBLE);
        }

        mAdapter = new TransferInfoListAdapter(transportApks);
        mAdapter.setListener(new TransferInfoListAdapter.OnCloseButtonClickListener() {
            @Override
            public void onClickClose(int position, AppInfo dInfo) {
                // Returns without removing anything only when the map holds fewer entries than
                // position, e.g. position 3 with 2 entries.
                if (PhoneApp.hasTransportRecordApks.size() < (position)) {
                    LogUtils.eTag(TAG, "点击移除上传任务。");
                    return;
                }
                // Any status other than 1 is removed at once, without a confirmation popup.
                if (dInfo.status == 1) {
                    new XPopup.Builder(TransportListActivity.this)
                            .asConfirm("", "应用正在上传，是否删除？",
                                    "取消", "确定",
                                    new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            LogUtils.iTag(TAG, "点击移除上传中的任务。");
                                            // The current-upload index is reset before the row is
                                            // removed, so it does not point at a shifted row.
                                            mCurrentUploadAppInfoIndex = -1;
                                            removeUploadApk(position, dInfo);
                                        }
                                    }, null, false)
                            .show();
                } else {
                    removeUploadApk(position, dInfo);
                }
            }

            @Override
            public void onClickReUpload(int position, AppInfo dInfo) {
                LogUtils.iTag(TAG, "点击重新上传");
                // Taps on rows whose status is not 2 are ignored.
                if (dInfo.status != 2) {
                    return;
                }
                // dInfo must be in transportApks; removing it and reinserting it at the same index
                // keeps the row in place while its status goes back to 0.
                int index = transportApks.indexOf(dInfo);
                transportApks.remove(dInfo);
                dInfo.status = 0;
                transportApks.add(index, dInfo);
                mAdapter.setList(transportApks);

                // Putting an existing appName key again keeps its position in the LinkedHashMap,
                // so the row order does not change.
                PhoneApp.hasTransportRecordApks.put(dInfo.appName, dInfo);
                // 启动上传服务
                Intent intent = new Intent(getApplicationContext(), UploadFileService.class);
                startService(intent);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        transportRv.setLayoutManager(linearLayoutManager);
        transportRv.setAdapter(mAdapter);
    }

    /**
     * 移除上传面板apk列表中的apk
     */
    private void removeUploadApk(int position, AppInfo dInfo) {
        // The row is removed from the local list by position and from the map by appName, so both
        // must refer to the same item. When the map becomes empty, the local list is cleared as
        // well so that no leftover rows stay.
        transportApks.remove(position);
        AppInfo remove = PhoneApp.hasTransportRecordApks.remove(dInfo.appName);
        LogUtils.iTag(TAG, "test_ly removeUploadApk() 移除apk: " + dInfo.appName + (remove != null ? "成功" : "失败"));
        if (PhoneApp.hasTransportRecordApks.size() == 0) {
            transportApks.clear();
            transportRv.setVisibility(View.GONE);
        } else {
            transportRv.setVisibility(View.VISIBLE);
        }
        mAdapter.setList(transportApks);
    }

    /**
     * Starts the service only when the launching intent's TRANSPORT_TYPE extra equals
     * TRANSPORT_TYPE_APK; a missing intent or extra returns early. The UploadFileService created
     * here only supplies its class for the Intent, because startService makes its own instance.
     */
    private void initUploadService() {
        if (getIntent() == null) {
            return;
        }
        if (getIntent().getStringExtra(ApkMangerActivity.TRANSPORT_TYPE) == null) {
            return;
        }

        if (TextUtils.equals(ApkMangerActivity.TRANSPORT_TYPE_APK, getIntent().getStringExtra(ApkMangerActivity.TRANSPORT_TYPE))) {
            LogUtils.iTag(TAG, "upload_apk initUploadService: 启动上传服务。");
            mUploadFileService = new UploadFileService();

            Intent intent = new Intent(getApplicationContext(), mUploadFileService.getClass());
            startService(intent);
            PhoneApp.setUploadServiceIntent(intent);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_transport_list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.iTag(TAG, "upload_apk onStart()");
        // Registration here and unregistration in onStop mean events are handled only while the
        // screen is started.
        EventBus.getDefault().register(this);
        if (mDefaultWaitDialog != null && !mDefaultWaitDialog.isShowing()) {
            mDefaultWaitDialog.show();
        }

        // On first launch onStart runs after initData, so the list has already been filled from
        // the map by this point.
        if (transportApks.size() > 0) {
            // 仅仅在上传任务列表不为0时启动upload service
            initUploadService();
        }

        // If several entries have status 1, the last one in map order becomes the current upload.
        for (Map.Entry<String, AppInfo> entry : PhoneApp.hasTransportRecordApks.entrySet()) {
            AppInfo appInfo = entry.getValue();
            if (appInfo.status == 1) {
                LogUtils.iTag(TAG, "upload_apk onStart() 正在上传的apk: " + appInfo.appName);
                mCurrentUploadAppInfo = appInfo;
                mCurrentUploadAppInfoIndex = transportApks.indexOf(mCurrentUploadAppInfo);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.iTag(TAG, "upload_apk onRestart()");
        if (mDefaultWaitDialog != null && !mDefaultWaitDialog.isShowing()) {
            mDefaultWaitDialog.show();
        }
        // Events are not received while the activity is stopped, so the list is rebuilt from the
        // map here; onStart then runs and scans the map again.
        mCurrentUploadAppInfoIndex = -1;
        transportApks.clear();
        for (Map.Entry<String, AppInfo> entry : PhoneApp.hasTransportRecordApks.entrySet()) {
            AppInfo appInfo = entry.getValue();
            transportApks.add(appInfo);
            if (appInfo.status == 1) {
                mCurrentUploadAppInfo = appInfo;
                mCurrentUploadAppInfoIndex = transportApks.indexOf(mCurrentUploadAppInfo);
            }
        }

        if (transportApks.size() == 0) {
            transportRv.setVisibility(View.GONE);
        } else {
            transportRv.setVisibility(View.VISIBLE);
        }
        mAdapter.setList(transportApks);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The wait dialog covers only the span from start or restart until the screen is resumed.
        if (mDefaultWaitDialog != null) {
            mDefaultWaitDialog.hide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog reference is cleared only when the dialog was still showing at destroy time.
        if (null != mDefaultWaitDialog) {
            if (mDefaultWaitDialog.isShowing()) {
                mDefaultWaitDialog.hide();
                mDefaultWaitDialog = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void getEventMessage(EventMessageInfo event) {
        super.getEventMessage(event);

        switch (event.getType()) {
            case EventMessageType.TRANSPORT_UPLOAD_PROGRESS: {
                AppInfo appInfo = (AppInfo) event.getMessage();
                // indexOf finds the row through AppInfo.equals; a message for an item not in the
                // list gives -1, and no row is updated.
                mCurrentUploadAppInfoIndex = transportApks.indexOf(appInfo);
                LogUtils.iTag(TAG, "test_ly 更新进度：currentUploadApkIndex == " + mCurrentUploadAppInfoIndex);
                if (mCurrentUploadAppInfoIndex != -1) {
                    // Progress is truncated to two decimals, e.g. 45.678 becomes 45.67; ROUND_DOWN
                    // truncates toward zero.
                    BigDecimal bigDecimal = new BigDecimal(appInfo.progress).setScale(2, BigDecimal.ROUND_DOWN);
                    mAdapter.updateView(mCurrentUploadAppInfoIndex, transportRv, bigDecimal.doubleValue());
                }
                break;
            }
            case EventMessageType.TRANSPORT_UPLOAD_APK_RESULT: {
                AppInfo appInfo = (AppInfo) event.getMessage();
                // A result event rebuilds the whole list from the map instead of patching one row,
                // because entries may have been added, removed or changed.
                LinkedHashMap<String, AppInfo> map = PhoneApp.hasTransportRecordApks;

                // 更新适配器信息
                transportApks.clear();
                for (Map.Entry<String, AppInfo> appInfoEntry : map.entrySet()) {
                    transportApks.add(appInfoEntry.getValue());
                }
                if (transportApks.size() == 0) {
                    transportRv.setVisibility(View.GONE);
                } else {
                    transportRv.setVisibility(View.VISIBLE);
                }
                mAdapter.setList(transportApks);
                break;
            }
            case EventMessageType.TRANSPORT_UPLOAD_CURRENT_UPLOAD: {
                // Only records which upload is current; no view is redrawn.
                mCurrentUploadAppInfo = (AppInfo) event.getMessage();
                mCurrentUploadAppInfoIndex = transportApks.indexOf(mCurrentUploadAppInfo);
                LogUtils.iTag(TAG, "upload_apk " + "正在上传：" + mCurrentUploadAppInfo.appName);
                break;
            }
        }
    }
}
