package com.belvonor.cloudphone.ui.preview;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The phone screen shows PreviewFragment.getInstance(path, false) and reads OnPreviewListener. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest implements PreviewFragment.OnPreviewListener {

    private AppCompatActivity activity;
    private List<String> standIn;
    /**
     * Tips in the order the fragment reported them; the first one after an upload must be the
     * success text.
     */
    private final List<String> tips = new ArrayList<>();
    private String link;
    private int linkType;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start(RuntimeEnvironment.getApplication());
        AppTest.forgetLastClick();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The login made through the API client is saved with PreferenceUtil before any upload is
        // tried.
        PreferenceUtil.savePreToken(activity, ApiClient.getClient().create(PhoneService.class)
                .login(new User("demo", "demo1234")).execute().body());
    }

    /** A noisy JPEG photo well over Luban's 30 KB threshold. */
    private File photo(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Seed 7 makes the noise repeatable, and random pixels compress poorly, so the quality-100
        // JPEG stays large.
        Random random = new Random(7);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private PreviewFragment show(File file) {
        return show(file, false);
    }

    private PreviewFragment show(File file, boolean fromUploadButton) {
        // fromUploadButton false is how the phone screen shows a photo it just took.
        PreviewFragment fragment = PreviewFragment.getInstance(file.getPath(), fromUploadButton);
        fragment.setOnPreviewListener(this);
        // commitNow attaches the fragment at once, so its view is there for the tap that follows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The md5 of the file the stand-in FileServer completed last. */
    private String uploadedMd5() throws Exception {
        // The wait ends on either callback, so a failure shows up as a wrong first tip and not as
        // a timeout.
        waitFor(() -> link != null || !tips.isEmpty());
        assertEquals(activity.getString(R.string.file_uploaded_successfully), tips.get(0));
        // The search runs from the end, so the newest upload wins; the md5 is the text after the
        // four characters of "md5=".
        for (int i = standIn.size() - 1; i >= 0; i--) {
            String line = standIn.get(i);
            if (line.contains("upload complete")) {
                return line.substring(line.indexOf("md5=") + 4);
            }
        }
        throw new AssertionError("no upload reached the stand-in");
    }

    @Test
    public void photoIsCompressedUploadedAndItsLinkReported() throws Exception {
        File original = photo("photo.jpg");
        String originalMd5 = FileUtil.getFileMD5(original);
        long originalSize = original.length();
        show(original).getView().findViewById(R.id.btn_preview_upload).performClick();

        // The upload counts as compressed when its md5 differs from the original's, its size is
        // smaller and the original has been deleted.
        String md5 = uploadedMd5();
        assertEquals(PreviewFragment.TYPE_TAKE_PICTURE, linkType);
        assertTrue(link, link.startsWith("https://" + StandIn.HOST + ":443/files/"));
        assertNotEquals(originalMd5, md5);
        String last = standIn.stream().filter(l -> l.contains("upload complete")).reduce((a, b) -> b).get();
        // The regex keeps only the number after size=. For example, "upload complete a.jpg
        // size=41234 md5=..." gives 41234.
        assertTrue(last, Long.parseLong(last.replaceAll(".* size=(\\d+) .*", "$1")) < originalSize);
        assertFalse(original.exists());
    }

    @Test
    public void originalTickAndGifsUploadTheFileUnchanged() throws Exception {
        File original = photo("original.jpg");
        String md5 = FileUtil.getFileMD5(original);
        PreviewFragment fragment = show(original);
        ((CheckBox) fragment.getView().findViewById(R.id.cb_preview_original)).setChecked(true);
        fragment.getView().findViewById(R.id.btn_preview_upload).performClick();
        assertEquals(md5, uploadedMd5());

        // The first fragment is removed and the callbacks and click state are reset, so that the
        // second upload is judged on its own.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        link = null;
        tips.clear();
        AppTest.forgetLastClick();
        // The file is a JPEG under a .gif name, and it is uploaded unchanged.
        File gif = photo("anim.gif");
        md5 = FileUtil.getFileMD5(gif);
        show(gif, true).getView().findViewById(R.id.btn_preview_upload).performClick();
        assertEquals(md5, uploadedMd5());
        // From the upload button the file is the user's own and stays.
        assertTrue(gif.exists());
    }

    @Test
    public void videoThatFailedToCompressIsCompressedAgainOnTheNextTap() throws Exception {
        // The video file does not exist, so each tap fails to compress and shows one tip.
        PreviewFragment fragment = show(new File(activity.getCacheDir(), "missing.mp4"));
        for (int tap = 1; tap <= 2; tap++) {
            AppTest.forgetLastClick();
            fragment.getView().findViewById(R.id.btn_preview_upload).performClick();
            // count copies tap for the lambda, and the wait ends when the tips reach one per tap
            // so far.
            int count = tap;
            waitFor(() -> tips.size() == count);
        }
        // The second tip is again the compression failure, which shows that the second tap tried
        // compressing again.
        assertEquals(activity.getString(R.string.compression_failed), tips.get(1));
    }

    @Override
    public void onBack(int type) {
    }

    @Override
    public void onShowTip(String tip) {
        // Each tip is kept, so that the tests can check both its text and how many tips there
        // were.
        tips.add(tip);
    }

    @Override
    public void onUploadSuccess(int type, String downloadLink) {
        linkType = type;
        link = downloadLink;
    }
}
