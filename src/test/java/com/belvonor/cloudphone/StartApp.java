package com.belvonor.cloudphone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.poisearch.PoiSearch;
import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.barcode.InputCodeActivity;
import com.belvonor.cloudphone.barcode.ScanCodeActivity;
import com.belvonor.cloudphone.location.PoiSearchActivity;
import com.belvonor.cloudphone.location.PoiSearchActivityTest;
import com.belvonor.cloudphone.net.BaseHost;
import com.belvonor.cloudphone.service.UploadFileService;
import com.belvonor.cloudphone.ui.camera.CustomCameraActivity;
import com.belvonor.cloudphone.ui.dialog.UpdateDialog;
import com.belvonor.cloudphone.ui.file.FileListActivity;
import com.belvonor.cloudphone.ui.file.FileListActivityTest;
import com.belvonor.cloudphone.ui.file.PictureVideoActivity;
import com.belvonor.cloudphone.ui.file.PictureVideoActivityTest;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;
import com.belvonor.cloudphone.ui.setting.ModifyPwdActivity;
import com.belvonor.cloudphone.ui.setting.ModifyPwdActivityTest;
import com.belvonor.cloudphone.ui.upload.ApkMangerActivityTest;
import com.belvonor.cloudphone.ui.upload.TransportListActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): starts the stand-in backend and runs the app from its launcher,
 * printing the visible text of each screen it reaches and leaving a screenshot of it under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static int shots;
    private static List<String> backend;
    /** Where the cloud phone's and the stand-in's logs were when the last command was sent or result printed. */
    private static int asked, files;

    @Test
    public void run() throws Exception {
        backend = StandIn.start(RuntimeEnvironment.getApplication());
        files = backend.size();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        shot("privacy", privacy.getWindow().getDecorView());
        privacy.findViewById(R.id.agree).performClick();

        Dialog overlay = ShadowDialog.getLatestDialog();
        shot("overlay-permission", overlay.getWindow().getDecorView());
        ((androidx.appcompat.app.AlertDialog) overlay).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Activity login = open(start);
        shot("login", login.getWindow().getDecorView());
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());

        // The phone screen connects to the stand-in cloud phone and hides its wait view at the first frame.
        ActivityController<PhoneActivity> phoneScreen = PhoneScreen.open(next(login));
        PhoneActivity phone = phoneScreen.get();
        waitFor(() -> phone.findViewById(R.id.wait_view).getVisibility() == View.GONE && phoneLog().contains("16 "));
        System.out.println("== first frame: the decoder took " + PhoneScreen.videoUnits.get() + " H.264 units");
        shot("phone", phone.getWindow().getDecorView());

        // A tap on the screen and a back key reach the cloud phone.
        int mark = Phone.log().size();
        View screen = phone.findViewById(R.id.phone_surface);
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 160, 240, 0));
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> phoneLog().stream().skip(mark).filter(l -> l.startsWith("15 ") || l.startsWith("14 ")).count() == 4);
        Phone.log().stream().skip(mark).filter(l -> l.startsWith("15 ") || l.startsWith("14 ")).forEach(l -> System.out.println("== cloud phone got: " + l));

        // The floating menu ball opens its menu.
        ViewGroup ball = (ViewGroup) ((ViewGroup) phone.findViewById(R.id.float_button_container)).getChildAt(1);
        View icon = ball.findViewById(R.id.float_icon);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, icon.getX() + 10, icon.getY() + 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, icon.getX() + 10, icon.getY() + 10, 0));
        shot("float-menu", phone.getWindow().getDecorView());
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, icon.getX() + 10, icon.getY() + 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, icon.getX() + 10, icon.getY() + 10, 0));

        // The menu's settings item opens the Mine page; About there checks for an update.
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_setting));
        Activity mine = open(phone);
        shot("mine", mine.getWindow().getDecorView());
        mine.findViewById(R.id.about).performClick();
        Activity about = open(mine);
        shot("about", about.getWindow().getDecorView());
        about.findViewById(R.id.about_check_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        shot("update-dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_update_cancel).performClick();

        // The cloud phone asks for a photo (23): the camera screen, the preview, and the link it gets.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, command(23, "null", phone)).setup().get();
        shot("camera", camera.getWindow().getDecorView());
        // What the screen returns once the shutter fired (the tests' camera shadows need Robolectric's legacy graphics).
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.setFinishData(jpeg.toByteArray());
        PhoneScreen.answer(phone, camera);
        waitFor(() -> ((ImageView) phone.findViewById(R.id.iv_preview_content)).getDrawable() != null);
        shot("preview", phone.getWindow().getDecorView());
        phone.findViewById(R.id.btn_preview_upload).performClick();
        got(24);

        // It asks for a scanned code (44): the scan screen; the code is typed in.
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, command(44, "{\"tag\":1}", phone)).setup().get();
        shot("scan", scan.getWindow().getDecorView());
        scan.findViewById(R.id.input_code).performClick();
        Intent typing = shadowOf(scan).getNextStartedActivityForResult().intent;
        Activity input = Robolectric.buildActivity(InputCodeActivity.class, typing).setup().get();
        ((EditText) input.findViewById(R.id.edit_text)).setText("6901234567892");
        input.findViewById(R.id.ok).performClick();
        shadowOf(scan).receiveResult(typing, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        PhoneScreen.answer(phone, scan);
        got(45);

        // It asks for a nearby place (57): the place screen, with what the map service would find.
        PoiSearchActivity places = Robolectric.buildActivity(PoiSearchActivity.class, command(57, "null", phone)).setup().get();
        PoiSearchActivityTest.locate(places);
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setCityLimit(true);
        places.onPoiSearched(PoiSearchActivityTest.found(query, PoiSearchActivityTest.place("1", "外滩", 31.2400, 121.4900),
                PoiSearchActivityTest.place("2", "和平饭店", 31.2410, 121.4880)), 1000);
        ListView list = places.findViewById(R.id.lv_poi_search);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        shot("places", places.getWindow().getDecorView());
        places.findViewById(R.id.action_bar_send).performClick();
        PhoneScreen.answer(phone, places);
        got(58);

        // It asks for a file of this phone (59): the file list; the chosen file is uploaded first.
        Device.storage();
        Device.file("Documents/report.pdf", "%PDF-1.4 quarterly report".getBytes());
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, command(59, "null", phone)).setup().get();
        FileListActivityTest.tab(files, 6);
        FileListActivityTest.tapRow(files, "Documents");
        FileListActivityTest.tapRow(files, "report.pdf");
        shot("file-list", files.getWindow().getDecorView());
        files.findViewById(R.id.upload_file_bt).performClick();
        waitFor(files::isFinishing);
        PhoneScreen.answer(phone, files);
        got(60);

        // The menu's upload items: a photo from the photo picker, then an app through the APK manager and the transport list.
        PictureVideoActivityTest.photo("DCIM/Camera/beach.png");
        AppTest.forgetLastClick();
        PhoneScreen.upload(phone, phone.getString(R.string.upload_file_photo));
        Activity photos = Robolectric.buildActivity(PictureVideoActivity.class, PhoneScreen.requested(phone)).setup().get();
        PictureVideoActivityTest.tapFirstCell(photos);
        shot("photo-picker", photos.getWindow().getDecorView());
        photos.findViewById(R.id.upload_image_bt).performClick();
        waitFor(photos::isFinishing);
        PhoneScreen.answer(phone, photos);
        got(25);

        File apk = new File(RuntimeEnvironment.getTempDirectory().create("app-notes").toFile(), "base.apk");
        Files.write(apk.toPath(), new byte[100_000]);
        ApkMangerActivityTest.install("com.example.notes", "Notes", apk);
        PhoneScreen.upload(phone, "手机应用");
        TransportListActivity transport = ApkMangerActivityTest.pickAndConfirm("Notes", "apk-manager");
        Intent service;
        do {
            service = shadowOf(transport).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(UploadFileService.class.getName()));
        Robolectric.buildService(UploadFileService.class, service).create().startCommand(0, 1);
        got(74);
        shot("transport-list", transport.getWindow().getDecorView());

        // The menu's 切换云机 lists my phones; the second one picked, the phone screen connects to it.
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_replace));
        Activity phones = open(phone);
        RecyclerView rows = phones.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 2);
        shot("my-phones", phones.getWindow().getDecorView());
        int switched = backend.size();
        rows.getChildAt(1).performClick();
        phoneScreen.newIntent(next(phones));
        waitFor(() -> backend.contains("[standin] phone 11 connect by demo") && phone.findViewById(R.id.wait_view).getVisibility() == View.GONE);
        backend.stream().skip(switched).filter(l -> l.contains("connect by")).forEach(l -> System.out.println("== " + l));

        // The Mine page's 切换手机, 本地手机绑定 and 帮助中心 (the customer-service contacts, kept for 续费).
        mine.findViewById(R.id.switch_phone).performClick();
        Activity listed = open(mine);
        waitFor(() -> ((RecyclerView) listed.findViewById(R.id.recycler_view)).getChildCount() == 2);
        shot("mine-my-phones", listed.getWindow().getDecorView());
        mine.findViewById(R.id.binding_phone).performClick();
        Activity local = open(mine);
        waitFor(() -> local.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        shot("local-phones", local.getWindow().getDecorView());
        mine.findViewById(R.id.help).performClick();
        Activity help = open(mine);
        waitFor(() -> ((TextView) help.findViewById(R.id.customer_service_phone)).getText().length() > 4);
        shot("help", help.getWindow().getDecorView());
        AppTest.forgetLastClick();
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_setting));
        mine = open(phone);
        mine.findViewById(R.id.pay_phone).performClick();
        shot("renew", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();

        // The cloud phone stops answering heartbeats: the screen shows the lost connection and counts down.
        Phone.mode("{\"heartbeat\":false}");
        View lost = phone.findViewById(R.id.net_work_connect_view);
        for (int i = 0; lost.getVisibility() != View.VISIBLE; i++) {
            if (i == 200) {
                throw new AssertionError("the lost connection was not shown");
            }
            // The heartbeat and its 8 s reply timeout run on Robolectric's clock.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        // Shot at once: the screen reconnects by itself, and a reconnect would hide the view again.
        shot("connection-lost", phone.getWindow().getDecorView());
        Phone.mode("{\"heartbeat\":true}");

        // Last, on the Mine page: a wrong old password is refused; a good change logs out.
        mine.findViewById(R.id.change_pwd).performClick();
        ModifyPwdActivity password = (ModifyPwdActivity) open(mine);
        ModifyPwdActivityTest.type(password, R.id.old_pwd_ev, "demo0000");
        ModifyPwdActivityTest.type(password, R.id.new_pwd_ev, "Demo@5678");
        ModifyPwdActivityTest.type(password, R.id.check_pwd_ev, "Demo@5678");
        password.findViewById(R.id.check_bt).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shot("password-refused", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ModifyPwdActivityTest.type(password, R.id.old_pwd_ev, "demo1234");
        AppTest.forgetLastClick();
        password.findViewById(R.id.check_bt).performClick();
        waitFor(password::isFinishing);
        Device.logged(backend, "password changed: demo");
        System.out.println("== " + Screens.toast() + " ([standin] password changed: demo)");
        Activity again = open(password);
        shot("login-again", again.getWindow().getDecorView());

        // Logging in with the new password reaches the stand-in through the app's own domain (the host setting is blank now).
        ((EditText) again.findViewById(R.id.username)).setText("demo");
        ((EditText) again.findViewById(R.id.password)).setText("Demo@5678");
        AppTest.forgetLastClick();
        int relogin = backend.size();
        again.findViewById(R.id.login).performClick();
        waitFor(again::isFinishing);
        System.out.println("== host setting: \"" + PreferenceUtil.get(again, "current_http_ip", "") + "\", backend " + BaseHost.getHttpHostUrl());
        shot("phone-again", PhoneScreen.openConnected(next(again)).getWindow().getDecorView());
        backend.stream().skip(relogin).filter(l -> l.contains("connect by") || l.contains("streaming")).forEach(l -> System.out.println("== " + l));
    }

    /** Sends the cloud phone's command and gives the intent of the screen the phone screen opens for it. */
    private static Intent command(int type, String body, PhoneActivity phone) throws Exception {
        asked = Phone.log().size();
        Phone.send(type, body);
        return PhoneScreen.requested(phone);
    }

    /** Prints the answer of this type the cloud phone got, and the file the stand-in FileServer took for it if any. */
    private static void got(int type) throws Exception {
        System.out.println("== cloud phone got: " + PhoneScreen.got(asked, type));
        backend.stream().skip(files).filter(l -> l.contains("upload complete")).forEach(l -> System.out.println("== " + l));
        files = backend.size();
        asked = Phone.log().size();
    }

    /** What the stand-in cloud phone got from the app, decoded. */
    private static List<String> phoneLog() {
        try {
            return Phone.log();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent of the activity that the given one asked for. */
    private static Intent next(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    private static Activity open(Activity from) {
        Intent next = next(from);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the visible text under the view and saves it as target/screens/NN-name.png. */
    static void shot(String name, View view) throws Exception {
        ShadowLooper.idleMainLooper();
        StringBuilder text = new StringBuilder();
        collect(view, text);
        System.out.println("== " + name + ": " + text.toString().trim());
        int w = view.getWidth() > 0 ? view.getWidth() : 1080, h = view.getHeight() > 0 ? view.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
