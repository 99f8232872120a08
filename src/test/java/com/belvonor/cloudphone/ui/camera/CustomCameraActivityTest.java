/*
 * Tests CustomCameraActivity's photo and scan modes under Robolectric, with its camera2 session
 * and image reader replaced by the two shadows. backCameraWithPicture encodes one JPEG into
 * sensorJpeg and registers a back camera. preview then hands the activity a texture and waits
 * until the shadow session records a repeating request, and only after that can a shutter tap lead
 * to a capture. The static fields repeating and captured are how each test sees what the activity
 * asked the camera for.
 */
package com.belvonor.cloudphone.ui.camera;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.belvonor.cloudphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The phone screen starts CustomCameraActivity with "jump_custom_camera"="take_photo" for msg 23
 * and reads "photo_data" (RESULT_OK), 1000 (back) or 1001 (error). The two shadows below play the
 * camera hardware: a still capture writes one JPEG into each target the request names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomCameraActivityTest.CameraHal.class, CustomCameraActivityTest.JpegImage.class})
public class CustomCameraActivityTest {

    // JPEG bytes that every image plane hands back. backCameraWithPicture must set them before any
    // capture, since ByteBuffer.wrap throws NullPointerException on a null array.
    static byte[] sensorJpeg;
    /** The last repeating request and the last capture. */
    static volatile CaptureRequest repeating;
    // tearDown clears repeating but not captured, so captured is read only right after a capture
    // the same test triggered.
    static volatile CaptureRequest captured;

