// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): registration entry point; plain, it registers nothing and never calls back.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    // Command names, with the values XiaoMiMessageReceiver compares against.
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    private MiPushClient() {
    }

    /** Registers nothing: no push service is reachable, so no result is ever delivered. */
    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush(" + appId + "): stand-in SDK, nothing registered");
    }
}
