/*
 * Tests TakeVideoActivity recording to the backend started by StandIn.start over RTMP. start()
 * registers a back camera and replays the surface callbacks, so the preview can begin; the toggle
 * button starts and then stops publishing. Progress is judged by counting backend log lines with
 * "rtmp connect" or "rtmp close", with counts taken before the action so lines from earlier tests
 * do not count. One test shadows RtmpCamera1 so audio cannot be prepared; another points
 * "current_http_ip" at an unreachable host.
 */
package com.belvonor.cloudphone.ui;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.UUID;

/**
 * The phone screen starts TakeVideoActivity for msg 28 (no extra) or from the float menu
 * ("is_from_float_button"), and reads "rtmp_uuid" (null when nothing was recorded).
 */
@RunWith(RobolectricTestRunner.class)
public class TakeVideoActivityTest {

    /**
     * The backend's log, refreshed by setUp for each test.
     */
    private List<String> standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen with a back camera and gives its preview a surface, as the system does; the phone-screen tests use it too. */
    public static TakeVideoActivity start(Intent intent) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is back-facing; the float-menu test checks that id 0 is the one opened.
        ShadowCamera.addCameraInfo(0, back);
        TakeVideoActivity activity = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // Robolectric's fake holder does not call its callbacks by itself, so each registered
        // callback is sent created, then changed to 720×1280.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 720, 1280);
        }
        return activity;
    }

    private long lines(String text) {
        // Counts log lines containing the text; tests compare it with a count taken before acting.
        return standIn.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    public void recordingFromTheFloatMenuStreamsToTheServerAndReturnsItsId() throws Exception {
        long connects = lines("rtmp connect");
        long closes = lines("rtmp close");
        TakeVideoActivity activity = start(new Intent().putExtra("is_from_float_button", true));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The first tap starts publishing; the second, after the connect line shows up, stops it.
        activity.findViewById(R.id.toggle_publish).performClick();
        waitFor(() -> lines("rtmp connect") > connects);
        activity.findViewById(R.id.toggle_publish).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // UUID.fromString throws on a null or malformed value, so this line is the check that a
        // real id came back.
        UUID.fromString(result.getStringExtra("rtmp_uuid"));
        assertTrue(result.getBooleanExtra("is_from_float_button", false));
        // The close line reaches the backend after the screen has finished, so it is polled for.
        waitFor(() -> lines("rtmp close") > closes);
    }

    /** A device whose audio encoder can't be prepared. */
    @Implements(RtmpCamera1.class)
    public static class NoAudioEncoder {
        @Implementation
        protected boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
            // False reports that audio preparation failed.
            return false;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.pedro.rtplibrary.rtmp", shadows = NoAudioEncoder.class)
    public void encoderThatCannotBePreparedLeavesTheScreenNotRecording() {
        TakeVideoActivity activity = start(new Intent());
        activity.findViewById(R.id.toggle_publish).performClick();
        // The timer row stays hidden and the camera switch stays visible, as when not recording.
        assertEquals(View.GONE, activity.findViewById(R.id.take_time_ll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_camera).getVisibility());
    }

    @Test
    public void unreachableServerEndsWithoutAnId() throws Exception {
        // Keeps the first three parts of the host and swaps the last for 254, so a host a.b.c.d
        // becomes a.b.c.254.
        String host = StandIn.HOST.substring(0, StandIn.HOST.lastIndexOf('.')) + ".254";
        PreferenceUtil.put(RuntimeEnvironment.getApplication(), "current_http_ip", host);
        TakeVideoActivity activity = start(new Intent());
        activity.findViewById(R.id.toggle_publish).performClick();

        // The screen finishes on its own after the connection fails.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("rtmp_uuid"));
        // The default passed is true, so false proves the screen set the flag, as it was not
        // started from the float menu.
        assertEquals(false, shadowOf(activity).getResultIntent().getBooleanExtra("is_from_float_button", true));
    }
}
