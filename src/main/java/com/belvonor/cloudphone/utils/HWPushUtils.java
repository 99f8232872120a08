/*
 * Wraps Huawei HMS push token handling. getToken and deleteToken each start a new background
 * thread for the HMS call, return at once, and report the outcome only through logs. A non-empty
 * token goes to sendTokenToServer, which does no network work itself: it posts the token as a
 * sticky EventBus event tagged ON_NEW_PUSH_TOKEN for whichever subscriber sends it on.
 * setAutoInitEnabled passes its flag straight to HMS messaging.
 */
package com.belvonor.cloudphone.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.blankj.utilcode.util.LogUtils;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;

import org.greenrobot.eventbus.EventBus;

public class HWPushUtils {

    private static final String TAG = "HWPushUtils";

    /**
     * 获取推送token
     */
    public static void getToken(final Context context) {
        LogUtils.iTag(TAG, "调用getToken");
        // The HMS token call blocks, so it runs on its own thread and never on the caller's.
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(context).getToken("YOUR_HMS_APP_ID", "HCM");
                    LogUtils.iTag(TAG, "get token: " + token);

                    // A null or empty token is dropped, and no event is posted.
                    if(!TextUtils.isEmpty(token)) {
                        LogUtils.iTag(TAG, "HWPushUtils获取token");
                        sendTokenToServer(token);
                    }
                } catch (ApiException e) {
                    // A failure is only logged, and the caller is never told of it.
                    LogUtils.iTag(TAG, "get token failed, " + e.getMessage());
                }
            }
        }.start();
    }

    public static void deleteToken(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HmsInstanceId.getInstance(context).deleteToken("YOUR_HMS_APP_ID", "HCM");
                    LogUtils.iTag(TAG,"token deleted successfully");
                } catch (ApiException e) {
                    LogUtils.iTag(TAG,"deleteToken failed." + e);
                }
            }
        }.start();
    }

    public static void sendTokenToServer(String token) {
        LogUtils.iTag(TAG, "sending token to server. token:" + token);
        // EventBus keeps one sticky event per class, so a subscriber that registers later still
        // gets this token, and any later sticky EventMessageInfo replaces it.
        EventBus.getDefault().postSticky(new EventMessageInfo<>(token, SocketMessageTypes.ON_NEW_PUSH_TOKEN));
    }

    public static void setAutoInitEnabled(Context context,boolean autoInitEnabled) {
        LogUtils.iTag(TAG, "调用setAutoInitEnabled");
        // Both branches pass the flag through unchanged.
        if (autoInitEnabled) {
            HmsMessaging.getInstance(context).setAutoInitEnabled(true);
        } else {
            HmsMessaging.getInstance(context).setAutoInitEnabled(false);
        }
    }
}
