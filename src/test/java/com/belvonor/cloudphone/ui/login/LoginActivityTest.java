/*
 * Tests the login screen against the backend that StandIn starts before each test. One helper
 * types the credentials and clicks login, and another reads the text of the tip dialog that is
 * showing. A good login must start PhoneActivity and store the token, the user name and the login
 * status. An empty name or a wrong password must leave a tip instead.
 */
package com.belvonor.cloudphone.ui.login;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.start(RuntimeEnvironment.getApplication());
        AppTest.forgetLastClick();
        // The activity is built only after StandIn.start, so the screen comes up with the backend
        // already running.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    private String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was ever shown or the latest one is dismissed, so a check
        // against an expected tip fails rather than reading a stale dialog.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.show_tips_tv)).getText().toString() : null;
    }

    @Test
    public void goodUserReachesThePhoneScreenWithTheTokenSaved() throws Exception {
        login("demo", "demo1234");
        // The answer to the login arrives asynchronously, so the started intents are polled. The
        // component checks stop an intent without a component from throwing inside the wait.
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null && PhoneActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNotNull(PreferenceUtil.getPrefToken(activity));
        assertEquals("demo", PreferenceUtil.getUsername(activity));
        // Because the default is false, a missing login_status key also fails this check.
        assertEquals(true, PreferenceUtil.get(activity, "login_status", false));
        // A release build writes no request body, so no password, to the device log.
        assertEquals(false, ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("demo1234")));
    }

    @Test
    public void emptyUserNameShowsItsError() {
        login("", "demo1234");
        // The tip is read right after the click with no wait, so the click itself must show it.
        assertEquals(activity.getString(R.string.isnull_username), tip());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        login("demo", "wrong");
        // This tip follows the backend's answer and so is polled, and the refused login must store
        // no token.
        waitFor(() -> activity.getString(R.string.login_failed).equals(tip()));
        assertNull(PreferenceUtil.getPrefToken(activity));
    }
}
