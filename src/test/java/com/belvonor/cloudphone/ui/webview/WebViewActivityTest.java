/*
 * Opens WebViewActivity under Robolectric as a tapped notification would, on the system-message
 * URL, and calls its JavaScript bridge handlers directly through BridgeWebView.dispatch. dispatch
 * runs the named handler on the test thread, so a reply arrives before the next line runs. The
 * first test covers the token reply, the refusal once another host is loaded, and the finish
 * handler; the second covers the two routes to logout.
 */
package com.belvonor.cloudphone.ui.webview;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * setup() takes the activity through create, start and resume, so its views and first page
     * load exist when it returns.
     */
    private WebViewActivity open() {
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("web_url", CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL);
        intent.putExtra("is_click_notification", true);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static BridgeWebView page(WebViewActivity web) {
        return web.findViewById(R.id.content_web_view);
    }

    @Test
    public void pageGetsTheTokenAndCanCloseItself() {
        PreferenceUtil.savePreToken(app, new Token("tok-1"));
        WebViewActivity web = open();
        assertEquals(View.GONE, web.findViewById(R.id.header).getVisibility());
        assertEquals(CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL, shadowOf(page(web)).getLastLoadedUrl());

        List<String> replies = new ArrayList<>();
        page(web).dispatch("getApplicationInfo", "{\"page\":\"Announcement\"}", replies::add);
        // The reply is the saved token with a JWT prefix: token tok-1 gives JWT tok-1.
        assertEquals("JWT tok-1", replies.get(0));
        // A page on another host, reached from the message page, gets no token.
        page(web).loadUrl("https://other.example/page");
        page(web).dispatch("getApplicationInfo", "{\"page\":\"Announcement\"}", replies::add);
        // Still one reply, so the second call answered nothing.
        assertEquals(1, replies.size());
        // A null callback is accepted, because dispatch swaps in one that drops the reply.
        page(web).dispatch("finish", "", null);
        assertEquals(true, web.isFinishing());
    }

    @Test
    public void withoutTokenOrOnJumpLoginThePageLogsOut() throws Exception {
        PreferenceUtil.put(app, "login_status", true);
        WebViewActivity web = open();
        // No token is saved in this test, and the data is plain text rather than the JSON used
        // above.
        page(web).dispatch("getApplicationInfo", "Announcement", null);
        // Polls because logout may finish after dispatch returns; login_status turning false marks
        // that it has happened.
        waitFor(() -> !(Boolean) PreferenceUtil.get(app, "login_status", true));
        assertEquals(true, web.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Resetting the flag makes the wait below prove that jumpLogin cleared it again, this time
        // on a second activity.
        PreferenceUtil.put(app, "login_status", true);
        page(open()).dispatch("jumpLogin", "", null);
        waitFor(() -> !(Boolean) PreferenceUtil.get(app, "login_status", true));
    }
}
