/*
 * Drives PhoneActivity under Robolectric against the StandIn backend and the Phone end of the
 * connection, one scenario per test. Each test opens the screen for a user, pushes numbered
 * messages with Phone.send, and checks the screen's answers in the Phone.log entries recorded
 * after mark, in the backend's log lines and in Android shadows. The helpers share controller,
 * phone and mark. Tests that move on to a new step reset mark, so that later checks ignore earlier
 * traffic, and tearDown destroys whatever screen is still alive. Conditions that depend on
 * Robolectric's clock are polled with waitTicking, and the others with waitFor.
 */
package com.belvonor.cloudphone.ui.phone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.Phone;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cg.android.core.socket.SocketLifecycleObserver;
import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.FloatButton;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.phone.UserPermission;
import com.belvonor.cloudphone.floatingball.LocalFloatButtonView;
import com.belvonor.cloudphone.service.AppTaskListenerService;
import com.belvonor.cloudphone.ui.widget.FloatButtonView;
import com.belvonor.cloudphone.ui.widget.FloatWindowManager;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.setting.MineActivity;
import com.belvonor.cloudphone.ui.widget.NetWorkConnectView;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.example.floatingball.MyWindowManager;
import com.skydoves.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/** The phone screen as the app opens it after login, against the stand-in backend and cloud phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

    private Application app;
    /**
     * Holds the lines the backend records, as returned by StandIn.start. Checks that compare
     * before and after take a count with lines first, because lines logged before the step stay in
     * the list.
     */
    private List<String> backend;
    private ActivityController<PhoneActivity> controller;
    private PhoneActivity phone;
    /**
     * Holds the size of Phone.log at a chosen moment. since() returns only the entries after it,
     * so sent and sentKey ignore traffic from before open or before a reset.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = StandIn.start(app);
        AppTest.forgetLastClick();
    }

    @After
    public void tearDown() {
        // Skips tests that never opened a screen and tests that already destroyed theirs, as
        // loginStartedWith and the sensor test do.
        if (controller != null && !phone.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Logs in, opens the phone screen as login does and waits for the remote's first frame and heartbeat. */
    private void open(String user) throws Exception {
        // The mark is taken before connecting, so since() also covers the connection's first
        // messages, such as the data entries carrying the chosen resolution.
        mark = Phone.log().size();
        // The returned controller is kept for tearDown and for the tests that pause, stop, start
        // or restart the screen.
        controller = PhoneScreen.connect(user);
        phone = controller.get();
    }

    /** What the stand-in cloud phone got since the mark. */
    private List<String> since() {
        try {
            // since() runs inside the lambdas given to waitFor, which cannot throw checked
            // exceptions, so any failure reading Phone.log is rethrown unchecked.
            List<String> log = Phone.log();
            // Math.min keeps subList valid when the log is shorter than mark. For example, a mark
            // of 10 on a log of 4 entries gives subList(4, 4), an empty list, instead of an
            // IndexOutOfBoundsException.
            return log.subList(Math.min(mark, log.size()), log.size());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean sent(String start) {
        // Entries are matched by prefix, so "15 {" needs a 15 entry with a JSON body, while "42"
        // accepts any entry whose text starts with those digits.
        return since().stream().anyMatch(l -> l.startsWith(start));
    }

    private boolean sentKey(int keyCode) {
        // The trailing comma pins the whole number: a search for key 4 looks for "key":4, and so
        // does not accept an entry carrying "key":42, instead.
        return since().stream().anyMatch(l -> l.startsWith("14 ") && l.contains("\"key\":" + keyCode + ","));
    }

    /**
     * Like waitFor, but moves the clock a second at a time: the control channel's heartbeat and
     * reconnect timers and the screen's own timers run on Robolectric's clock.
     */
    private static void waitTicking(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 200 rounds. Each round advances the clock by one second and sleeps 100 ms
        // of real time for work on other threads, so the limit is about 200 simulated seconds and
        // 20 real ones.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out");
            }
            // Runs every main-looper task due within the next second, so heartbeat, reconnect and
            // screen timers fire as simulated time passes.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }

    private PhoneViewModel viewModel() {
        // A ViewModelProvider on the same activity returns the view model the screen already
        // holds, so values set on its LiveData reach the screen's own observers.
        return new ViewModelProvider(phone).get(PhoneViewModel.class);
    }

    private Intent loginStartedWith(int failCode) throws InterruptedException {
        // The screen finishes itself when the session ends. It is destroyed here so that tearDown
        // skips it.
        waitFor(phone::isFinishing);
        controller.pause().stop().destroy();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A missing FAILED_TO_LOGIN extra reads as 0, the default given here.
        assertEquals(failCode, login.getIntExtra("FAILED_TO_LOGIN", 0));
        return login;
    }

    @Test
    public void opensTheFirstPhoneAndShowsItsScreen() throws Exception {
        // Set before open, so the first connection already asks for SD.
        PreferenceUtil.put(app, "definition", "SD");
        open("demo");
        assertEquals("1", PreferenceUtil.get(app, "current_phone_id", ""));
        assertTrue(since().stream().anyMatch(l -> l.startsWith("data {") && l.contains("\"Resolution\":\"SD\"")));
        assertTrue(since().stream().anyMatch(l -> l.startsWith("data {") && l.contains("\"ChannelType\":2")));
        // The heartbeat line is polled because it may arrive after open returns, whereas the
        // connect line must already be logged.
        waitFor(() -> backend.contains("[standin] phone 1 heartbeat by demo"));
        assertTrue(backend.contains("[standin] phone 1 connect by demo"));
        // Searches the whole Phone.log rather than since() for a 1 entry whose body starts with
        // UserId "1".
        assertTrue(Phone.log().stream().anyMatch(l -> l.startsWith("1 {\"UserId\":\"1\"")));
        assertTrue(backend.contains("[standin] GET /api/mule/user_action_permissions/client -> 200"));

        // A quality chosen while the screen is covered applies when its video opens again.
        PreferenceUtil.put(app, "definition", "FHD");
        // Destroying and recreating the surface on the same holder plays the screen being covered
        // and shown again. The new data entry must carry FHD, which is read from the preferences
        // at that moment.
        phone.surfaceDestroyed(PhoneScreen.holder);
        phone.surfaceCreated(PhoneScreen.holder);
        waitFor(() -> since().stream().anyMatch(l -> l.startsWith("data {") && l.contains("\"Resolution\":\"FHD\"")));
    }

    @Test
    public void touchAndBackKeyReachThePhone() throws Exception {
        open("demo");
        // A single ACTION_DOWN at (100, 200) on the phone surface must produce a 15 entry.
        phone.findViewById(R.id.phone_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // KEYCODE_BACK is 4, the key sentKey looks for. The screen forwards it instead of closing,
        // which the last assert checks.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> sent("15 {") && sentKey(4));
        assertFalse(phone.isFinishing());
    }

    @Test
    public void softKeyboardBridgesToThePhone() throws Exception {
        open("demo");
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Message 37 must bring up the soft keyboard before the test can type.
        Phone.send(37, "{\"type\":1}");
        waitFor(() -> shadowOf(imm).isSoftInputVisible());
        // Typing arrives through the input connection of keyboard_edit. Committing the text and
        // then deleting one character before the cursor must give a 40 entry with that text and a
        // 43 entry with count 1.
        InputConnection input = phone.findViewById(R.id.keyboard_edit).onCreateInputConnection(new EditorInfo());
        input.commitText("你好", 1);
        input.deleteSurroundingText(1, 0);
        ViewGroup root = phone.findViewById(R.id.phone_root);
        int w = root.getWidth(), h = root.getHeight();
        // Shrinking the root by 300 pixels and then restoring it must give a 39 entry with height
        // 300, followed by a 42 entry.
        root.layout(0, 0, w, h - 300);
        root.layout(0, 0, w, h);
        waitFor(() -> sent("40 {\"data\":\"你好\"}") && sent("43 {\"count\":1}") && sent("39 {\"height\":300}") && sent("42"));
        // Message 38 must hide the keyboard again.
        Phone.send(38, "null");
        waitFor(() -> !shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void floatingMenuDispatchesItsItems() throws Exception {
        // A ball an earlier screen left (not stopped yet) keeps this screen from neither its own
        // ball nor, later, the overlay ball's clicks.
        new FloatButton(app, new FrameLayout(app), position -> { }).create();
        // The leftover ball created above is never stopped in this test, yet the screen must still
        // add its own local ball.
        open("demo");
        ViewGroup container = phone.findViewById(R.id.float_button_container);
        // The local ball is expected as the container's second child.
        LocalFloatButtonView ball = (LocalFloatButtonView) container.getChildAt(1);
        ExpandableLayout menu = ball.findViewById(R.id.expandable);
        // Tapping the icon opens the menu. The back item must then collapse it and send key 4.
        PhoneScreen.tap(ball, ball.findViewById(R.id.float_icon));
        assertTrue(menu.isExpanded());
        PhoneScreen.clickItem(ball, phone.getString(R.string.float_menu_back));
        assertFalse(menu.isExpanded());
        waitFor(() -> sentKey(4));
        PhoneScreen.tap(ball, ball.findViewById(R.id.float_icon));
        ((ViewPager2) ball.findViewById(R.id.cloud_phone_menu)).setCurrentItem(1, false);
        // The page change takes effect only after the main looper runs, and only then can the
        // setting item be found on page 1.
        shadowOf(Looper.getMainLooper()).idle();
        PhoneScreen.clickItem(ball, phone.getString(R.string.float_menu_setting));
        assertEquals(MineActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());

        // With the overlay permission the ball is the overlay window's, and it goes with the screen.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        new FloatButton(app, new FrameLayout(app), position -> { }).create();
        controller.restart().resume();
        assertTrue(MyWindowManager.getInstance().isButtonShowing());
        // With the permission granted, the ball is the overlay's and the local container is left
        // empty.
        assertEquals(0, container.getChildCount());
        // After a menu item a drag moves the overlay ball instead of opening its menu.
        com.example.floatingball.FloatButtonView overlay = MyWindowManager.getInstance().getFloatButtonView();
        View icon = overlay.findViewById(R.id.float_icon);
        PhoneScreen.tap(overlay, icon);
        // Moves the mark so that the key 4 from the earlier back item cannot satisfy the next
        // wait.
        mark = Phone.log().size();
        PhoneScreen.clickItem(overlay, phone.getString(R.string.float_menu_back));
        waitFor(() -> sentKey(4));
        int y = ((WindowManager.LayoutParams) overlay.getLayoutParams()).y;
        // The drag starts at the icon's centre and moves it 100 pixels down over events timed 0, 5
        // and 10 ms.
        float x0 = icon.getLeft() + icon.getWidth() / 2f, y0 = icon.getTop() + icon.getHeight() / 2f;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x0, y0 + 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x0, y0 + 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ExpandableLayout) overlay.findViewById(R.id.expandable)).isExpanded());
        // The drag must change the window's y position and must leave the menu closed.
        assertNotEquals(y, ((WindowManager.LayoutParams) overlay.getLayoutParams()).y);
        controller.pause().stop();
        // Stopping the screen removes the overlay ball.
        assertFalse(MyWindowManager.getInstance().isButtonShowing());
        // Turns the overlay permission back off at the end of the test.
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void collapsedBallTakesOnlyItsOwnTaps() throws Exception {
        open("demo");
        LocalFloatButtonView ball = (LocalFloatButtonView) ((ViewGroup) phone.findViewById(R.id.float_button_container)).getChildAt(1);
        PhoneScreen.tap(ball, ball.findViewById(R.id.float_icon));
        PhoneScreen.clickItem(ball, phone.getString(R.string.float_menu_back));
        // After a menu item the middle of the ball's box, below the ball, goes to the cloud phone.
        PhoneScreen.tap(phone.findViewById(R.id.phone_root), ball);
        waitFor(() -> sent("15 {"));
        assertFalse(((ExpandableLayout) ball.findViewById(R.id.expandable)).isExpanded());
        // A tap on the icon itself must still open the menu.
        PhoneScreen.tap(ball, ball.findViewById(R.id.float_icon));
        assertTrue(((ExpandableLayout) ball.findViewById(R.id.expandable)).isExpanded());
    }

    @Test
    public void lostConnectionShowsTheCountdownAndReconnects() throws Exception {
        open("demo");
        NetWorkConnectView lost = phone.findViewById(R.id.net_work_connect_view);
        // Turns off the phone's heartbeat answers, so the connection check fails as the clock
        // ticks.
        Phone.mode("{\"heartbeat\":false}");
        try {
            waitTicking(() -> lost.getVisibility() == View.VISIBLE && lost.isRunning);
            assertEquals(phone.getString(R.string.server_disconnect), ((TextView) lost.findViewById(R.id.net_text)).getText().toString());
        } finally {
            // Heartbeats are restored even when the wait above fails, and the reconnection below
            // depends on it.
            Phone.mode("{\"heartbeat\":true}");
        }
        // Once heartbeats return, the countdown view must hide and stop running.
        waitTicking(() -> lost.getVisibility() == View.GONE);
        assertFalse(lost.isRunning);
    }

    @Test
    public void phoneStatusDecidesWhatTheScreenDoes() throws Exception {
        open("trial");
        // The cast lets the test set the states that the screen observes. setValue works directly
        // because the test runs on Robolectric's main thread.
        MutableLiveData<PhoneActivity.TempState> state = (MutableLiveData<PhoneActivity.TempState>) viewModel().getTempState();
        // updateTempState posts null; a failed check outside the countdown is not retried.
        state.setValue(null);
        PhoneActivity.TempState failed = new PhoneActivity.TempState();
        failed.restartCheckPhoneResult = 199;
        state.setValue(failed);
        // Five seconds of clock must pass without the screen finishing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(phone.isFinishing());
        // A phone that refuses connections is restarted (stop, then start) and connected again.
        phone.onReConnect(SocketLifecycleObserver.CONNECT_CONNECT_EXCEPTION);
        waitTicking(() -> backend.contains("[standin] phone 2 start -> running") && backend.stream()
                .filter(l -> l.equals("[standin] GET /api/mule/phones/2/status/check -> 200")).count() >= 2);
        assertTrue(backend.contains("[standin] phone 2 stop -> stopped"));
        assertFalse(phone.isFinishing());
        // A phone in another state logs out with its tip.
        PhoneActivity.TempState other = new PhoneActivity.TempState();
        // Result 200 together with phone status 2 ends the session, and login opens with code 13.
        other.restartCheckPhoneResult = 200;
        other.phoneStatus = 2;
        state.setValue(other);
        loginStartedWith(13);
    }

    @Test
    public void heartbeatWithNullPermissionRevokesIt() throws Exception {
        // guest's heartbeat answers "permission": null.
        open("guest");
        MutableLiveData<UserPermission> permission = viewModel().getUserPermissionData();
        // A non-null permission is set first, so the wait below can see the heartbeat's answer
        // clear it.
        permission.setValue(new UserPermission(true, true, true));
        // Sends the heartbeat by hand instead of waiting for its timer.
        viewModel().sendConnectAction(Action.HEARTBEAT, false);
        waitFor(() -> permission.getValue() == null);
        // Losing the permission must not end the session.
        assertFalse(phone.isFinishing());
    }

    @Test
    public void kickedOfflineLogsOutWithItsTip() throws Exception {
        open("demo");
        // Message 32 ends the session, and login opens with code 9.
        Phone.send(32, "null");
        loginStartedWith(9);
    }

    @Test
    public void expiredPlanEndsTheSession() throws Exception {
        // The session may end before the first frame, so this does not wait for one; a control
        // handshake still on its way then meets the cleared token and logs out (12) as well.
        Screens.login("expired", "expired1234");
        // Opened straight from an intent rather than through open, so nothing waits for a frame.
        controller = PhoneScreen.open(new Intent(app, PhoneActivity.class));
        phone = controller.get();
        List<Integer> codes = new ArrayList<>();
        waitFor(() -> {
            // Every poll drains each login started so far, and any other started screen fails the
            // test.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
                // The default of -1 tells a missing extra apart from code 0, the code the wait
                // requires.
                codes.add(next.getIntExtra("FAILED_TO_LOGIN", -1));
            }
            return codes.contains(0);
        });
        assertTrue(phone.isFinishing());
        // Even though the session ended, the backend must log phone 3's disconnect.
        waitFor(() -> backend.contains("[standin] phone 3 disconnect by expired"));
    }

    @Test
    public void backHomeScreenChangeVibrationAndSensors() throws Exception {
        open("demo");
        // Message 56 must move the task to the back.
        Phone.send(56, "null");
        waitFor(() -> shadowOf(phone).isTaskMovedToBack());
        Phone.send(18, "{\"screenStatus\":1}");
        // Message 18 with screenStatus 1 must request sensor landscape orientation.
        waitFor(() -> phone.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A 60000 ms vibration lasts far beyond the wait, so it ends only because of message 22.
        Phone.send(21, "{\"Duration\":60000}");
        waitFor(() -> shadowOf(vibrator).isVibrating());
        Phone.send(22, "null");
        waitFor(() -> !shadowOf(vibrator).isVibrating());
        // The screen must have told the phone that the device has a vibrator.
        assertTrue(sent("19 {\"hasVibrator\":true}"));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer and gyroscope have types 1 and 4, the Type values in the two 5
        // messages below. Their SamplingPeriodUs of 20000 is 50 samples a second.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Phone.send(8, "null");
        Phone.send(10, "{\"SensorType\":1}");
        Phone.send(5, "{\"Type\":1,\"SamplingPeriodUs\":20000,\"MaxBatchReportLatencyUs\":0}");
        Phone.send(5, "{\"Type\":4,\"SamplingPeriodUs\":20000,\"MaxBatchReportLatencyUs\":0}");
        // Waits for the sensor-list answer (9), the default-sensor answer (11), and one registered
        // listener for each requested sensor.
        waitFor(() -> sent("9 {\"Sensors\":[{") && sent("11 {\"DefaultSensorId\"") && shadowOf(sensors).getListeners().size() == 2);
        controller.pause().stop().destroy();
        // Destroying the screen must unregister both listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void recordingContactsAndLocationAnswerThePhone() throws Exception {
        // The permissions are granted before open, so the screen can record, read contacts and
        // locate without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        open("demo");
        // A microphone that gives 20 ms of 44.1 kHz mono PCM16 per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping makes each read take about as long as the audio it returns.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes.
                    return 0;
                }
                // 44100 samples a second times 0.02 s is 882 samples, and at 2 bytes each that is
                // 1764 bytes. A smaller request gets only its size.
                return Math.min(size, 1764);
            }
        });
        // Type 1 must start frames reaching the phone, and type 0 turns recording off again.
        Phone.send(49, "{\"type\":1}");
        waitFor(() -> sent("microphone frame"));
        Phone.send(49, "{\"type\":0}");

        // The 64 answer must name contacts.txt, and the backend must log that upload as complete.
        Phone.send(63, "{\"MD5\":\"\"}");
        waitFor(() -> sent("64 {"));
        assertTrue(since().stream().anyMatch(l -> l.startsWith("64 ") && l.contains("contacts.txt")));
        assertTrue(backend.stream().anyMatch(l -> l.startsWith("[standin] upload complete contacts.txt")));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before message 46 asks for a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Phone.send(46, "null");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        waitFor(() -> {
            // The fix is resent on every poll because the screen's listener may register only
            // after the message arrives. Any delivered fix is enough.
            shadowOf(locations).simulateLocation(here);
            // Matched by prefix, since more fields may follow the latitude.
            return sent("47 {\"type\":0,\"longitude\":121.5,\"latitude\":31.2");
        });
    }

    /** Gives the device a back camera. */
    private static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Adds the camera as id 0 to ShadowCamera's list, which cameraErrorsAnswerThePhone clears
        // first.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Waits for the camera view a 33 adds (other than old) and starts its preview, as its shown surface would. */
    private static View preview(ViewGroup rtmp, View old) throws InterruptedException {
        // The new view is the last child that is not old. With old null, any child counts.
        waitFor(() -> rtmp.getChildCount() > 0 && rtmp.getChildAt(rtmp.getChildCount() - 1) != old);
        SurfaceView view = (SurfaceView) rtmp.getChildAt(rtmp.getChildCount() - 1);
        // Robolectric creates no real surface, so each callback on the fake holder is told by hand
        // that the surface changed to 1×1 pixels with format 0.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(view.getHolder(), 0, 1, 1);
        }
        return view;
    }

    private long lines(String text) {
        return backend.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    public void cameraStreamOpensAndClosesWithThePhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        backCamera();
        open("demo");
        ViewGroup rtmp = phone.findViewById(R.id.rtmp_container);
        // Counted before the first 33, so only connects and closes after it count.
        long connects = lines("rtmp connect"), closes = lines("rtmp close");
        Phone.send(33, "{\"rtmpid\":\"cam1\",\"width\":640,\"height\":480}");
        View first = preview(rtmp, null);
        // The camera menu shows while a stream runs.
        assertEquals(View.VISIBLE, phone.findViewById(R.id.camera_menu).getVisibility());
        waitFor(() -> lines("rtmp connect") > connects);
        // A second 33 while the stream runs replaces it.
        Phone.send(33, "{\"rtmpid\":\"cam2\",\"width\":640,\"height\":480}");
        preview(rtmp, first);
        waitFor(() -> lines("rtmp connect") > connects + 1);
        // The replaced stream's view is removed, leaving one.
        assertEquals(1, rtmp.getChildCount());
        Phone.send(34, "null");
        // Message 34 must remove the view, and closes for both streams must be logged, hence two
        // more than before.
        waitFor(() -> rtmp.getChildCount() == 0 && lines("rtmp close") >= closes + 2);
        assertEquals(View.GONE, phone.findViewById(R.id.camera_menu).getVisibility());
    }

    @Test
    public void cameraErrorsAnswerThePhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With no camera registered, the first 33 must fail.
        ShadowCamera.clearCameraInfo();
        open("demo");
        ViewGroup rtmp = phone.findViewById(R.id.rtmp_container);
        // A device without a camera refuses it (1001); with one, a stream without an id fails (1002).
        Phone.send(33, "{\"rtmpid\":\"cam1\",\"width\":640,\"height\":480}");
        // The view is still added and its preview started. The screen then answers with 35 type -1
        // and removes the view.
        View refused = preview(rtmp, null);
        waitFor(() -> since().stream().filter(l -> l.equals("35 {\"type\":-1}")).count() == 1 && rtmp.getChildCount() == 0);
        backCamera();
        Phone.send(33, "{\"rtmpid\":\"\",\"width\":640,\"height\":480}");
        // Passing the refused view makes preview wait for the view of the second request.
        preview(rtmp, refused);
        // The second failure brings the count of 35 type -1 entries to two.
        waitFor(() -> since().stream().filter(l -> l.equals("35 {\"type\":-1}")).count() == 2 && rtmp.getChildCount() == 0);
        assertEquals(View.GONE, phone.findViewById(R.id.camera_menu).getVisibility());
    }

    @Test
    public void pushTokenAndPushedAppReachServerAndPhone() throws Exception {
        // The push SDK's token comes at start-up, a pushed page while the screen runs; both sticky.
        EventBus.getDefault().postSticky(new EventMessageInfo<>("tok-123", 111));
        // The sticky token posted before open reaches the screen when it registers. It must be
        // stored as push_token, sent to the backend, and sent to the phone in a 55 entry.
        open("demo");
        assertEquals("tok-123", PreferenceUtil.get(app, "push_token", ""));
        waitFor(() -> backend.contains("[standin] push token of demo: tok-123") && sent("55 {\"PushToken\":\"tok-123\""));
        // The pushed app arrives while the screen is running, and its URI must reach the phone in
        // a 3 entry.
        EventBus.getDefault().postSticky(new EventMessageInfo<>(new App("", "cloudphone://open"), 112));
        waitFor(() -> sent("3 {\"PackageName\":\"\",\"AppUri\":\"cloudphone://open\"}"));
        // Resets the stored push token at the end of the test.
        PreferenceUtil.put(app, "push_token", "");
    }

    @Test
    public void backgroundTimeoutDisconnectsAndForegroundReconnects() throws Exception {
        // Counted first, so only refreshes made after this open count.
        long refreshes = lines("token/refresh -> 200");
        open("demo");
        // The screen refreshes the token once it shows the phone; the login token is then refused.
        waitFor(() -> lines("token/refresh -> 200") > refreshes);
        controller.pause().stop();
        // Two minutes of clock in the background must make the screen disconnect phone 1.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        waitFor(() -> backend.contains("[standin] phone 1 disconnect by demo"));
        // Moves the mark, so the checks below see only what the reconnection sends.
        mark = Phone.log().size();
        controller.start();
        // The reconnection must produce a 16 entry, hide the lost-connection view and stream
        // audio. The refreshed token must be accepted, because no data-channel refusal may appear.
        waitTicking(() -> sent("16") && phone.findViewById(R.id.net_work_connect_view).getVisibility() == View.GONE && sent("audio streaming"));
        assertFalse(sent("data channel refused"));
    }

    @Test
    public void backgroundBallShowsUnreadAndEntersThePhone() throws Exception {
        // With the overlay permission granted, the background ball goes in an overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        try {
            open("demo");
            controller.pause().stop();
            // Stopping the screen starts AppTaskListenerService. Robolectric only records the
            // start, so the test creates the service from that intent and runs its start command.
            Intent listener = shadowOf(app).getNextStartedService();
            assertEquals(AppTaskListenerService.class.getName(), listener.getComponent().getClassName());
            Robolectric.buildService(AppTaskListenerService.class, listener).create().startCommand(0, 1);
            assertTrue(FloatWindowManager.getInstance().isButtonShowing());

            // Three unread messages must post exactly one notification whose title carries the
            // count.
            Phone.send(66, "{\"UnreadMsgNum\":3}");
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
            assertEquals("云手机有3条未读消息", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            // An unread count of 0 must remove the notification.
            Phone.send(66, "{\"UnreadMsgNum\":0}");
            waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());

            WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // The ball is searched for among the views the window manager holds.
            View ball = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().filter(v -> v instanceof FloatButtonView).findFirst().get();
            ball.findViewById(R.id.global_float_button_mean_enter).performClick();
            // The enter item on the ball must start PhoneActivity.
            assertEquals(PhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            controller.restart();
            // Restarting the screen must hide the background ball.
            assertFalse(FloatWindowManager.getInstance().isButtonShowing());
        } finally {
            // The overlay permission is reset even when an assert fails.
            ShadowSettings.setCanDrawOverlays(false);
        }
    }
}
