/*
 * Routes a tap on a push notification to the right screen and finishes itself on every path. Users
 * without the stored "login_status" flag go to LoginActivity. Otherwise the badge and local
 * notifications are cleared and the intent is dispatched. An action other than START_ACTION goes
 * to handlerDoodMessage, which posts the extras as a sticky EventBus event before opening
 * PhoneActivity. A matching action routes on the "type" extra.
 */
package com.belvonor.cloudphone.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;
import com.belvonor.cloudphone.utils.BadgeUtils;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 处理点击华为推送通知的事件，通知点击的 action 为 START_ACTION
 */
public class HWPushHandlerActivity extends Activity {
    private static final String TAG = "HWPushHandlerActivity";

    /**
     * Marks a click on this app's own notification; the "type" and "package" extras are read only
     * when the action matches.
     */
    private static final String START_ACTION = "com.belvonor.notification.click";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.iTag(TAG, "onCreate");
        // The stored value defaults to false, so a missing key counts as logged out.
        boolean login_status = (boolean) PreferenceUtil.get(this, "login_status", false);
        if (!login_status) {//用户还没有登录，跳转登录界面
            LogUtils.iTag(TAG, "用户还没有登录，跳转登录界面");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            //角标清0
            BadgeUtils.setBadgeCount(this, 0, "");
            //清除本地通知栏
            MyNotificationUtils.getInstance().clearLocalNotification();
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                // A null action also fails this check, so an intent without an action is handled
                // as a Dood message; the return skips the type routing and the fallback launch
                // below.
                if (!START_ACTION.equals(action)) {//特殊处理华为推送的豆豆消息
                    handlerDoodMessage(intent);
                    return;
                }
                // -1 stands for a missing "type" extra and lands in the unknown branch, which ends
                // at the PhoneActivity fallback.
                int typeIntent = -1;
                String packageIntent = null;
                try {
                    typeIntent = intent.getIntExtra("type", -1);
                    packageIntent = intent.getStringExtra("package");
                } catch (Exception e) {
                    LogUtils.eTag(TAG, Log.getStackTraceString(e));
                    e.printStackTrace();
                }
                //清除所有通知
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancelAll();
                }
                LogUtils.iTag(TAG, "onCreate typeIntent " + typeIntent);
                LogUtils.iTag(TAG, "onCreate packageIntent " + packageIntent);
                if (typeIntent == 0) {
                    Log.d(TAG, "onNotificationMessageClicked: 跳转webview");
                    Intent phoneIntent = new Intent(this, PhoneActivity.class);
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent webIntent = new Intent(this, WebViewActivity.class);
                    webIntent.putExtra("web_url", CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL);
                    webIntent.putExtra("is_click_notification", true);
                    // Starting both intents builds a back stack with WebViewActivity on top and
                    // PhoneActivity beneath, so leaving the web page returns to the phone screen.
                    startActivities(new Intent[]{phoneIntent, webIntent});
                    finish();
                    return;
                } else if (typeIntent == 1) {//应用
                    Intent phoneIntent = new Intent(this, PhoneActivity.class);
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(phoneIntent);
                    finish();
                    return;
                } else {//未知消息
                    LogUtils.eTag(TAG, "收到未知消息 type == " + typeIntent);
                }
            }
            //intent 为空或消息类型未知时进入主界面
            Intent phoneIntent = new Intent(this, PhoneActivity.class);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(phoneIntent);
            finish();
        }

    }

    private void handlerDoodMessage(Intent intent) {
        if (intent != null) {
            //自定义的content内容使用intent传递，需要拼接成URI后，通过解析URI获取对应的内容
            StringBuilder uriPrefix = new StringBuilder("jimindood://jimindood.apk/push_detail?");
            //解析获取到HMS架构投递的参数
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    uriPrefix.append(key).append("=").append(bundle.get(key)).append("&");
                }
                // Drops the trailing '&'; for a bundle with no keys the last character is the '?',
                // so that is dropped instead.
                uriPrefix.deleteCharAt(uriPrefix.length() - 1);
            }
            LogUtils.iTag(TAG, "uriPrefix=" + uriPrefix);
            Uri uri = Uri.parse(uriPrefix.toString());
            //自定义content内容使用intent传递，通过解析URI格式的指定协议名中来获取对应的内容
            String message = uri.toString();
            App app = new App("", message);
            // Sticky posting keeps the event in EventBus, so PhoneActivity, started next, still
            // receives it when it registers later.
            EventBus.getDefault().postSticky(new EventMessageInfo<>(app, SocketMessageTypes.ON_PUSH_MESSAGE));
            LogUtils.iTag(TAG, "data=" + uri);
            Intent i = new Intent(this, PhoneActivity.class);
            startActivity(i);
            finish();
            //清除所有通知
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }

        }
    }

}
