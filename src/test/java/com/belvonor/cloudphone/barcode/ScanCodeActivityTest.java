/*
 * Drives ScanCodeActivity through each way a code comes back: a camera preview frame decoded by
 * zxing, an image picked from the gallery, and a code typed in InputCodeActivity. It also covers a
 * denied permission and the scan timeout. setUp registers a back camera and a media info provider
 * before every test. start grants the given permissions before building the activity, so the
 * permission state is fixed before onCreate runs. Each test then reads the result code and result
 * intent from the activity's shadow once it is finishing.
 */
package com.belvonor.cloudphone.barcode;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The phone screen starts ScanCodeActivity for msg 44 and reads either zxing's "SCAN_RESULT" or
 * "extra_barcode_data" = {text, format, image path}; result code 10 is the 30 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {

    @Before
    public void setUp() {
        // A back-facing camera at id 0 gives the scanner a camera to open; the media provider
        // answers every MediaPlayer data source with an empty MediaInfo, ignoring the source.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * With no permissions passed, as in the denial test, nothing is granted and the activity has
     * to request the camera itself.
     */
    private ScanCodeActivity start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
    }

    /**
     * Renders text as a 300x300 QR PNG: every set matrix cell becomes an opaque black pixel and
     * every other cell opaque white. The file name is fixed, so each call overwrites the previous
     * code.
     */
    private static File qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Reads a private field by reflection; getDeclaredField finds only fields declared on the
     * owner's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void cameraScanReturnsZxingScanResult() throws Exception {
        ScanCodeActivity activity = start(Manifest.permission.CAMERA);
        // What the system does once the preview's TextureView is on screen.
        BarcodeView barcodeView = ((DecoratedBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // The first child of BarcodeView is taken as its preview TextureView; the cast fails if
        // the layout puts something else there.
        TextureView textureView = (TextureView) barcodeView.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(texture);
        // Handing a texture to the listener with a 320x470 size lets BarcodeView open the camera
        // and start its preview, as it would once shown on screen.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 470);
        waitFor(barcodeView::isPreviewActive);
        // Reaches through the CameraInstance's cameraManager to the android Camera, whose shadow
        // can deliver preview frames.
        Camera camera = (Camera) field(field(barcodeView.getCameraInstance(), "cameraManager"), "camera");

        // The camera's next 640x480 NV21 frame shows a QR code in the middle.
        BitMatrix matrix = new QRCodeWriter().encode("HELLO-CAM", BarcodeFormat.QR_CODE, 240, 240);
        // An NV21 frame of 640x480 holds 307200 luma bytes followed by 153600 interleaved chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma is filled white (255) and chroma with 128, the neutral value, so the frame has no
        // colour.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // The 240x240 code lands at x 200..439 and y 120..359, centred because (640-240)/2
                // = 200 and (480-240)/2 = 120; dark modules get luma 0.
                frame[(120 + y) * 640 + 200 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame is sent again on every poll, so the decoder keeps getting input until a
        // successful decode finishes the activity.
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("HELLO-CAM", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void galleryImageIsDecodedIntoTextFormatAndPath() throws Exception {
        ScanCodeActivity activity = start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.select_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick request must be ACTION_PICK on the external images content URI; the faked
        // result below answers it.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File code = qrCode("https://example.org/pay?id=42");
        // The result carries a file URI of the generated PNG, so the third element of the returned
        // array is that file's path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(code)));

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[]{"https://example.org/pay?id=42", "QR_CODE", code.getPath()},
                shadowOf(activity).getResultIntent().getStringArrayExtra(Constants.EXTRA_BARCODE_DATA));
    }

    @Test
    public void typedCodeComesBackTrimmedWithoutFormatOrPath() {
        ScanCodeActivity activity = start(Manifest.permission.CAMERA);
        activity.findViewById(R.id.input_code).performClick();
        ShadowActivity.IntentForResult input = shadowOf(activity).getNextStartedActivityForResult();
        // More than 29000 ms of scan time is handed to the input screen, so nearly all of the 30 s
        // timeout remains when typing starts.
        assertTrue(input.intent.getLongExtra(Constants.EXTRA_SCAN_TIME, 0) > 29000);

        InputCodeActivity typing = Robolectric.buildActivity(InputCodeActivity.class, input.intent).setup().get();
        ((EditText) typing.findViewById(R.id.edit_text)).setText("  6901234567892 ");
        typing.findViewById(R.id.ok).performClick();
        assertTrue(typing.isFinishing());
        // Hands InputCodeActivity's result back to the scanner, as the framework would after it
        // finishes.
        shadowOf(activity).receiveResult(input.intent, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());

        assertTrue(activity.isFinishing());
        // The typed code is trimmed of its surrounding spaces, and format and path come back as
        // empty strings, not nulls.
        assertArrayEquals(new String[]{"6901234567892", "", ""},
                shadowOf(activity).getResultIntent().getStringArrayExtra(Constants.EXTRA_BARCODE_DATA));
    }

    @Test
    public void deniedCameraAsksForSettingsAndCancelCloses() {
        ScanCodeActivity activity = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Answers the camera request made at start-up with denials, which brings up the settings
        // prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_single_permission_setting_manage, activity.getString(R.string.permission_camera)),
                shadowOf(dialog).getMessage().toString());
        // Clears earlier started activities, so the next one read is the one started by the
        // positive button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Camera granted in settings; storage denied later asks for storage, and Cancel stays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Returns from settings with the camera now granted; the result code is cancelled, so only
        // the permission state has changed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.select_image).performClick();
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_single_permission_setting_manage, activity.getString(R.string.permission_storage)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel on the storage prompt leaves the activity running, unlike Cancel on the camera
        // prompt below.
        assertFalse(activity.isFinishing());

        // Replays the original camera denial to bring up its prompt again; Cancel there finishes
        // the activity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingScannedIn30SecondsEndsWithCode10() {
        ScanCodeActivity activity = start(Manifest.permission.CAMERA);
        // Advancing 30 s fires the timeout, and the extra idle runs anything the timeout posted.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Result code 10 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell
        // a timeout apart from both.
        assertEquals(10, shadowOf(activity).getResultCode());
        assertEquals("扫码超时，请重新扫码", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(android.R.id.message)).getText().toString());
    }
}
