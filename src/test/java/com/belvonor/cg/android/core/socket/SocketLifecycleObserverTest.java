/*
 * Exercises the control connection of SocketLifecycleObserver against the StandIn backend. Each
 * test calls connect, which records the backend log size, attaches the observer to a Phone.Screen
 * and sends the handshake from the onConnect callback. Callbacks land in calls through a
 * Phone.recorder proxy, and outgoing messages are checked as "type json" lines in the backend log
 * after mark. Backend modes persist across tests, so tearDown restores heartbeat replies after
 * destroying the screen.
 */
package com.belvonor.cg.android.core.socket;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cg.android.core.message.UploadJpgMsg;
import com.belvonor.cg.android.core.message.pojo.HandshakeStatus;
import com.belvonor.cg.android.core.message.pojo.OpenCameraPreview;
import com.belvonor.cloudphone.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import standin.CloudPhone;

/** The control channel against the stand-in cloud phone, as a phone screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class SocketLifecycleObserverTest {

    /**
     * Holds each callback name and its latest arguments. It is concurrent because callbacks arrive
     * on connection threads.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private final Phone.Screen screen = new Phone.Screen();
    private SocketLifecycleObserver observer;
    /** The stand-in's log lines before this test's connection. */
    private int mark;

    @Before
    public void setUp() throws Exception {
        // Each test connects itself so it can choose the token, port and backend mode first.
        StandIn.start(RuntimeEnvironment.getApplication());
    }

    /** Creates the observer on a screen's lifecycle; on connect it sends the handshake with token. */
    private void connect(String token) throws Exception {
        connect(token, CloudPhone.CONTROL_PORT);
    }

    /**
     * The mark is taken before the observer exists, so no line from this connection can fall
     * before it.
     */
    private void connect(String token, int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mark = Phone.log().size();
        observer = new SocketLifecycleObserver(app, StandIn.HOST, port, "", 0);
        // The lambda reads the observer field, which is assigned before the screen is moved and
        // any callback can fire.
        observer.setSocketLifecycleListener(Phone.recorder(SocketLifecycleListener.class, calls, (name, args) -> {
            if (name.equals("onConnect")) {
                // The 1080 passed here is what handshakeThenHeartbeat expects to see as Width in
                // the type 1 line.
                observer.handshake("云7", token, 1080, 1920, 480);
            }
        }));
        screen.getLifecycle().addObserver(observer);
        // CREATED alone is enough for the observer to connect. No ON_START is needed.
        screen.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @After
    public void tearDown() throws Exception {
        screen.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // One backend serves the whole JVM, so a test that turned replies off would otherwise
        // affect later tests.
        Phone.mode("{\"heartbeat\":true}");
    }

    @Test
    public void handshakeThenHeartbeat() throws Exception {
        String token = Phone.token();
        connect(token);
        waitFor(() -> calls.containsKey("onHeartbeat"));
        assertEquals("200", ((HandshakeStatus) calls.get("onHandshakeResponse")[0]).Code);
        // Once a heartbeat has come back, the measured delay must not be negative.
        assertTrue(observer.getHeartbeatDelay() >= 0);
        assertTrue(Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith("1 ") && l.contains("\"UserId\":\"云7\"")
                && l.contains("\"Token\":\"" + token + "\"") && l.contains("\"Width\":1080")));
    }

    @Test
    public void touchAndKeyArriveDecoded() throws Exception {
        connect(Phone.token());
        waitFor(() -> calls.containsKey("onHeartbeat"));
        // Opening again while connected keeps the live connection.
        observer.controlOpen();
        // ACTION_DOWN at (123, 456) should appear as act 0 with those coordinates in a type 15
        // line.
        observer.sendMotionEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 123f, 456f, 0));
        // ACTION_UP with KEYCODE_BACK should appear as act 1 and key 4 in a type 14 line.
        observer.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> logged("14 ") && logged("15 "));
        assertTrue(Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith("15 ")
                && l.contains("\"act\":0") && l.contains("\"x\":123.0") && l.contains("\"y\":456.0")));
        assertTrue(Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith("14 ") && l.contains("\"act\":1") && l.contains("\"key\":4")));
    }

    @Test
    public void nonAsciiTextAndJpegPacketArriveWhole() throws Exception {
        connect(Phone.token());
        waitFor(() -> calls.containsKey("onHeartbeat"));
        // The URL has non-ASCII characters, and the type 24 line must carry it unchanged.
        observer.sendTakePictureResponse("https://cloudphone.example/files/照片.jpg");
        waitFor(() -> logged("24 "));
        assertTrue(Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith("24 ") && l.contains("\"url\":\"https://cloudphone.example/files/照片.jpg\"")));
        // the last (flag 1) packet of a picture, framed by the message itself on an upload socket
        try (Socket jpeg = new Socket(StandIn.HOST, CloudPhone.CONTROL_PORT)) {
            // Five payload bytes are one flag byte of 1 followed by four image bytes, which the
            // backend counts as 4 bytes in 1 packet.
            jpeg.getOutputStream().write(new UploadJpgMsg(new byte[]{1, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}).getBuffer());
            // The wait stays inside the try so the socket stays open until the backend has logged
            // the upload.
            waitFor(() -> logged("36 jpeg 4 bytes in 1 packets"));
        }
    }

    @Test
    public void serverCommandReachesItsCallback() throws Exception {
        connect(Phone.token());
        waitFor(() -> calls.containsKey("onHeartbeat"));
        // Sends server command type 33. Its fields should come back through the getters of
        // OpenCameraPreview.
        Phone.send(33, "{\"rtmpid\":\"cam7\",\"width\":640,\"height\":480}");
        waitFor(() -> calls.containsKey("onOpenCameraPreview"));
        OpenCameraPreview preview = (OpenCameraPreview) calls.get("onOpenCameraPreview")[0];
        assertEquals("cam7", preview.getRtmpid());
        assertEquals(640, preview.getWidth());
    }

    @Test
    public void missingHeartbeatReplyClosesTheChannel() throws Exception {
        Phone.mode("{\"heartbeat\":false}");
        connect(Phone.token());
        // Waits for the handshake reply and a type 16 client message, neither of which gets a
        // heartbeat reply in this mode.
        waitFor(() -> calls.containsKey("onHandshakeResponse") && logged("16 "));
        assertFalse(calls.containsKey("onError"));
        // The reply timeout is 8 s on the control handler's clock.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        waitFor(() -> calls.containsKey("onError") && calls.containsKey("onClose"));
        assertFalse(calls.containsKey("onHeartbeat"));
        // A closed channel is not closed (and reported) again.
        calls.remove("onClose");
        observer.closeControlChannel();
        // Gives a repeated close report 1.5 s of real time to appear.
        Thread.sleep(1500);
        assertFalse(calls.containsKey("onClose"));
    }

    @Test
    public void closeCancelsThePendingRetry() throws Exception {
        InetAddress host = InetAddress.getByName(StandIn.HOST);
        int port;
        // Binding to port 0 picks a free port. Closing it at once leaves a port that refuses
        // connections.
        try (ServerSocket gone = new ServerSocket(0, 1, host)) {
            port = gone.getLocalPort();
        }
        connect(Phone.token(), port);
        waitFor(() -> calls.containsKey("onConnectFail"));
        // This attempt is refused too, and the next one is posted a second later.
        observer.setReConnect();
        Thread.sleep(1000);
        observer.closeControlChannel();
        // Reopening the port with a 3 s accept timeout catches any retry that was still posted.
        try (ServerSocket back = new ServerSocket(port, 1, host)) {
            back.setSoTimeout(3000);
            // Moves the looper 2 s ahead so a retry posted a second after the refusal would be due
            // now.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // No connection may arrive, so accept has to time out.
            assertThrows(SocketTimeoutException.class, back::accept);
        }
    }

    @Test
    public void wrongHandshakeCodeClosesTheChannel() throws Exception {
        // The backend rejects this token with code 401, and the observer closes without any
        // heartbeat.
        connect("not-a-token");
        waitFor(() -> calls.containsKey("onClose"));
        assertEquals("401", ((HandshakeStatus) calls.get("onHandshakeResponse")[0]).Code);
        assertFalse(calls.containsKey("onHeartbeat"));
    }

    private boolean logged(String prefix) {
        try {
            // Only lines from this test's connection are searched. The checked exception becomes
            // an AssertionError because the method is called from BooleanSupplier lambdas.
            return Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith(prefix));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
