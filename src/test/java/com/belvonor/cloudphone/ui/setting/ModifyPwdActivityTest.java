/*
 * Robolectric tests of the change-password screen against the StandIn server. A successful change
 * logs the user out, and the new password then works for a fresh login and connection. A wrong old
 * password, or a new one in a bad format, leaves a tip in a dialog that the test polls through
 * tip().
 */
package com.belvonor.cloudphone.ui.setting;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModifyPwdActivityTest {

    private Application app;
    private List<String> standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandIn.start(app);
        AppTest.forgetLastClick();
    }


    /** Types one key at a time, as a user does. */
    public static void type(ModifyPwdActivity screen, int id, String text) {
        // setText("") first, so any text already in the field is not kept. Each append is a
        // separate edit, so the field's text watchers fire once per character.
        EditText field = screen.findViewById(id);
        field.setText("");
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    /**
     * Returns right after the click without waiting, so callers poll for the result.
     */
    private static ModifyPwdActivity submit(String old, String now) {
        ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        type(screen, R.id.old_pwd_ev, old);
        type(screen, R.id.new_pwd_ev, now);
        // The confirmation is pasted whole.
        ((EditText) screen.findViewById(R.id.check_pwd_ev)).setText(now);
        screen.findViewById(R.id.check_bt).performClick();
        return screen;
    }

    private static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it is hidden. Comparing a constant string with
        // equals against it is therefore safe to poll.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.show_tips_tv)).getText().toString() : null;
    }

    @Test
    public void changedPasswordLogsOutAndIsTheNewOne() throws Exception {
        Screens.login("change", "Change@1234");
        submit("Change@1234", "Fresh@5678");
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The success toast is read only after LoginActivity has started.
        assertEquals("密码修改成功，请重新登录", Screens.toast());
        assertEquals(true, standIn.contains("[standin] password changed: change"));
        // Logging in again with the new password reaches the stand-in through the app's own domain.
        PhoneScreen.openConnected(Screens.login("change", "Fresh@5678"));
    }

    @Test
    public void wrongOldPasswordAndBadNewOneShowTheirTips() throws Exception {
        Screens.login("demo", "demo1234");
        // The first submit has a wrong old password but a well-formed new one. The second has the
        // right old password and a lowercase-only new one, so each tip has a single cause.
        submit("demo0000", "Abcdef1!");
        waitFor(() -> "旧密码输入有误".equals(tip()));
        // Advances the fake clock 2 s, so main-thread work pending from the first tip runs before
        // the second submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        submit("demo1234", "abcdefgh");
        waitFor(() -> "新密码格式错误".equals(tip()));
    }
}
