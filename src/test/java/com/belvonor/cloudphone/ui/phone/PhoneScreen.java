package com.belvonor.cloudphone.ui.phone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens the phone screen as the app does, standing in for what a device's display gives it. */
public final class PhoneScreen {

    /** The H.264 units the screen's decoder took. */
    public static final AtomicInteger videoUnits = new AtomicInteger();
    /** The holder given to the last phone screen's surface callbacks. */
    public static SurfaceHolder holder;
    private static ShadowActivity.IntentForResult request;

    private PhoneScreen() {
    }

    /**
     * Builds PhoneActivity with the intent, with the codecs a device has, and creates the surface
     * of its SurfaceView (Robolectric's holder has none and calls no callback).
     */
    public static ActivityController<PhoneActivity> open(Intent intent) {
        Phone.registerCodecs((mime, data) -> {
            if (mime.equals("video/avc")) {
                videoUnits.incrementAndGet();
            }
        });
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, intent).setup();
        SurfaceView view = controller.get().findViewById(R.id.phone_surface);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Forget the starts before it (the login's), so that requested() sees the phone screen's own.
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
            continue;
        }
        return controller;
    }

    /** Opens the phone screen with the intent a phone list started and waits for that phone's first frame. */
    public static PhoneActivity openConnected(Intent intent) throws InterruptedException {
        PhoneActivity phone = open(intent).get();
        waitFor(() -> phone.findViewById(R.id.wait_view).getVisibility() == View.GONE);
        return phone;
    }

    /**
     * Logs the user (password user + "1234") in on the login screen, opens the phone screen as
     * login does and waits for the remote's first frame and a heartbeat.
     */
    public static ActivityController<PhoneActivity> connect(String user) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.username)).setText(user);
        ((EditText) login.get().findViewById(R.id.password)).setText(user + "1234");
        AppTest.forgetLastClick();
        login.get().findViewById(R.id.login).performClick();
        waitFor(() -> login.get().isFinishing());
        login.pause().stop().destroy();
        int mark = Phone.log().size();
        ActivityController<PhoneActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), PhoneActivity.class));
        waitFor(() -> controller.get().findViewById(R.id.wait_view).getVisibility() == View.GONE && sent(mark, "16"));
        return controller;
    }

    /** Whether the stand-in cloud phone got a message starting so since the mark. */
    public static boolean sent(int mark, String start) {
        try {
            return Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith(start));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the first message of the type the stand-in cloud phone got since the mark and gives it ("type json"). */
    public static String got(int mark, int type) throws Exception {
        waitFor(() -> sent(mark, type + " "));
        return Phone.log().stream().skip(mark).filter(l -> l.startsWith(type + " ")).findFirst().get();
    }

    /** Waits for the screen the phone screen starts for a result and gives its intent (Robolectric lists plain starts there too, with code -1). */
    public static Intent requested(PhoneActivity phone) throws InterruptedException {
        waitFor(() -> {
            while ((request = shadowOf(phone).getNextStartedActivityForResult()) != null && request.requestCode < 0) {
                // a plain startActivity
            }
            return request != null;
        });
        return request.intent;
    }

    /**
     * Hands the result of the finished screen back to the phone screen under the request code of
     * the last request.
     */
    public static void answer(PhoneActivity phone, Activity done) {
        shadowOf(phone).callOnActivityResult(request.requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Taps the target view inside the container. */
    public static void tap(View in, View target) {
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        in.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        in.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the floating menu item showing this text. */
    public static void clickItem(View ball, String text) {
        ArrayList<View> found = new ArrayList<>();
        ball.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /** Opens the floating menu of the phone screen and clicks the item showing this text, on whichever page it is. */
    public static void menu(PhoneActivity phone, String text) {
        View ball = ((ViewGroup) phone.findViewById(R.id.float_button_container)).getChildAt(1);
        tap(ball, ball.findViewById(R.id.float_icon));
        ViewPager2 pages = ball.findViewById(R.id.cloud_phone_menu);
        ArrayList<View> found = new ArrayList<>();
        for (int page = 0; found.isEmpty(); page++) {
            pages.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            ball.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        clickItem(ball, text);
    }

    /** Opens the float menu's upload items and taps the one with this text. */
    public static void upload(PhoneActivity phone, String item) {
        menu(phone, phone.getString(R.string.float_menu_upload));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        ((ViewGroup) found.get(0).getParent()).getChildAt(0).performClick();
    }
}
