package com.belvonor.cloudphone.ui.phone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.poisearch.PoiSearch;
import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.barcode.InputCodeActivity;
import com.belvonor.cloudphone.barcode.ScanCodeActivity;
import com.belvonor.cloudphone.location.PoiSearchActivity;
import com.belvonor.cloudphone.location.PoiSearchActivityTest;
import com.belvonor.cloudphone.ui.TakeVideoActivity;
import com.belvonor.cloudphone.ui.TakeVideoActivityTest;
import com.belvonor.cloudphone.ui.camera.CustomCameraActivity;
import com.belvonor.cloudphone.ui.camera.CustomCameraActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Commands of the stand-in cloud phone that open a screen of the local phone, from the command to
 * the answer the cloud phone logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomCameraActivityTest.CameraHal.class, CustomCameraActivityTest.JpegImage.class})
public class RemoteRequestsTest {

    private Application app;
    private List<String> backend;
    private ActivityController<PhoneActivity> controller;
    private PhoneActivity phone;
    // Size of Phone.log() before the latest command; got and sent skip that many entries, so an
    // older reply of the same type is never the one matched.
    private int mark;

    @Before
    public void setUp() throws Exception {
        // StandIn is started before connect, which logs in against it, and the permissions are
        // granted before the phone screen opens so that the screens it starts can use the camera,
        // microphone and location.
        app = RuntimeEnvironment.getApplication();
        backend = StandIn.start(app);
        AppTest.forgetLastClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = PhoneScreen.connect("demo");
        phone = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the phone screen's lifecycle so that the next test's connect builds a fresh one.
        controller.pause().stop().destroy();
    }

    /** Sends the command and gives the intent of the screen the phone screen opens for it. */
    private Intent command(int type, String body) throws Exception {
        // The mark is taken before sending, so that only the answer to this command counts;
        // requested then skips plain starts, which Robolectric lists with code -1, and waits for
        // the start for a result.
        mark = Phone.log().size();
        Phone.send(type, body);
        return PhoneScreen.requested(phone);
    }

    /** Records a video on the screen the phone screen opened and hands the result back; gives the stream's id. */
    private String record(Intent intent) throws Exception {
        // The count is taken before the first toggle, so the wait passes only once this recording
        // has made its own rtmp connect; the second toggle stops publishing before the result goes
        // back.
        long connects = connects();
        TakeVideoActivity video = TakeVideoActivityTest.start(intent);
        video.findViewById(R.id.toggle_publish).performClick();
        waitFor(() -> connects() > connects);
        video.findViewById(R.id.toggle_publish).performClick();
        PhoneScreen.answer(phone, video);
        // The rtmp_uuid extra of the recording screen's result is the id each test expects in the
        // cloud phone's reply.
        return shadowOf(video).getResultIntent().getStringExtra("rtmp_uuid");
    }

    private long connects() {
        // Each connect adds one line, so the count grows by one per recording.
        return backend.stream().filter(l -> l.contains("rtmp connect")).count();
    }

    @Test
    public void photoIsPreviewedUploadedAndItsLinkSent() throws Exception {
        // Command 23 with a null body must start the camera with jump_custom_camera set to
        // take_photo.
        CustomCameraActivityTest.backCameraWithPicture();
        Intent intent = command(23, "null");
        assertEquals("take_photo", intent.getStringExtra("jump_custom_camera"));
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
        CustomCameraActivityTest.shoot(camera);
        PhoneScreen.answer(phone, camera);

        shadowOf(Looper.getMainLooper()).idle();
        phone.findViewById(R.id.btn_preview_upload).performClick();
        String sent = PhoneScreen.got(mark, 24);
        assertTrue(sent, sent.contains("\"code\":200") && sent.contains("\"url\":\"https://" + StandIn.HOST + ":443/files/"));
        assertTrue(backend.stream().anyMatch(l -> l.contains("upload complete")));
        // The preview is removed from preview_container once the upload has finished.
        waitFor(() -> phone.getSupportFragmentManager().findFragmentById(R.id.preview_container) == null);
    }

    @Test
    public void cameraMenuScanSendsTheFrameWithTheCodeAsJpeg() throws Exception {
        // Command 33 shows the camera menu; the mark is taken after it, so only the scan's reply
        // is matched.
        Phone.send(33, "{\"rtmpid\":\"cam1\",\"width\":640,\"height\":480}");
        waitFor(() -> phone.findViewById(R.id.camera_menu).isShown());
        mark = Phone.log().size();
        phone.findViewById(R.id.scan_camera).performClick();
        CustomCameraActivity scan = Robolectric.buildActivity(CustomCameraActivity.class, PhoneScreen.requested(phone)).setup().get();
        // What the scan handler does once it has seen the code in enough frames (its decoding needs a device's YUV encoder).
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        scan.setFinishData(jpeg.toByteArray());
        PhoneScreen.answer(phone, scan);
        // The expected packet count is the JPEG size divided by 10240 in integer arithmetic, plus
        // one. For example, 25000 bytes gives 2 + 1, which is 3 packets.
        assertEquals("36 jpeg " + jpeg.size() + " bytes in " + (jpeg.size() / 10240 + 1) + " packets", PhoneScreen.got(mark, 36));
    }

