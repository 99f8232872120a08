/*
 * Checks where a tap on a push notification leads, both for the Huawei handler activity and for
 * the Xiaomi receiver. Routing depends on the "login_status" preference and on a type: an int
 * extra in the Huawei intent, a JSON field in the Xiaomi content. Each start is checked by popping
 * the next started activity from the application's shadow, in the order the starts happened.
 * Pushes with no type leave a sticky EventMessageInfo on the default EventBus, which tearDown
 * clears.
 */
package com.belvonor.cloudphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushClickTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Sticky events stay on the process-wide default bus, so clearing them keeps one test's
        // event from being read by the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Pops one started activity per call and returns its class name, or null when nothing more was
     * started.
     */
    private String next() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void huawei(Intent intent) {
        // Building and setting up the handler activity is what runs its click handling; the
        // controller is not kept.
        Robolectric.buildActivity(HWPushHandlerActivity.class, intent).setup();
    }

    private static Intent click(int type) {
        return new Intent("com.belvonor.notification.click").putExtra("type", type);
    }

    @Test
    public void huaweiClickRoutesByTypeAndClearsNotifications() {
        // Not logged in yet, so type 1 leads to LoginActivity.
        huawei(click(1));
        assertEquals(LoginActivity.class.getName(), next());

        PreferenceUtil.put(app, "login_status", true);
        // Three unread messages give a notification whose title carries the count and whose tap
        // opens PhoneActivity.
        MyNotificationUtils.getInstance().showCloudMsgNotification(3);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("云手机有3条未读消息", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PhoneActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        huawei(click(0));
        // Type 0 first cancels every shown notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // The message page is started above the phone screen.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL, web.getStringExtra("web_url"));
        assertEquals(PhoneActivity.class.getName(), next());
        // Any other type, here 7, leads only to PhoneActivity.
        huawei(click(7));
        assertEquals(PhoneActivity.class.getName(), next());
    }

    @Test
    public void otherPushesBecomeAnAppUriForThePhoneScreen() {
        PreferenceUtil.put(app, "login_status", true);
        // An intent with a different action and no type, only a "pkg" extra.
        huawei(new Intent("other").putExtra("pkg", "com.demo"));
        assertEquals(PhoneActivity.class.getName(), next());
        EventMessageInfo sticky = EventBus.getDefault().getStickyEvent(EventMessageInfo.class);
        // The sticky event has type 112 and carries an App whose text holds a URI built from the
        // pkg value.
        assertEquals(112, sticky.getType());
        assertTrue(((App) sticky.getMessage()).toString().contains("jimindood://jimindood.apk/push_detail?pkg=com.demo"));

        MiPushMessage message = new MiPushMessage();
        // Its content has no type.
        message.setContent("{\"package\":\"com.xm\"}");
        message.setExtra(Collections.singletonMap("pkg", "com.xm"));
        // Called directly with the application as context, as the push SDK would call it.
        new XiaoMiMessageReceiver().onNotificationMessageClicked(app, message);
        assertEquals(PhoneActivity.class.getName(), next());
        assertTrue(((App) EventBus.getDefault().getStickyEvent(EventMessageInfo.class).getMessage()).toString().contains("push_detail?pkg=com.xm"));
    }

    @Test
    public void xiaomiClickRoutesByType() {
        XiaoMiMessageReceiver receiver = new XiaoMiMessageReceiver();
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"type\":0}");
        receiver.onNotificationMessageClicked(app, message);
        // Logged out, type 0 still leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), next());

        PreferenceUtil.put(app, "login_status", true);
        // The same message after login opens WebViewActivity, then PhoneActivity.
        receiver.onNotificationMessageClicked(app, message);
        assertEquals(WebViewActivity.class.getName(), next());
        assertEquals(PhoneActivity.class.getName(), next());
        // Type 1 opens only PhoneActivity.
        message.setContent("{\"type\":1}");
        receiver.onNotificationMessageClicked(app, message);
        assertEquals(PhoneActivity.class.getName(), next());
    }
}
