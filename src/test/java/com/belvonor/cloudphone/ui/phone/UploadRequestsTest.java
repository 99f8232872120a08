package com.belvonor.cloudphone.ui.phone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.Device;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.service.UploadFileService;
import com.belvonor.cloudphone.ui.file.FileListActivity;
import com.belvonor.cloudphone.ui.file.FileListActivityTest;
import com.belvonor.cloudphone.ui.file.PictureVideoActivity;
import com.belvonor.cloudphone.ui.file.PictureVideoActivityTest;
import com.belvonor.cloudphone.ui.upload.ApkMangerActivity;
import com.belvonor.cloudphone.ui.upload.ApkMangerActivityTest;
import com.belvonor.cloudphone.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Local files sent to the stand-in cloud phone: from the float menu's upload items, and when the
 * cloud phone asks for a file (59). Each reaches the stand-in FileServer and its link the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRequestsTest {

    private Application app;
    private List<String> backend;
    private ActivityController<PhoneActivity> controller;
    private PhoneActivity phone;
    private int mark;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = StandIn.start(app);
        AppTest.forgetLastClick();
        Device.storage();
        controller = PhoneScreen.connect("demo");
        phone = controller.get();
        mark = Phone.log().size();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void videoAndDocumentFromTheUploadMenuGoAs25() throws Exception {
        File video = Device.file("DCIM/Camera/party.mp4", "not really a movie".getBytes());
        PhoneScreen.upload(phone, phone.getString(R.string.upload_file_video));
        Intent intent = PhoneScreen.requested(phone);
        // The default is true, so the assertion passes only if the picker was asked explicitly for
        // videos with false.
        assertEquals(false, intent.getBooleanExtra(PictureVideoActivity.UPLOAD_FILE_TYPE, true));
        PictureVideoActivity videos = Robolectric.buildActivity(PictureVideoActivity.class, intent).setup().get();
        PictureVideoActivityTest.tapFirstCell(videos);
        videos.findViewById(R.id.upload_image_bt).performClick();
        // The picker finishes only after its upload, with downloadLink in its result, so the
        // result is handed back only after that.
        waitFor(videos::isFinishing);
        PhoneScreen.answer(phone, videos);
        Device.logged(backend, "upload complete party.mp4 size=" + video.length() + " md5=" + FileUtil.getFileMD5(video));
        // Reply 25 carries the file name and the same link the picker returned.
        assertEquals("25 {\"filename\":\"party.mp4\",\"url\":\"" + shadowOf(videos).getResultIntent().getStringExtra("downloadLink") + "\"}", PhoneScreen.got(mark, 25));

        File pdf = Device.file("Documents/report.pdf", "%PDF-1.4 quarterly report".getBytes());
        // The click state is reset again, because this second menu tap follows closely on the
        // first.
        AppTest.forgetLastClick();
        PhoneScreen.upload(phone, "文档");
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, PhoneScreen.requested(phone)).setup().get();
        FileListActivityTest.tab(files, 6);
        // The folder row is tapped before the file row, to step into Documents and pick the file
        // inside it.
        FileListActivityTest.tapRow(files, "Documents");
        FileListActivityTest.tapRow(files, "report.pdf");
        files.findViewById(R.id.upload_file_bt).performClick();
        waitFor(files::isFinishing);
        PhoneScreen.answer(phone, files);
        Device.logged(backend, "upload complete report.pdf size=" + pdf.length() + " md5=" + FileUtil.getFileMD5(pdf));
        // Only the start of the reply is checked, so any link after the file name passes.
        waitFor(() -> PhoneScreen.sent(mark, "25 {\"filename\":\"report.pdf\""));
    }

    @Test
    public void fileRequestAnswers60WithTheLinkOrOnlyTheCode() throws Exception {
        File doc = Device.file("Android/data/com.tencent.mm/MicroMsg/Download/contract.docx", "contract v2".getBytes());
        Phone.send(59, "null");
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, PhoneScreen.requested(phone)).setup().get();
        // The picker's fourth tab is used here, and the file is tapped directly in its list.
        FileListActivityTest.tab(files, 4);
        FileListActivityTest.tapRow(files, "contract.docx");
        files.findViewById(R.id.upload_file_bt).performClick();
        waitFor(files::isFinishing);
        PhoneScreen.answer(phone, files);
        Device.logged(backend, "upload complete contract.docx size=" + doc.length() + " md5=" + FileUtil.getFileMD5(doc));
        // The link in the picker's result must be the url in reply 60, followed by the file name.
        String link = shadowOf(files).getResultIntent().getStringExtra("downloadLink");
        assertEquals("60 {\"resultCode\":200,\"url\":\"" + link + "\",\"filename\":\"contract.docx\"}", PhoneScreen.got(mark, 60));

        mark = Phone.log().size();
        Phone.send(59, "null");
        FileListActivity back = Robolectric.buildActivity(FileListActivity.class, PhoneScreen.requested(phone)).setup().get();
        // Leaving the picker without a pick answers 60 with resultCode 201 and nothing else.
        back.onBackPressed();
        PhoneScreen.answer(phone, back);
        assertEquals("60 {\"resultCode\":201}", PhoneScreen.got(mark, 60));
    }

    @Test
    public void apkFromTheUploadMenuReachesThePhoneAs74() throws Exception {
        File apk = new File(RuntimeEnvironment.getTempDirectory().create("app-notes").toFile(), "base.apk");
        // The package is 1000 zero bytes, which is the size the backend line below must report.
        Files.write(apk.toPath(), new byte[1000]);
        ApkMangerActivityTest.install("com.example.notes", "Notes", apk);
        PhoneApp.hasTransportRecordApks.clear();
        PhoneScreen.upload(phone, "手机应用");
        // The manager is started without a result, so it is read as a plain start instead of
        // through requested.
        Intent manager = shadowOf(phone).getNextStartedActivity();
        assertEquals(ApkMangerActivity.class.getName(), manager.getComponent().getClassName());
        ApkMangerActivityTest.pickAndConfirm("Notes", null);
        Intent service;
        // Other services may have been started before it, so starts are skipped until the first
        // one for UploadFileService.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(UploadFileService.class.getName()));
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command here.
        Robolectric.buildService(UploadFileService.class, service).create().startCommand(0, 1);
        Device.logged(backend, "upload complete Notes.apk size=1000 md5=" + FileUtil.getFileMD5(apk));
        String sent = PhoneScreen.got(mark, 74);
        // The host is matched loosely, but the upload must be named after the app's label with
        // .apk.
        assertEquals(true, sent.matches("74 \\{\"appname\":\"Notes\",\"url\":\"https://[^\"]+/Notes.apk\"}"));
    }
}
