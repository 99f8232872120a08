/*
 * Robolectric tests for the About screen. Each test logs in as demo against the StandIn server,
 * builds the activity, clicks one view and checks the text, dialog or started Intent that results.
 * The update test follows the whole path: the version label, the update dialog, the download into
 * the app's files directory, and the install Intent that points at that file through a content
 * URI.
 */
package com.belvonor.cloudphone.ui.setting;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.ui.dialog.UpdateDialog;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private Application app;
    private List<String> standIn;

    @Before
    public void setUp() throws Exception {
        // setUp runs before every test, so each test gets a fresh StandIn log list and a fresh
        // demo login.
        app = RuntimeEnvironment.getApplication();
        standIn = StandIn.start(app);
        AppTest.forgetLastClick();
        Screens.login("demo", "demo1234");
    }

    @Test
    public void updateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本：V1.5.015（1000237）", ((TextView) about.findViewById(R.id.about_phone_ver)).getText().toString());

        about.findViewById(R.id.about_check_update).performClick();
        // The dialog does not appear synchronously on the click, so the test polls until the
        // latest dialog is an UpdateDialog before reading its tip.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本(1.5.016)", ((TextView) update.findViewById(R.id.tv_update_tips)).getText().toString());
        // Advances the main looper's fake clock by 100 ms, so main-thread work posted after the
        // dialog opened runs before the confirm click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        update.findViewById(R.id.tv_update_confirm).performClick();

        // This is where the downloaded APK is expected to land.
        File apk = new File(app.getFilesDir(), "cloud_computer.apk");
        // apk.length() is read again on every poll. The wait ends only when the server's "served"
        // line matches the file's current size and the dialog tip has switched to the
        // download-complete text.
        waitFor(() -> standIn.contains("[standin] apk served: " + apk.length() + " bytes")
                && "下载已完成，请安装".equals(((TextView) update.findViewById(R.id.tv_update_tips)).getText().toString()));
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.belvonor.cloudphone.fileProvider/files/cloud_computer.apk", install.getData().toString());
    }

    @Test
    public void privacyOpensTheWebPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.privacy_protocol).performClick();
        // The privacy link opens the in-app WebViewActivity with a bundled asset URL in the
        // "web_url" extra.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///android_asset/PrivacyProtocol.html", web.getStringExtra("web_url"));
    }
}
