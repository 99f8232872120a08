/*
 * Receives Xiaomi push callbacks and turns notification clicks into screen launches. Message
 * callbacks copy the content and the first non-empty of topic, alias and user account into
 * instance fields. Command callbacks store the registration ID, alias, topic or accept-time window
 * when the result code is 0, and a successful "register" also passes the ID to
 * HWPushUtils.sendTokenToServer. A click checks login, clears the badge and local notifications,
 * then parses the content as JSON and routes on its "type" like HWPushHandlerActivity. Content
 * without a type goes to handlerDoodMessage. Launches from the receiver's Context set
 * FLAG_ACTIVITY_NEW_TASK on the first intent.
 */
package com.belvonor.cloudphone.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;
import com.belvonor.cloudphone.utils.BadgeUtils;
import com.belvonor.cloudphone.utils.HWPushUtils;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaoMiMessageReceiver";

    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    /**
     * Holds the content of the most recent message; the click handler sets it and parses it at
     * once, so earlier callbacks do not affect routing.
     */
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtils.iTag(TAG, "收到小米的透传消息，onReceivePassThroughMessage message = " + message.toString());
        mMessage = message.getContent();
        // Only the first non-empty of topic, alias and user account is stored per message; the
        // other two fields keep whatever an earlier callback left.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    /**
     * 点击小米通知后根据消息中的 type 跳转对应界面，没有 type 时按豆豆消息处理
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtils.iTag(TAG, "收到小米通知的点击事件，onNotificationMessageClicked" + message.toString());


        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        // A missing "login_status" defaults to false; logged-out users only get LoginActivity,
        // with no badge or notification clearing.
        boolean login_status = (boolean) PreferenceUtil.get(context, "login_status", false);
        if (!login_status) {//用户还没有登录，跳转登录界面
            LogUtils.iTag(TAG, "用户还没有登录，跳转登录界面");
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        //角标清0
        BadgeUtils.setBadgeCount(context, 0, "");
        //清除本地通知栏
        MyNotificationUtils.getInstance().clearLocalNotification();

        int type = -1;
        try {
            if (!TextUtils.isEmpty(mMessage)) {
                // Content that is not a JSON object throws here and leaves type at -1.
                JSONObject jsonObject = new JSONObject(mMessage);
                // optInt returns -1 when "type" is absent or cannot be read as an int, e.g.
                // {"type":"x"}, while {"type":"1"} still yields 1.
                type = jsonObject.optInt("type", -1);
                jsonObject.optString("package");
            }
        } catch (JSONException e) {
            LogUtils.eTag(TAG, "推送消息不带type。");
            e.printStackTrace();
        }
        // Empty content, unparsable JSON, or JSON without a numeric "type" keeps -1 and reaches the
        // Dood handler.
        if (TextUtils.isEmpty(mMessage) || type == -1) {//特殊处理豆豆推送的消息
            handlerDoodMessage(context, message);
        } else if (type == 0) {//需要跳转消息中心
            Log.d(TAG, "onNotificationMessageClicked: 跳转webview");
            Intent phoneIntent = new Intent(context, PhoneActivity.class);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent webIntent = new Intent(context, WebViewActivity.class);
            webIntent.putExtra("web_url", CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL);
            webIntent.putExtra("is_click_notification", true);
            // Builds a back stack with WebViewActivity over PhoneActivity; only the first intent
            // carries NEW_TASK.
            context.startActivities(new Intent[]{phoneIntent, webIntent});
        } else if (type == 1) {//应用
            Intent phoneIntent = new Intent(context, PhoneActivity.class);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(phoneIntent);
        } else {//未知消息
            LogUtils.eTag(TAG, "收到未知消息 type == " + type);
            Intent phoneIntent = new Intent(context, PhoneActivity.class);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(phoneIntent);
        }
    }

    private void handlerDoodMessage(Context context, MiPushMessage message) {
        LogUtils.iTag(TAG, "处理豆豆的推送消息。");
        //自定义的content内容使用intent传递，需要拼接成URI后，通过解析URI获取对应的内容
        StringBuilder uriPrefix = new StringBuilder("jimindood://jimindood.apk/push_detail?");
        //解析获取到小米推送投递的参数
        Map<String, String> extras = message.getExtra();
        if (extras != null) {
            for (String key : extras.keySet()) {
                uriPrefix.append(key).append("=").append(extras.get(key)).append("&");
            }
            // Removes the trailing '&'; for an empty map it removes the '?' instead.
            uriPrefix.deleteCharAt(uriPrefix.length() - 1);
        }
        LogUtils.iTag(TAG, "uriPrefix=" + uriPrefix);
        Uri uri = Uri.parse(uriPrefix.toString());
        //自定义content内容使用intent传递，通过解析URI格式的指定协议名中来获取对应的内容
        String messageDood = uri.toString();
        App app = new App("", messageDood);
        // Posted sticky so PhoneActivity, launched next, can still receive the event after it
        // registers.
        EventBus.getDefault().postSticky(new EventMessageInfo<>(app, SocketMessageTypes.ON_PUSH_MESSAGE));

        Intent i = new Intent(context, PhoneActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        //清除所有通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtils.iTag(TAG, "onNotificationMessageArrived");
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    /**
     * cmdArg1 and cmdArg2 are null when the argument list is null or too short. Each branch
     * changes state only when the result code is 0, so failed commands leave the fields as they
     * were.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtils.iTag(TAG, "onCommandResult message = " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // On success the first argument is kept as mRegId and uploaded; the other commands only
        // update fields.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                HWPushUtils.sendTokenToServer(cmdArg1);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    /**
     * Records the registration ID on success only; unlike onCommandResult, it does not send the ID
     * to the server.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtils.iTag(TAG, "onReceiveRegisterResult message = " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }

}
