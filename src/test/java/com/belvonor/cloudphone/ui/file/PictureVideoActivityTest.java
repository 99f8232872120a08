/*
 * Drives PictureVideoActivity, the photo and video picker that uploads a chosen item and returns
 * its name and link, against files in device storage and a server whose log lines land in server.
 * On the photo path a compressed copy is written to the app files folder and sent, while ticking
 * artwork_checkbox sends the original; videos go as they are. screen returns an unstarted
 * controller, so one test can destroy the activity early and another can recreate it. Tests pick
 * an item with tapFirstCell and then check the result intent and the log.
 */
package com.belvonor.cloudphone.ui.file;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.Device;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Log lines the server records for the current test.
     */
    private List<String> server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(app);
        AppTest.forgetLastClick();
        Device.storage();
        Device.login(app);
        // Both upload flags are on; the video test turns the second one off to see a refusal.
        UploadPermissionUtil.getInstance().setUploadPermission(true, true);
    }

    /** As the phone screen starts it from the float menu: true for photos, false for videos. */
    private PictureVideoActivity open(boolean photos) {
        return screen(photos).setup().get();
    }

    private ActivityController<PictureVideoActivity> screen(boolean photos) {
        // The boolean extra picks photos when true and videos when false.
        Intent intent = new Intent(app, PictureVideoActivity.class).putExtra(PictureVideoActivity.UPLOAD_FILE_TYPE, photos);
        return Robolectric.buildActivity(PictureVideoActivity.class, intent);
    }

    /** A noisy 800x600 PNG, big enough for the compressor to re-encode. */
    public static File photo(String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The fixed seed 7 gives the same noise, and so the same PNG, on every run.
        Random random = new Random(7);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                // Each pixel gets full alpha and a random 24-bit colour; noise leaves lossless PNG
                // little to gain, so the re-encoded copy comes out smaller, as the first test
                // checks.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Device.file(path, png.toByteArray());
    }

    /** Taps the first cell of the grid; the phone-screen tests use it too. */
    public static void tapFirstCell(Activity activity) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.image_File_list_rv);
        // Waits until the grid is shown and position 0 has a bound holder, since the grid fills
        // after the screen opens.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private String uploaded(String name) {
        // Returns the first completion line for the name, or null when the server logged none.
        return server.stream().filter(l -> l.contains("upload complete " + name)).findFirst().orElse(null);
    }

    @Test
    public void photoIsPreviewedCompressedUploadedAndItsLinkReturned() throws Exception {
        File original = photo("DCIM/Camera/beach.png");
        PictureVideoActivity activity = open(true);
        tapFirstCell(activity);
        Device.shot("picture-grid", activity.getWindow().getDecorView());
        activity.findViewById(R.id.preview_bt).performClick();
        // Idling lets the preview show before its visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_pre).getVisibility());
        Device.shot("picture-preview", activity.getWindow().getDecorView());

        activity.findViewById(R.id.upload_image_bt).performClick();
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("beach.png", result.getStringExtra(PictureVideoActivity.IS_MOBILE_PHONE_FILE_NAME));
        // Exactly one file in compressImage under the app files folder shows that one compressed
        // copy was made.
        File[] compressed = new File(app.getFilesDir(), "compressImage").listFiles();
        assertEquals(1, compressed.length);
        assertTrue(compressed[0].length() < original.length());
        // The link names the compressed file rather than beach.png, so the compressed copy is what
        // was sent.
        assertTrue(result.getStringExtra(PictureVideoActivity.DOWNLOAD_LINK).endsWith("/" + compressed[0].getName()));
        Device.logged(server, "upload complete " + compressed[0].getName() + " size=" + compressed[0].length() + " md5=" + FileUtil.getFileMD5(compressed[0]));
    }

    @Test
    public void thePreviewIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        // Ten zero bytes are enough here, since only the preview's visibility is checked, not its
        // image.
        Device.file("DCIM/Camera/beach.jpg", new byte[10]);
        ActivityController<PictureVideoActivity> controller = screen(true).setup();
        tapFirstCell(controller.get());
        controller.get().findViewById(R.id.preview_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity; the new instance must show the preview
        // again without another tap.
        PictureVideoActivity again = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.image_pre).getVisibility());
    }

    @Test
    public void aScanAfterLeavingAndACompressionAfterUnselectingAreIgnored() throws Exception {
        photo("DCIM/Camera/beach.png");
        // crashesDuring collects failures raised while the block runs, and the list must be empty.
        assertEquals(List.of(), AppTest.crashesDuring(() -> {
            // Destroyed right after create, then 2 s for the photo scan started on create to
            // finish with no screen left.
            screen(true).create().destroy();
            Thread.sleep(2000);
        }));

        // Unselected while the compressor runs: nothing is sent.
        PictureVideoActivity activity = open(true);
        tapFirstCell(activity);
        activity.findViewById(R.id.upload_image_bt).performClick();
        ((RecyclerView) activity.findViewById(R.id.image_File_list_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        File compressed = new File(app.getFilesDir(), "compressImage");
        // The compressed file still appears, but with nothing selected nothing is returned and the
        // screen stays.
        waitFor(() -> compressed.list().length == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void videoIsSentAsItIsWhenMediaMayBeUploaded() throws Exception {
        // A text file named .mp4 is enough, since the video is sent unchanged.
        File video = Device.file("DCIM/Camera/party.mp4", "not really a movie".getBytes());
        PictureVideoActivity activity = open(false);
        tapFirstCell(activity);

        UploadPermissionUtil.getInstance().setUploadPermission(true, false);
        activity.findViewById(R.id.upload_image_bt).performClick();
        // With media refused, a tip dialog opens, where the file list shows a toast instead.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("您没有权限上传该类型的文件,请重新选择", ((TextView) tip.findViewById(R.id.show_tips_tv)).getText().toString());

        UploadPermissionUtil.getInstance().setUploadPermission(true, true);
        AppTest.forgetLastClick();
        activity.findViewById(R.id.upload_image_bt).performClick();
        waitFor(activity::isFinishing);
        assertEquals("party.mp4", shadowOf(activity).getResultIntent().getStringExtra(PictureVideoActivity.IS_MOBILE_PHONE_FILE_NAME));
        // Size and MD5 are those of the original file, since videos are not compressed.
        Device.logged(server, "upload complete party.mp4 size=" + video.length() + " md5=" + FileUtil.getFileMD5(video));
    }

    @Test
    public void originalAfterAFailedCompressedUploadSendsTheOriginal() throws Exception {
        File original = photo("DCIM/Camera/beach.png");
        PictureVideoActivity activity = open(true);
        tapFirstCell(activity);
        activity.findViewById(R.id.preview_bt).performClick();

        // Logged out: the compressed copy fails to go.
        PreferenceUtil.deleteToken(app);
        activity.findViewById(R.id.upload_image_bt).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.show_tips_tv) != null
                && "上传失败".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.show_tips_tv)).getText().toString()));

        Device.login(app);
        AppTest.forgetLastClick();
        // After logging back in, ticking artwork_checkbox selects the original for the retry.
        activity.findViewById(R.id.artwork_checkbox).performClick();
        activity.findViewById(R.id.upload_image_bt).performClick();
        waitFor(activity::isFinishing);
        // The link ends with the original name, not the name of a compressed copy.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(PictureVideoActivity.DOWNLOAD_LINK).endsWith("/beach.png"));
        Device.logged(server, "upload complete beach.png size=" + original.length() + " md5=" + FileUtil.getFileMD5(original));
    }
}
