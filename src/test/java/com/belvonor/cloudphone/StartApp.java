package com.belvonor.cloudphone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.TextView;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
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

    @Test
    public void run() throws Exception {
        StandIn.start(RuntimeEnvironment.getApplication());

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
        PhoneActivity phone = PhoneScreen.open(next(login)).get();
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
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shot("connection-lost", phone.getWindow().getDecorView());
        Phone.mode("{\"heartbeat\":true}");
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
