package com.belvonor.cloudphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The phone the local-file tests run on: files in Robolectric's external storage (one fixed folder
 * under target/, emptied per test), the media index over them, and a logged-in user.
 */
public final class Device {

    private Device() {
    }

    /** Empties the storage, points Environment at it and installs the media index. */
    public static File storage() throws Exception {
        File root = new File("target/device-storage").getAbsoluteFile();
        FileUtil.deleteDirectory(root.getPath());
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        return root;
    }

    /** Writes a file under the storage root. */
    public static File file(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Logs in as demo through the app's own API and keeps the token, as the login screen does. */
    public static void login(Context context) throws Exception {
        PreferenceUtil.savePreToken(context, ApiClient.getClient().create(PhoneService.class)
                .login(new User("demo", "demo1234")).execute().body());
    }

    /** Waits until the stand-in logged a line containing the text. */
    public static void logged(List<String> server, String text) throws InterruptedException {
        AppTest.waitFor(() -> server.stream().anyMatch(line -> line.contains(text)));
    }

    public static void shot(String name, View view) throws Exception {
        StartApp.shot(name, view);
    }

    /**
     * The device's media index (MediaStore), which Robolectric lacks: on each query it lists the
     * files under the storage (not Android/, which the real index skips too) into an SQLite table
     * and runs the caller's selection and order on it; images/audio/video URIs keep their type.
     */
    public static class MediaIndex extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, date_modified INTEGER)");
            add(db, Environment.getExternalStorageDirectory());
            String kind = uri.getPathSegments().get(1);
            String where = selection;
            if (!kind.equals("file")) {
                where = "mime_type LIKE '" + kind.replace("images", "image") + "/%'" + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query("files", projection, where, args, null, null, sortOrder);
        }

        private static void add(SQLiteDatabase db, File dir) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isDirectory() && !f.getName().equals("Android")) {
                    add(db, f);
                } else if (f.isFile()) {
                    ContentValues row = new ContentValues();
                    row.put("_data", f.getPath());
                    row.put("_display_name", f.getName());
                    row.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
                    row.put("mime_type", FileUtil.getContentType(f.getName()));
                    row.put("date_modified", f.lastModified() / 1000);
                    db.insert("files", null, row);
                }
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
