/*
 * Robolectric tests of the feedback screen, which sends text to the StandIn server as the demo
 * user. They also cover a saved token that no longer works: the app either logs in again with the
 * saved password, or signs out and opens login when that password fails too.
 */
package com.belvonor.cloudphone.ui.setting;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private Application app;
    private List<String> standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandIn.start(app);
        AppTest.forgetLastClick();
        Screens.login("demo", "demo1234");
    }


    /**
     * Builds the screen, fills in the content and submits, then returns without waiting. Callers
     * poll isFinishing or the started activities themselves.
     */
    private FeedBackActivity send(String text) {
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.feed_content)).setText(text);
        screen.findViewById(R.id.check_submit).performClick();
        return screen;
    }

    @Test
    public void feedbackReachesTheServerAndCloses() throws Exception {
        FeedBackActivity screen = send("画面偶尔卡顿");
        // The screen finishes only after the submission goes through, so the toast and the server
        // log line are checked after the wait.
        waitFor(screen::isFinishing);
        assertEquals("意见反馈已提交", Screens.toast());
        assertEquals(true, standIn.contains("[standin] feedback demo: 画面偶尔卡顿"));
    }

    @Test
    public void staleTokenLogsInAgainSilentlyOrLogsOutWhenThatFails() throws Exception {
        PreferenceUtil.savePreToken(app, new Token("stale"));
        waitFor(send("第二条意见")::isFinishing);
        assertEquals(true, standIn.contains("[standin] feedback demo: 第二条意见"));
        assertNotEquals("stale", PreferenceUtil.getPrefToken(app).getRaw());

        // The saved password no longer works: back to the login screen, signed out.
        PreferenceUtil.savePreToken(app, new Token("stale"));
        // Changing the saved password makes that re-login fail as well, which forces the sign-out
        // path.
        PreferenceUtil.savePassword(app, "demo0000");
        send("第三条意见");
        // getNextStartedActivity removes each Intent it returns, so every poll skips past any
        // other activity start until a LoginActivity Intent shows up.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNull(PreferenceUtil.getPrefToken(app));
        // The default is true, so this assertion passes only if sign-out actually stored false
        // under "login_status".
        assertEquals(false, PreferenceUtil.get(app, "login_status", true));
    }
}
