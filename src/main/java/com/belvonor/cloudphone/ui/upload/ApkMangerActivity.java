/*
 * Lists the user-installed launchable apps so the user can pick APKs to upload, then hands the
 * picks to TransportListActivity. onStart runs a scan on a single background thread. The scan
 * builds sorted AppInfo rows and copies each app's upload status from
 * PhoneApp.hasTransportRecordApks, matched by package name. It then posts MSG_REFRESH_DATA so the
 * main-thread handler can pass the rows to AppInfoListAdapter. Tapping a row with status -1
 * toggles its selection, which is tracked in uploadApks and the running total mAppSize. Confirm
 * sets status 0 on each picked app, records it in the shared map keyed by app label, and opens the
 * transport list.
 */
package com.belvonor.cloudphone.ui.upload;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.db.entity.AppInfo;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.widget.loading.AVLoadingIndicatorView;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ApkMangerActivity extends BaseActivity {

    public static final String TAG = "AppMangerActivity";

    /**
     * Result of the latest scan, replaced from the background thread and read on the main thread;
     * the adapter holds the same AppInfo objects, so status or selection changes made here show on
     * its rows.
     */
    private ArrayList<AppInfo> infos = null;

    private AppInfoListAdapter mAdapter = null;

    private ListView mListView = null;

    /**
     * Running sum, in MB, of appSize over the rows in uploadApks; taps add or subtract it and
     * every reset sets it back to 0.
     */
    private double mAppSize = 0;

    public static final String TRANSPORT_TYPE_APK = "apk";

    /**
     * Intent extra key telling TransportListActivity which kind of transfer to show; this screen
     * always sends TRANSPORT_TYPE_APK.
     */
    public static final String TRANSPORT_TYPE = "transport_type";
    private AVLoadingIndicatorView mLoadingView;

    /**
     * Rows the user has selected and not yet confirmed, in tap order.
     */
    private List<AppInfo> uploadApks = new ArrayList<AppInfo>();

    private TextView text_upload;

    /**
     * Clears the old list before replacing it, then notifies the handler only if onDestroy has not
     * nulled it.
     */
    private Runnable searchApk = new Runnable() {

        @Override
        public void run() {
            LogUtils.iTag(TAG, "查询已安装apk数据。");
            if (infos!=null){
                infos.clear();
            }
            infos = scanLocalInstallAppList(getPackageManager());

            if(mHandler != null)
                mHandler.sendEmptyMessage(MSG_REFRESH_DATA);
        }
    };
    /**
     * Single thread, so scans from repeated onStart calls run one after another, never at the same
     * time.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();
    private static final int MSG_REFRESH_DATA = 1000;

    @Override
    protected int setLayoutId() {
        // Keeps the screen on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.file_appmanger;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.apk_manager);
        setToolbarRightTextView(R.string.transport_list, getResources().getColor(R.color.click_text_ro_bg_blue), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the transport list from the toolbar drops the current selection
                        // without recording it, unlike the confirm button.
                        uploadApks.clear();
                        mAppSize = 0;
                        // Unformatted concatenation, so the label reads "0.0M" here.
                        text_upload.setText("已选 : "+mAppSize+"M");
                        final Intent intent = new Intent(ApkMangerActivity.this, TransportListActivity.class);
                        intent.putExtra(TRANSPORT_TYPE, TRANSPORT_TYPE_APK);
                        startActivity(intent);
                    }
                }
        );

        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.show();
        mListView = findViewById(R.id.refresh_lv);
        text_upload =findViewById(R.id.text_upload);
        Button confirm =findViewById(R.id.confirm);
        mAdapter = new AppInfoListAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                // infos and the adapter list share an order because refreshData copies infos as
                // is, so position indexes both; while a rescan has cleared infos, a tap does nothing.
                final AppInfo appInfo = position < infos.size() ? infos.get(position) : null;
                if (appInfo == null) return;
                // Only rows with status -1 (no upload record) can be selected; a row with any
                // recorded status ignores taps.
                if(appInfo.status != -1) {
                    LogUtils.iTag(TAG, "有上传记录");
                    return;
                }

                appInfo.isSelected = !appInfo.isSelected;
                LogUtils.iTag(TAG, "点击 APP 条目，当前选中状态: " + appInfo.isSelected);
                // The tag is the AppInfoHolder set by the adapter's getView, so the tapped row is
                // redrawn in place without a full list refresh.
                AppInfoListAdapter.AppInfoHolder holder = (AppInfoListAdapter.AppInfoHolder) view
                        .getTag();
                holder.refreshContent(appInfo);

                if (appInfo.isSelected){
                    uploadApks.add(appInfo);
                    mAppSize += appInfo.appSize;
                }else {
                    uploadApks.remove(appInfo);
                    mAppSize -= appInfo.appSize;
                }
                // Formats the double sum to two places, e.g. 0.1 + 0.2 = 0.30000000000000004 shows
                // as "0.30".
                DecimalFormat decimalFormat=new DecimalFormat("#0.00"); // 保留两位小数
                text_upload.setText("已选 : "+ decimalFormat.format(mAppSize) +"M");

            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingView.show();
                final Intent intent = new Intent(ApkMangerActivity.this,
                        TransportListActivity.class);

                // With nothing selected, confirm only opens the transport list, and the loading
                // view shown above stays up.
                if(uploadApks.size()>0){
                    LogUtils.iTag(TAG, "upload_apk 刷新应用列表: " + uploadApks.size());
                    mAdapter.refreshData(infos);
                    uploadApks.forEach(info -> {
                        // The record map is keyed by app label, so of two apps sharing a label
                        // only the first is recorded; an app already recorded keeps its existing
                        // status.
                        if (!PhoneApp.hasTransportRecordApks.containsKey(info.appName)) {
                            info.status = 0;
                            PhoneApp.hasTransportRecordApks.put(info.appName, info);
                        }
                    });

                    // Selected rows now have status 0, so they can no longer be toggled; the
                    // selection list and the size total start over.
                    uploadApks.clear();
                    mAppSize = 0;
                    text_upload.setText("已选 : " + mAppSize + "M");
                }
                intent.putExtra(TRANSPORT_TYPE, TRANSPORT_TYPE_APK);
                LogUtils.iTag(TAG, "upload_apk 有上传记录的apk数量: " + PhoneApp.hasTransportRecordApks.size());
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLoadingView.show();
        // Rescans every time the activity becomes visible, so statuses recorded while on the
        // transport list show on return. The rescanned rows are unselected, so the selection goes.
        uploadApks.clear();
        mAppSize = 0;
        text_upload.setText("已选 : " + mAppSize + "M");
        POOL.execute(searchApk);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing mHandler stops the scan runnable from posting, and clearing infos drops the
        // rows.
        mLoadingView.hide();
        mHandler = null;
        infos = null;
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch the views; the scan
     * thread only sends it MSG_REFRESH_DATA.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_REFRESH_DATA) {
                // The catch also covers infos being null after onDestroy; in every case the
                // loading view is hidden afterwards.
                try {
                    if (infos.size() == 0) {
                        // An empty scan shows the no-data drawable behind the list; any rows clear
                        // it with resource 0.
                        mListView.setBackgroundResource(R.drawable.nodata);
                    } else {
                        mListView.setBackgroundResource(0);
                    }
                    LogUtils.iTag(TAG, "刷新应用列表");
                    mAdapter.refreshData(infos);
                } catch (Exception e){
                    e.printStackTrace();
                }
                mLoadingView.hide();
            }
        }
    };

    /**
     * Returns one row per resolved launcher activity, so an app with two launcher activities
     * appears twice. If any step throws, for example getPackageInfo for an uninstalled package,
     * the loop and the sort stop and the rows built so far are returned unsorted.
     */
    public static ArrayList<AppInfo> scanLocalInstallAppList(
            PackageManager packageManager) {
        ArrayList<AppInfo> myAppInfo = new ArrayList<AppInfo>();
        try {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> resolveInfos;
            // From API 23 on, MATCH_ALL asks the platform not to filter the launcher query
            // results.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resolveInfos = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
            } else {
                resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
            }
            // The shared record map, read here only to copy statuses onto the fresh rows.
            LinkedHashMap<String, AppInfo> appMap = PhoneApp.hasTransportRecordApks;

            for (int i = 0; i < resolveInfos.size() ; i++) {
                ApplicationInfo applicationInfo = resolveInfos.get(i).activityInfo.applicationInfo;
                String packageUrl="";
                final PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_ACTIVITIES);
                // 过滤系统应用
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && (packageInfo.sharedUserId == null
                        || !packageInfo.sharedUserId.equals("android.uid.system"))) {

                    Drawable drawable = applicationInfo.loadIcon(packageManager);
                    // Rows without an icon or a public APK path are skipped, because the icon is
                    // displayed and the size is read from that file.
                    if (drawable == null) continue;
                    packageUrl = applicationInfo.publicSourceDir;
                    if (TextUtils.isEmpty(packageUrl)) continue;

                    AppInfo appInfo = new AppInfo();
                    String appLabel = applicationInfo.loadLabel(packageManager).toString();
                    // The package name is the key matched against upload records below.
                    String packageName =packageInfo.packageName;
                    File file = new File(packageUrl);
                    // Size comes from publicSourceDir, while appUrl below stores sourceDir.
                    BigDecimal appSize = parseApkSize(file.length());

                    appInfo.packageName = packageName;
                    appInfo.appDir = applicationInfo.dataDir;
                    appInfo.appUrl = applicationInfo.sourceDir;
                    appInfo.appName = appLabel;
                    appInfo.isSelected = false;
                    appInfo.appSize = appSize.doubleValue();
                    appInfo.appVersion = packageInfo.versionName;

                    // Scans all records; if several share this package name, the last one's status
                    // wins, and with no match the status is left as AppInfo sets it.
                    for (Map.Entry<String, AppInfo> entry : appMap.entrySet()) {
                        AppInfo record = entry.getValue();
                        if (TextUtils.equals(record.packageName, packageName)) {
                            LogUtils.iTag(TAG, "upload_apk 同步apk上传状态: " + record.appName + ", " + record.status);
                            appInfo.status = record.status;
                        }
                    }
                    appInfo.image = applicationInfo.loadIcon(packageManager);

                    // only display the none system application
                    myAppInfo.add(appInfo);
                }

            }
            LogUtils.iTag(TAG, "扫描应用总数：" + myAppInfo.size());

            Collections.sort(myAppInfo, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo o1, AppInfo o2) {
                    // Orders labels by Chinese collation rules; a new Collator is fetched for
                    // every comparison.
                    return Collator.getInstance(Locale.CHINESE).compare(o1.appName, o2.appName);
                }
            });

        } catch (Exception e) {
            LogUtils.eTag(TAG, "获取应用包信息失败: " + Log.getStackTraceString(e));
        }

        return myAppInfo;
    }

    /**
     * 将 APK 字节数换算为 MB，保留两位小数（舍去多余位）
     * @param apkSize apk的大小
     * @return BigDecimal
     */
    private static BigDecimal parseApkSize(long apkSize){
        // Converts bytes to MB and truncates to two places, e.g. 5,000,000 bytes / 1,048,576 =
        // 4.768... gives 4.76.
        Double sizeInMb = apkSize/(1024.0 * 1024.0);
        BigDecimal bigDecimal=new BigDecimal(sizeInMb);
        return bigDecimal.setScale(2,BigDecimal.ROUND_DOWN);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }
}