    @Test
    public void typedCodeAndTimeoutAnswerTheScan() throws Exception {
        // Command 44 with tag 7 opens the scan screen. Its input_code button starts the typing
        // screen for a result, and that result goes back to the scan screen through receiveResult
        // before the scan's own result reaches the phone screen.
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, command(44, "{\"tag\":7}")).setup().get();
        scan.findViewById(R.id.input_code).performClick();
        Intent typing = shadowOf(scan).getNextStartedActivityForResult().intent;
        InputCodeActivity input = Robolectric.buildActivity(InputCodeActivity.class, typing).setup().get();
        ((EditText) input.findViewById(R.id.edit_text)).setText("6901234567892");
        input.findViewById(R.id.ok).performClick();
        shadowOf(scan).receiveResult(typing, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        PhoneScreen.answer(phone, scan);
        // Reply 45 with type 0 carries the tag and the typed code, with an empty message.
        assertEquals("45 {\"type\":0,\"tag\":7,\"content\":\"6901234567892\",\"message\":\"\"}", PhoneScreen.got(mark, 45));

        // A scan with a null body gets no code, so idling the main looper for 30 seconds lets its
        // timeout run; the reply has type 1, tag 0, empty content and the timeout message.
        ScanCodeActivity waiting = Robolectric.buildActivity(ScanCodeActivity.class, command(44, "null")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        PhoneScreen.answer(phone, waiting);
        assertEquals("45 {\"type\":1,\"tag\":0,\"content\":\"\",\"message\":\"扫码超时\"}", PhoneScreen.got(mark, 45));
    }

    @Test
    public void videoIdGoesBackAs29OrFromTheMenuAs62() throws Exception {
        // Command 28 and the float menu's take-video item lead to the same recording screen, but
        // they are answered as 29 with a code and as 62 with only the video id.
        String id = record(command(28, "{\"rtmpSvr\":\"rtmp://elsewhere/live\"}"));
        assertEquals("29 {\"code\":200,\"videoID\":\"" + id + "\"}", PhoneScreen.got(mark, 29));

        // The mark is taken again, so that the 62 reply is not looked for among the lines of the
        // first round.
        mark = Phone.log().size();
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_take_video));
        id = record(PhoneScreen.requested(phone));
        assertEquals("62 {\"videoID\":\"" + id + "\"}", PhoneScreen.got(mark, 62));
    }

    @Test
    public void sdkCameraAnswers51ForAVideoAndABackedOutPhoto() throws Exception {
        // Command 50 with type 2 records a video; only the start of reply 51 is compared because
        // more fields follow the video id.
        String id = record(command(50, "{\"type\":2,\"edit\":0,\"savelocal\":0,\"rtmpSvr\":\"\"}"));
        String sent = PhoneScreen.got(mark, 51);
        assertTrue(sent, sent.startsWith("51 {\"resultCode\":200,\"type\":2,\"url\":\"\",\"edit\":0,\"videoID\":\"" + id + "\""));

        // With type 1 the camera screen opens, and leaving it through back answers 51 with
        // resultCode 201 and type 0.
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class,
                command(50, "{\"type\":1,\"edit\":1}")).setup().get();
        camera.findViewById(R.id.back).performClick();
        PhoneScreen.answer(phone, camera);
        assertTrue(PhoneScreen.got(mark, 51).startsWith("51 {\"resultCode\":201,\"type\":0,"));
    }

    @Test
    public void placesAnswer58And54AndAMarkerOpensTheMapApp() throws Exception {
        // Command 57 opens the place search; after locating, one result is fed to onPoiSearched
        // and the list item at position 1 is picked and sent.
        PoiSearchActivity places = Robolectric.buildActivity(PoiSearchActivity.class, command(57, "null")).setup().get();
        PoiSearchActivityTest.locate(places);
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setCityLimit(true);
        places.onPoiSearched(PoiSearchActivityTest.found(query, PoiSearchActivityTest.place("2", "和平饭店", 31.2410, 121.4880)), 1000);
        ListView list = places.findViewById(R.id.lv_poi_search);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        places.findViewById(R.id.action_bar_send).performClick();
        PhoneScreen.answer(phone, places);
        // Reply 58 gives lon and lat as doubles, so 31.2410 is written as 31.241.
        assertEquals("58 {\"type\":0,\"lon\":121.488,\"lat\":31.241,\"text\":\"和平饭店\"}", PhoneScreen.got(mark, 58));

        // Command 53 left through back answers 54 with type 1 and zero coordinates, radius and
        // offset.
        PoiSearchActivity select = Robolectric.buildActivity(PoiSearchActivity.class, command(53, "{\"lon\":121.49,\"lat\":31.24}")).setup().get();
        select.findViewById(R.id.action_bar_back).performClick();
        PhoneScreen.answer(phone, select);
        assertEquals("54 {\"type\":1,\"lon\":0.0,\"lat\":0.0,\"radius\":0,\"utcOffset\":0.0}", PhoneScreen.got(mark, 54));

        // A map activity with a geo VIEW filter is registered, so that command 52 has an app that
        // can resolve its intent.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        Phone.send(52, "{\"lon\":121.49,\"lat\":31.24,\"name\":\"外滩\"}");
        // A one-element array holds the intent, because the lambda cannot assign a local variable.
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(phone).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(shown[0].getAction()));
        // The geo URI puts lat before lon in both the point and the query, followed by the name
        // from the body, percent-encoded, in parentheses.
        assertEquals("geo:31.24,121.49?q=31.24,121.49(%E5%A4%96%E6%BB%A9)", shown[0].getDataString());
    }
}
