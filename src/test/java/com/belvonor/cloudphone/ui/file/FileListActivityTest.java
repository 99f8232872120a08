package com.belvonor.cloudphone.ui.file;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(app);
        AppTest.forgetLastClick();
        Device.storage();
        Device.login(app);
        UploadPermissionUtil.getInstance().setSuffix(true, true);
    }

    /** The screen as the phone screen starts it: the upload menu without the flag, message 59 with it. */
    private FileListActivity open(boolean fileManager) {
        Intent intent = new Intent(app, FileListActivity.class).putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, fileManager);
        return Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    }

    private static void tab(Activity activity, int position) {
        RecyclerView tabs = activity.findViewById(R.id.file_type_rv);
        tabs.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for the row showing the name and taps it. */
    private static void tapRow(Activity activity, String name) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.files_list_rv);
        View[] row = new View[1];
        waitFor(() -> list.getVisibility() == View.VISIBLE && (row[0] = row(list, name)) != null);
        row[0].performClick();
    }

    private static View row(RecyclerView list, String name) {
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
        assertTrue(result.getStringExtra(FileListActivity.DOWNLOAD_LINK).endsWith("/report.pdf"));
        assertEquals(false, result.getBooleanExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, true));
        Device.logged(server, "upload complete report.pdf size=" + pdf.length() + " md5=" + FileUtil.getFileMD5(pdf));
    }
}
