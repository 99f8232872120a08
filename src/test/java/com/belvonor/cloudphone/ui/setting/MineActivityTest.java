/*
 * Robolectric tests of the Mine screen for several StandIn accounts. They cover the trial end-time
 * line, the contact popup, logout, and restarting the current phone. Each test logs in itself,
 * because what the screen shows depends on the account. The helpers open, text, restart and tip
 * build the screen or read its views and the latest dialog.
 */
package com.belvonor.cloudphone.ui.setting;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.data.ContactInformation;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;
import com.belvonor.cloudphone.utils.MyNotificationUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {

    private Application app;
    private List<String> standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandIn.start(app);
        AppTest.forgetLastClick();
    }

    private MineActivity open() {
        // setup() takes the activity through create, start and resume, so views are already filled
        // when a test reads them.
        return Robolectric.buildActivity(MineActivity.class).setup().get();
    }

    private String text(MineActivity mine, int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }

    @Test
    public void trialUserSeesNameTrialLineAndEntries() throws Exception {
        // The trial account shows the end-time row with its end date. No current_phone_id has been
        // saved here.
        Screens.login("trial", "trial1234");
        MineActivity mine = open();
        assertEquals("trial", text(mine, R.id.user_name_tv));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.individual_time_rl).getVisibility());
        assertEquals("试用结束时间:2099-12-31 23:59:59", text(mine, R.id.phone_stop_time));
        // No phone chosen yet: no restart entry.
        assertEquals(View.GONE, mine.findViewById(R.id.restart_rl).getVisibility());

        // The right-hand image opens SettingsActivity.
        mine.findViewById(R.id.image_right).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredUserSeesThePastEndAndPlainUserNoLine() throws Exception {
        // An expired account still gets the line, showing a past date. The demo account gets no
        // row at all. Each login replaces the previous one, so each newly opened screen reflects
        // the latest account.
        Screens.login("expired", "expired1234");
        assertEquals("试用结束时间:2025-12-31 23:59:59", text(open(), R.id.phone_stop_time));
        Screens.login("demo", "demo1234");
        assertEquals(View.GONE, open().findViewById(R.id.individual_time_rl).getVisibility());
    }

    @Test
    public void payOpensTheContactPopup() throws Exception {
        Screens.login("trial", "trial1234");
        // The contact details are saved in preferences under "customer_information" before the
        // screen opens. The popup's phone text comes from the first field.
        PreferenceUtil.saveObject(app, "customer_information", new ContactInformation("400-800-1234", "123456789", "k", "i"));
        MineActivity mine = open();
        mine.findViewById(R.id.pay_phone).performClick();
        assertEquals("400-800-1234", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void logoutCancelsThePushTokenAndReturnsToLogin() throws Exception {
        PreferenceUtil.put(app, "push_token", "push-1");
        Screens.login("demo", "demo1234");
        MyNotificationUtils.getInstance().showCloudMsgNotification(2);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        MineActivity mine = open();
        AppTest.forgetLastClick();
        mine.findViewById(R.id.logout_tv).performClick();
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        waitFor(() -> standIn.contains("[standin] push token of demo cancelled: push-1"));
        assertNull(PreferenceUtil.getPrefToken(app));
        assertEquals(false, PreferenceUtil.get(app, "login_status", true));
        assertEquals(true, mine.isFinishing());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // The host setting is blank now: logging in again goes to the app's own domain, the stand-in.
        assertEquals("", PreferenceUtil.get(app, "current_http_ip", "unset"));
        // Logging in and connecting again proves the app still works after the host setting was
        // blanked.
        PhoneScreen.openConnected(Screens.login("demo", "demo1234"));
    }

    /**
     * Clicks the restart row, then the "确认" button in the confirmation dialog. The in-progress tip
     * must appear at once, before any server reply.
     */
    private void restart(MineActivity mine) throws Exception {
        AppTest.forgetLastClick();
        mine.findViewById(R.id.restart_rl).performClick();
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        assertEquals("正在重启，请稍等", tip());
    }

    private static String tip() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.show_tips_tv)).getText().toString();
    }

    @Test
    public void restartStopsThenStartsThePhoneOrSaysItFailed() throws Exception {
        Screens.login("demo", "demo1234");
        // A saved phone id is what brings the restart row into play, and it is the phone the
        // server is asked to restart.
        PreferenceUtil.put(app, "current_phone_id", "1");
        ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).setup();
        // The page comes back after being recreated, e.g. on rotation.
        MineActivity mine = controller.recreate().get();
        assertEquals("demo", text(mine, R.id.user_name_tv));
        restart(mine);
        waitFor(() -> {
            // Each poll advances fake time by 5 s, so any delays between stopping and starting the
            // phone elapse without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return mine.isFinishing();
        });
        // The server must log the stop of phone 1 before its start.
        assertEquals(true, standIn.indexOf("[standin] phone 1 stop -> stopped") < standIn.indexOf("[standin] phone 1 start -> running"));

        // Phone id 9 takes the failure path. That screen stays open and its tip changes to the
        // failure message.
        PreferenceUtil.put(app, "current_phone_id", "9");
        MineActivity other = Robolectric.buildActivity(MineActivity.class).setup().get();
        restart(other);
        waitFor(() -> "重启失败，请稍候再试".equals(tip()));
    }
}
