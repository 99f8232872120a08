/*
 * Robolectric tests of picking an installed app in the APK manager, uploading its APK through
 * UploadFileService to the StandIn server, and following it in the transport list. setUp installs
 * a package whose APK is a temp file that does not exist until a test writes it, which lets each
 * test choose whether the copy succeeds. Upload-result broadcasts are collected in results.
 * Robolectric does not run started services on its own, so runStartedServices feeds the queued
 * Intents to a ServiceController. passTimeUntil advances the main looper's clock so retry timers
 * fire.
 */
package com.belvonor.cloudphone.ui.upload;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.Device;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.service.UploadFileService;
import com.belvonor.cloudphone.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApkMangerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every upload-result broadcast is collected here, in arrival order.
     */
    private final List<Intent> results = new ArrayList<>();
    private List<String> server;
    /**
     * Size of the server log at setUp. uploads() skips this many lines, so it counts only what
     * this test caused.
     */
    private int serverLinesBefore;
    private File apk;
    /**
     * Null until the first start. It is replaced after the service stops itself.
     */
    private ServiceController<UploadFileService> service;
    /**
     * Incremented before each startCommand, giving ids 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(app);
        serverLinesBefore = server.size();
        Device.login(app);
        // The record map is static and survives between tests, so it is emptied first.
        PhoneApp.hasTransportRecordApks.clear();
        // What the phone screen's SocketLifecycleObserver listens for to send message 74.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.belvonor.cloudphone.UPLOAD_APK_RESULT"));
        // Only the directory is created here. Tests that need a readable APK write the file
        // themselves.
        apk = new File(RuntimeEnvironment.getTempDirectory().create("app-notes").toFile(), "base.apk");
        install("com.example.notes", "Notes", apk);
    }

    /** A user app with a launcher activity whose APK is the given file; the phone-screen tests use these helpers too. */
    public static void install(String packageName, String label, File file) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        // Both source paths point at the given file, so either one leads to it.
        info.sourceDir = info.publicSourceDir = file.getPath();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.versionName = "2.1";
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".MainActivity";
        launcher.activityInfo.applicationInfo = info;
        // Registers a MAIN/LAUNCHER activity for the package, so it shows up in queries for
        // launchable apps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** Picks the app in the APK manager (as the float menu opens it) and confirms: the transport list opens. */
    public static TransportListActivity pickAndConfirm(String label, String shot) throws Exception {
        ApkMangerActivity manager = Robolectric.buildActivity(ApkMangerActivity.class).setup().get();
        pick(manager, label);
        // A null shot skips the screenshot.
        if (shot != null) {
            Device.shot(shot, manager.getWindow().getDecorView());
        }
        manager.findViewById(R.id.confirm).performClick();
        Intent next = shadowOf(manager).getNextStartedActivity();
        // The same Intent then builds the transport list, so that screen sees the "apk" transport
        // type.
        assertEquals("apk", next.getStringExtra(ApkMangerActivity.TRANSPORT_TYPE));
        return Robolectric.buildActivity(TransportListActivity.class, next).setup().get();
    }

    private static void pick(ApkMangerActivity manager, String label) throws InterruptedException {
        ListView list = manager.findViewById(R.id.refresh_lv);
        // A one-element array lets the lambda hand the found row back out.
        View[] row = new View[1];
        // The list is filled after a scan. The wait ends only when the loading view is gone and a
        // row with the label is attached.
        waitFor(() -> manager.findViewById(R.id.loading_view).getVisibility() == View.GONE
                && (row[0] = child(list, R.id.app_name, label)) != null);
        list.performItemClick(row[0], list.indexOfChild(row[0]), 0);
    }

    /**
     * Looks only at children currently attached to the ViewGroup. It returns the first match, or
     * null when none has the text.
     */
    private static View child(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the services the app started, as Android would: one that stopped itself is replaced by a new one. */
    private void runStartedServices() {
        // Drains every queued service start, not just the first one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // A new controller is built only if none exists or the current service has stopped
            // itself. The old one is destroyed first.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(UploadFileService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets fake time pass a second at a time (the service retries after 2, 4 and 8 s) until the condition holds. */
    private static void passTimeUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll advances fake time by one second. For example, a retry due after 2 s fires
            // during the second poll.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    private long uploads(String name) {
        // Counts matching lines from this test only, so a duplicate upload shows up as 2.
        return server.stream().skip(serverLinesBefore).filter(l -> l.contains("upload complete " + name)).count();
    }

    @Test
    public void chosenAppIsUploadedInTheBackgroundAndItsLinkBroadcast() throws Exception {
        // Writing 300,000 bytes makes the file readable before the pick. The link's file name
        // comes from the label.
        Files.write(apk.toPath(), new byte[300_000]);
        TransportListActivity transport = pickAndConfirm("Notes", "apk-manager");
        runStartedServices();
        waitFor(() -> results.size() == 1);

        assertEquals("Notes", results.get(0).getStringExtra("download_apk_name"));
        String link = results.get(0).getStringExtra("apk_download_link");
        assertEquals(true, link.endsWith("/Notes.apk"));
        // The server line must carry the same size and MD5 as the local file.
        Device.logged(server, "upload complete Notes.apk size=300000 md5=" + FileUtil.getFileMD5(apk));
        RecyclerView rows = transport.findViewById(R.id.transport_rv);
        waitFor(() -> child(rows, R.id.text_transfer, "传输成功") != null);
        Device.shot("transport-list", transport.getWindow().getDecorView());
    }

    @Test
    public void theSelectionIsDroppedWhenTheManagerIsShownAgain() throws Exception {
        // 3,000,000 bytes / 1,048,576 ≈ 2.861, which displays as "2.86M".
        Files.write(apk.toPath(), new byte[3_000_000]);
        ActivityController<ApkMangerActivity> controller = Robolectric.buildActivity(ApkMangerActivity.class).setup();
        TextView selected = controller.get().findViewById(R.id.text_upload);
        pick(controller.get(), "Notes");
        assertEquals("已选 : 2.86M", selected.getText().toString());

        // Home and back: the list is scanned again and shows the app unselected.
        controller.pause().stop().restart().start().resume();
        pick(controller.get(), "Notes");
        assertEquals("已选 : 2.86M", selected.getText().toString());
    }

    @Test
    public void anApkThatCannotBeReadIsRetriedAndSentOnce() throws Exception {
        // No file has been written yet, so the first copy fails.
        pickAndConfirm("Notes", null);
        runStartedServices();
        // The copy fails (the service logs it); the APK is readable by the first retry.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("复制失败")));
        Files.write(apk.toPath(), new byte[1000]);
        passTimeUntil(() -> results.size() == 1);
        // Sixteen more seconds cover every remaining retry delay (2 + 4 + 8 = 14 s), so a second
        // send would have time to appear before the counts are checked.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        Device.logged(server, "upload complete Notes.apk");
        assertEquals(1, results.size());
        assertEquals(1, uploads("Notes.apk"));
    }

    @Test
    public void stoppingTheServiceWhileAnApkWaitsForItsRetryEndsItQuietly() throws Exception {
        pickAndConfirm("Notes", null);
        runStartedServices();
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("复制失败")));

        // Logging out clears the records and stops the service; its retry and progress timers were pending.
        assertEquals(List.of(), AppTest.crashesDuring(() -> {
            PhoneApp.hasTransportRecordApks.clear();
            service.destroy();
            // Four fake seconds, with short real sleeps so background threads get a chance to run
            // their pending timers.
            for (int i = 0; i < 4; i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(200);
            }
        }));
    }

    @Test
    public void failedUploadIsRetriedFromTheTransportList() throws Exception {
        // The file is never written in this part, so the retries run out and the row shows
        // failure. Status 2 in the record map is checked next.
        TransportListActivity transport = pickAndConfirm("Notes", null);
        runStartedServices();
        RecyclerView rows = transport.findViewById(R.id.transport_rv);
        passTimeUntil(() -> child(rows, R.id.text_transfer, "传输失败") != null);
        assertEquals(2, PhoneApp.hasTransportRecordApks.get("Notes").status);

        Files.write(apk.toPath(), new byte[1000]);
        AppTest.forgetLastClick();
        // Retried from a transport list opened without the apk type, so it started no service itself.
        RecyclerView again = Robolectric.buildActivity(TransportListActivity.class).setup().get().findViewById(R.id.transport_rv);
        ((View) child(again, R.id.text_transfer, "传输失败").findViewById(R.id.transfer_fail_ll)).performClick();
        runStartedServices();
        waitFor(() -> results.size() == 1 && child(rows, R.id.text_transfer, "传输成功") != null);
        Device.logged(server, "upload complete Notes.apk size=1000 md5=" + FileUtil.getFileMD5(apk));
    }
}
