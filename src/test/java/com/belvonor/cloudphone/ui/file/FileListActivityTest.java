/*
 * Drives FileListActivity, its adapters, FileTreeCache and FileUtil.uploadFile against files
 * written into device storage and a server, started by StandIn, whose log lines land in server.
 * Each test writes files with Device.file and opens the screen in upload or file-manager mode. It
 * walks tabs and folders through tab, tapRow and waitRow, then taps the upload button and checks
 * the result intent and the server log. The permission flags are set in setUp and changed mid-test
 * where refusals are checked, and the io scheduler swap in the MD5 test is undone before that test
 * ends.
 */
package com.belvonor.cloudphone.ui.file;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.Device;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Log lines the server records; Device.logged and the chunk test's filters search them.
     */
    private List<String> server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(app);
        // forgetLastClick is called again before any second tap on the upload button within a
        // test.
        AppTest.forgetLastClick();
        Device.storage();
        Device.login(app);
        // Per the refusal tests below, the first flag allows plain documents and the second allows
        // images and videos.
        UploadPermissionUtil.getInstance().setUploadPermission(true, true);
    }

    /** The screen as the phone screen starts it: the upload menu without the flag, message 59 with it. */
    private FileListActivity open(boolean fileManager) {
        // The activity reads this flag to pick its mode and echoes it in the result intent, as the
        // first two tests assert.
        Intent intent = new Intent(app, FileListActivity.class).putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, fileManager);
        return Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    }

    /** Opens the tab at the position; the phone-screen tests use these helpers too. */
    public static void tab(Activity activity, int position) {
        RecyclerView tabs = activity.findViewById(R.id.file_type_rv);
        // RecyclerView binds only rows that are on screen, so scrolling first makes a holder exist
        // for the position; idling the main looper lets layout run before the holder is looked up.
        tabs.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for the row showing the name and taps it. */
    public static void tapRow(Activity activity, String name) throws InterruptedException {
        waitRow(activity, name).performClick();
    }

    private static View waitRow(Activity activity, String name) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.files_list_rv);
        // A one-slot array lets the lambda pass out the row it found, since a lambda cannot assign
        // a local variable.
        View[] row = new View[1];
        // Visibility is checked first, so a row in a hidden list never counts.
        waitFor(() -> list.getVisibility() == View.VISIBLE && (row[0] = row(list, name)) != null);
        return row[0];
    }

    private static View row(RecyclerView list, String name) {
        // Only attached child views are searched, so a row scrolled out of view is not found. Rows
        // without the name view are skipped, and the name must match exactly, case included.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_and_dir_name_tv);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void documentFromStorageIsUploadedAndItsLinkReturned() throws Exception {
        // The tab at position 6 lists storage folders, so the test walks into Documents and then
        // picks the file.
        File pdf = Device.file("Documents/report.pdf", "%PDF-1.4 quarterly report".getBytes());
        FileListActivity activity = open(false);
        assertEquals("上传文件", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        tab(activity, 6);
        tapRow(activity, "Documents");
        tapRow(activity, "report.pdf");
        Device.shot("file-list", activity.getWindow().getDecorView());
        activity.findViewById(R.id.upload_file_bt).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("report.pdf", result.getStringExtra(FileListActivity.IS_MOBILE_PHONE_FILE_NAME));
        // Only the end of the link, the file's name, is fixed; the rest comes from the server.
        assertTrue(result.getStringExtra(FileListActivity.DOWNLOAD_LINK).endsWith("/report.pdf"));
        assertEquals(false, result.getBooleanExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, true));
        // The expected completion line carries the size and MD5 of the file on disk, so the whole
        // file arrived unchanged.
        Device.logged(server, "upload complete report.pdf size=" + pdf.length() + " md5=" + FileUtil.getFileMD5(pdf));
    }

    @Test
    public void fileManagerModePicksAChatDownloadAndSaysSo() throws Exception {
        // A document in the chat app's download folder, which the tab at position 4 lists without
        // any folder walk.
        File doc = Device.file("Android/data/com.tencent.mm/MicroMsg/Download/contract.docx", "contract v2".getBytes());
        FileListActivity activity = open(true);
        assertEquals("选择文件", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("选择", ((TextView) activity.findViewById(R.id.upload_file_bt)).getText().toString());

        tab(activity, 4);
        tapRow(activity, "contract.docx");
        activity.findViewById(R.id.upload_file_bt).performClick();
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("contract.docx", result.getStringExtra(FileListActivity.IS_MOBILE_PHONE_FILE_NAME));
        assertEquals(true, result.getBooleanExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, false));
        Device.logged(server, "upload complete contract.docx size=" + doc.length() + " md5=" + FileUtil.getFileMD5(doc));
    }

    @Test
    public void tabsShowRecentFilesPhotosAndTheChatFolders() throws Exception {
        // All four files are 10 zero bytes; only their names and folders matter here.
        Device.file("Documents/report.pdf", new byte[10]);
        Device.file("Documents/notes.xyz", new byte[10]);
        Device.file("DCIM/Camera/beach.jpg", new byte[10]);
        Device.file("Android/data/com.tencent.mobileqq/tencent/qqfile_recv/menu.pdf", new byte[10]);
        FileListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.files_list_rv);

        // 最近: known types only; 图片: the photo grid; QQ: the QQ receive folder.
        waitFor(() -> row(list, "report.pdf") != null);
        // The recent tab counts two of the four files, so notes.xyz, with its unknown extension,
        // is among those left out.
        assertEquals(2, list.getAdapter().getItemCount());
        tab(activity, 1);
        // The photo tab swaps in ImageAndVideoAdapter, which holds only beach.jpg.
        waitFor(() -> list.getAdapter() instanceof ImageAndVideoAdapter && list.getAdapter().getItemCount() == 1);
        tab(activity, 5);
        // Tab 5 opens directly on the receive folder, which holds just menu.pdf.
        tapRow(activity, "menu.pdf");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowReusedForAFolderKeepsTheFolderIcon() throws Exception {
        // Kept out of the media index, so no tab has loaded it already.
        File photo = PictureVideoActivityTest.photo("Android/media/beach.png");
        FileListActivity activity = open(false);
        // The adapter gets an image row and then a folder row; both are bound in turn to one
        // holder, as happens when a scrolled row is reused.
        FileAndDirAdapter adapter = new FileAndDirAdapter(List.of(
                new FileInfo(false, false, "beach.png", photo.getParent(), photo.getPath(), 0, 0),
                new FileInfo(true, false, "Music", photo.getParent(), photo.getParent() + "/Music", 0, 0)), activity);
        FileListViewHolder row = adapter.onCreateViewHolder(activity.findViewById(R.id.files_list_rv), 0);
        ImageView icon = row.itemView.findViewById(R.id.file_or_dir_iv);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        Drawable folder = icon.getDrawable();

        // The sleep gives any background thumbnail load time to finish, and idle runs its
        // main-thread work; the icon must still be the same drawable object, compared by identity.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(icon.getDrawable() == folder);
    }

    @Test
    public void searchFindsIndexedAndChatFilesAndBackLeavesIt() throws Exception {
        // Two names contain "budget", one in the indexed Documents folder and one in the chat
        // download folder; holiday.pdf must not match.
        Device.file("Documents/budget-2024.xlsx", new byte[10]);
        Device.file("Android/data/com.tencent.mm/MicroMsg/Download/budget-team.docx", new byte[10]);
        Device.file("Documents/holiday.pdf", new byte[10]);
        FileListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.files_list_rv);

        activity.findViewById(R.id.upload_search_bg_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.file_type_rv).getVisibility());
        ((TextView) activity.findViewById(R.id.upload_search_et)).setText("budget");
        // tapRow waits for the results, so the chat file's row appearing shows the query ran; the
        // indexed file is then checked directly.
        tapRow(activity, "budget-team.docx");
        assertTrue(row(list, "budget-2024.xlsx") != null);
        assertEquals(2, list.getAdapter().getItemCount());

        // Back while searching leaves only the search: the tabs return, the activity stays open,
        // and the normal list, holding holiday.pdf, comes back.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_type_rv).getVisibility());
        assertTrue(!activity.isFinishing());
        waitFor(() -> row(list, "holiday.pdf") != null);
    }

    @Test
    public void treeCacheFindsAFolderByPartOfItsNameAndReportsARefusedCopy() throws Exception {
        // The copy target already holds a 3-byte beach.png, which differs from the 10-byte source.
        File photo = Device.file("Pictures/holiday-2024/beach.png", new byte[10]);
        File backup = Device.file("Backup/beach.png", new byte[3]).getParentFile();
        FileTreeCache cache = new FileTreeCache();
        // Loads the tree under the holiday-2024 folder so the search below has entries to look in.
        cache.getFileNamesBelow(photo.getParent(), false, true);

        // Searching "holiday" returns the folder itself, matched by part of its name, and not the
        // beach.png inside it.
        assertEquals(List.of(photo.getParentFile()), cache.searchFile(null, "holiday", true));
        // The copy is already there and may not be overwritten.
        assertEquals(false, cache.copy(photo.getPath(), backup.getPath(), false));
    }

    @Test
    public void foldersAreEnteredAndLeftOneLevelAtATime() throws Exception {
        // Two levels below Download, with a file at each of the two lower levels.
        Device.file("Download/trip/day1/map.pdf", new byte[10]);
        Device.file("Download/trip/plan.doc", new byte[10]);
        FileListActivity activity = open(false);
        View back = activity.findViewById(R.id.back_item_ll);

        tab(activity, 6);
        tapRow(activity, "Download");
        tapRow(activity, "trip");
        tapRow(activity, "day1");
        tapRow(activity, "map.pdf");
        // Each back tap goes up one folder: from day1 to trip, where plan.doc is tapped, then to
        // Download, then to the storage root.
        back.performClick();
        tapRow(activity, "plan.doc");
        back.performClick();
        waitRow(activity, "trip");
        back.performClick();
        waitRow(activity, "Download");
        // At the root the back row is hidden.
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void typesTheUserMayNotUploadAreRefused() throws Exception {
        Device.file("Documents/report.pdf", new byte[10]);
        Device.file("Documents/Beach.JPG", new byte[10]);
        FileListActivity activity = open(false);
        tab(activity, 6);
        tapRow(activity, "Documents");

        // The flags change after the screen has opened and the refusal still follows, so they are
        // read when the upload button is tapped.
        UploadPermissionUtil.getInstance().setUploadPermission(false, true);
        tapRow(activity, "report.pdf");
        activity.findViewById(R.id.upload_file_bt).performClick();
        assertEquals("您没有权限上传该类型的文件,请重新选择。", ShadowToast.getTextOfLatestToast());

        UploadPermissionUtil.getInstance().setUploadPermission(true, false);
        // Beach.JPG, with an upper-case extension, is still treated as an image and refused by the
        // second flag.
        tapRow(activity, "Beach.JPG");
        // Clearing the toasts makes the assertion below see the new refusal rather than the first
        // one.
        ShadowToast.reset();
        AppTest.forgetLastClick();
        activity.findViewById(R.id.upload_file_bt).performClick();
        assertEquals("您没有权限上传该类型的文件,请重新选择。", ShadowToast.getTextOfLatestToast());
        // A refusal shows only a toast: no dialog opens and the screen stays.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aFileChangedAfterItsMd5IsRejectedAndTheScreenStays() throws Exception {
        File draft = Device.file("Documents/draft.txt", "first draft".getBytes());
        FileListActivity activity = open(false);
        tab(activity, 6);
        tapRow(activity, "Documents");
        tapRow(activity, "draft.txt");

        // With io work done in place, the MD5 is taken during the tap and the chunk is sent on the next idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            activity.findViewById(R.id.upload_file_bt).performClick();
            // The new content has the same 11-byte length, so only the MD5 no longer matches the
            // one taken at the tap.
            Files.write(draft.toPath(), "final draft".getBytes());
            waitFor(() -> "文件上传失败。".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Resetting in finally restores the default io scheduler even if the wait fails, so
            // later tests run io work off the calling thread again.
            RxJavaPlugins.reset();
        }
        Device.logged(server, "upload rejected draft.txt size=11");
        assertTrue(!activity.isFinishing());
        // The latest dialog must have been closed after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onlyFilesPastTheChunkSizeAreSentInChunks() throws Exception {
        // Chunk size of 20,480,000 bytes; the loop uploads one file of exactly that size and one a
        // byte larger.
        long chunk = 20_480_000;
        for (long size : new long[]{chunk, chunk + 1}) {
            // 20,480,001 is far below 2^31, so the cast to int keeps the size; the bytes are all
            // zero.
            File file = Device.file("big" + size + ".bin", new byte[(int) size]);
            String[] link = new String[1];
            double[] progress = new double[1];
            // On failure the listener stores a marker string in link, so the wait ends and the
            // failure shows up in the assertion below.
            FileUtil.uploadFile(app, file.getPath(), 1, new FileUtil.OnUploadListener() {
                public void onUploadProgress(double percent) {
                    progress[0] = percent;
                }

                public void onUploadSuccess(String downloadLink) {
                    link[0] = downloadLink;
                }

                public void onUploadFail() {
                    link[0] = "failed";
                }

                public void onCutError(IOException e) {
                    link[0] = "cut failed";
                }
            });
            waitFor(() -> link[0] != null);
            assertTrue(link[0].endsWith("/" + file.getName()));
            assertEquals(100d, progress[0], 0);
            Device.logged(server, "upload chunk " + file.getName());
            Device.logged(server, "upload complete " + file.getName() + " size=" + size + " md5=" + FileUtil.getFileMD5(file));
        }
        // The file of exactly the chunk size goes in one chunk; one byte more needs two.
        assertEquals(1, server.stream().filter(l -> l.contains("upload chunk big" + chunk + ".bin")).count());
        assertEquals(2, server.stream().filter(l -> l.contains("upload chunk big" + (chunk + 1) + ".bin")).count());
        // 20,480,001 bytes minus one 20,480,000-byte chunk leaves 1 byte for the second chunk,
        // which is logged against the total.
        assertTrue(server.stream().anyMatch(l -> l.contains("bytes=1 total=" + (chunk + 1) + "/" + (chunk + 1))));
        // The cutFile folder in the cache is empty after both uploads, so pieces made for sending
        // are removed.
        assertEquals(0, new File(app.getCacheDir(), "cutFile").list().length);
    }
}