    // Records requests instead of sending them to a device; only these two session calls are
    // overridden, and the rest keep the behaviour of ShadowCameraCaptureSessionImpl.
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraHal extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Keeping the request lets tests wait on it and inspect its AF trigger and crop
            // region; preview() polls until this is non-null.
            repeating = request;
            // The int returned is the capture sequence id; the callback is never invoked, so no
            // capture result ever reaches the activity.
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captured = request;
            // Each target surface gets an empty canvas locked and posted. Posting delivers a frame
            // to whatever reads that surface, such as an ImageReader, whose image planes JpegImage
            // then fills.
            for (Surface target : request.getTargets()) {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
            return 1;
        }
    }

    // Shadows the reader's image class so its planes hold the encoded JPEG rather than pixel rows.
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Object image;

        /**
         * Ignores numPlanes, format and usage and always returns exactly one plane, the plane
         * count a JPEG image has.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is an inner class, so its constructor takes the enclosing SurfaceImage
            // first, then two ints and the buffer; setAccessible lets reflection call it from this
            // package.
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 1);
            // Both ints are zero, and the buffer wraps sensorJpeg without copying, so every image
            // shares the same bytes.
            Array.set(planes, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(sensorJpeg)));
            return planes;
        }
    }

    // Builds characteristics with the given facing and sensor orientation and fixed values
    // otherwise: zoom up to 4x, one autofocus and one metering region so a tap can set focus
    // regions, and a 1280x960 active array that crop regions are checked against.
    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
        int preview = 0x22; // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, what a SurfaceTexture gets
        // The map lists a single 1280x960 output in the preview format with a minimum frame
        // duration of 33,333,333 ns, about 30 frames per second; the other tables are empty or
        // null, so 1280x960 is the only preview size on offer.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(preview, 1280, 960, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(preview, 1280, 960, 33_333_333L)},
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false));
        return c;
    }

    /** Installs the back camera; its sensor takes a 1280x960 JPEG. The phone-screen tests use it too. */
    public static void backCameraWithPicture() {
        // The bitmap matches the active array size, so a returned 640x480 photo is half the sensor
        // image in each direction.
        Bitmap sensor = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        sensorJpeg = jpeg.toByteArray();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera id "0" with sensor orientation 90; the front-camera test adds id "1" beside it.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
    }

    @After
    public void tearDown() {
        // repeating is static and outlives a test, so leaving it set would let the next preview()
        // wait return on a stale request before the activity had started its own preview.
        repeating = null;
    }

    /** Gives the photo screen's preview its surface, as the system does, and waits for the preview request. */
    private static void preview(CustomCameraActivity activity) throws InterruptedException {
        TextureView preview = activity.findViewById(R.id.surface_view);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // The activity gets the texture through its listener; waiting on repeating afterwards
        // confirms that a camera was opened and a preview request sent.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        waitFor(() -> repeating != null);
    }

    /** Opens the photo screen's preview and taps the shutter until the screen closes. */
    public static void shoot(CustomCameraActivity activity) throws InterruptedException {
        preview(activity);
        // waitFor runs the lambda again on each check, so the shutter is tapped repeatedly until a
        // capture has become a result and the activity is finishing.
        waitFor(() -> {
            activity.findViewById(R.id.take_pic).performClick();
            return activity.isFinishing();
        });
    }

    // setup() runs create, start and resume, so the views exist but the preview has no texture
    // until preview() is called.
    private static CustomCameraActivity photoScreen() {
        return Robolectric.buildActivity(CustomCameraActivity.class,
                new Intent().putExtra("jump_custom_camera", "take_photo")).setup().get();
    }

    // Pointer ids are 0 and 1 at y=300, with the fingers at x=100 and x=100+spacing. Spacing 100
    // and then 150 moves the second finger from 200 to 250, widening the gap by 50 px in a
    // spreading pinch.
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + i * spacing;
            at[i].y = 300;
        }
        // Zero down and event times, no meta or button state, precision 1, and zero device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void photoIsTakenWithCamera2AndReturnedAs640x480Jpeg() throws Exception {
        backCameraWithPicture();
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class,
                new Intent().putExtra("jump_custom_camera", "take_photo")).setup().get();
        shoot(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] photo = shadowOf(activity).getResultIntent().getByteArrayExtra("photo_data");
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The sensor JPEG is 1280x960, so 640x480 shows the capture was halved in each dimension
        // before being returned.
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    @Test
    public void frontCameraPhotoIsRotatedByTheFrontSensor() throws Exception {
        backCameraWithPicture();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The front camera's 270 differs from the back camera's 90, so the assertion shows which
        // sensor's value went into the capture.
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        CustomCameraActivity activity = photoScreen();
        // Before the preview opens there is no camera to switch from.
        activity.findViewById(R.id.toggle_camera).performClick();
        preview(activity);
        // Cleared so that the wait below passes only on the repeating request sent after the
        // switch, not on the back camera's preview.
        repeating = null;
        activity.findViewById(R.id.toggle_camera).performClick();
        waitFor(() -> repeating != null);
        // The shutter loop is written out rather than calling shoot, because shoot would run
        // preview again on a texture that is already set.
        waitFor(() -> {
            activity.findViewById(R.id.take_pic).performClick();
            return activity.isFinishing();
        });
        assertEquals(270, (int) captured.get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void tapToFocusThenPinchRepeatsNoFocusTriggerAndCropsInsideTheSensor() throws Exception {
        backCameraWithPicture();
        CustomCameraActivity activity = photoScreen();
        preview(activity);
        // A one-finger down at (100, 200) is the tap to focus; the next two events add a second
        // pointer and spread the fingers.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // POINTER_DOWN combined with index 1 shifted by ACTION_POINTER_INDEX_SHIFT marks the
        // second finger as the one that went down.
        activity.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        activity.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150));
        // The last repeating request after the pinch must carry an idle AF trigger, so the trigger
        // from the tap is not repeated with every preview frame.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The zoomed crop region must lie inside the 1280x960 active array set in camera().
        assertTrue(new Rect(0, 0, 1280, 960).contains(repeating.get(CaptureRequest.SCALER_CROP_REGION)));
    }

    @Test
    public void scanModeWithoutTheExtraPreviewsTheBackCameraAndBackGives1000() throws Exception {
        // An intent without jump_custom_camera opens the scan layout instead of the photo one.
        ActivityController<CustomCameraActivity> controller = Robolectric.buildActivity(CustomCameraActivity.class, new Intent()).setup();
        CustomCameraActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_fl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        SurfaceView surface = activity.findViewById(R.id.scan_surface);
        // The holder is the shadow's fake one, so its callbacks are run by hand to deliver
        // surfaceCreated the way a real surface would.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // mScanCamera is private, so reflection is the way to reach the legacy Camera the activity
        // opened.
        Field scanCamera = CustomCameraActivity.class.getDeclaredField("mScanCamera");
        scanCamera.setAccessible(true);
        Camera camera = (Camera) scanCamera.get(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(surface.getHolder(), shadowOf(camera).getPreviewDisplay());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1000, shadowOf(activity).getResultCode());
        // Pausing the finished screen must release the legacy camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
