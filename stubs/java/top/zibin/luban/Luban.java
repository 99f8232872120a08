// Stand-in for the Luban image compressor (top.zibin.luban): downsamples and re-encodes images as JPEG off the main thread; only the members this app calls.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * launch() runs on a background thread and reports on the main thread: onStart once, then for
 * each loaded file onSuccess with either the original (rejected by the filter, or smaller than
 * ignoreBy KB) or a new JPEG in the target dir, long side at most 1280 px, quality 60.
 * Any failure ends the run with onError.
 */
public final class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 60;

    private final Context context;
    private final List<File> files = new ArrayList<>();
    private int ignoreKb = 100;
    private String targetDir;
    private CompressionPredicate filter;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        files.add(file);
        return this;
    }

    public Luban ignoreBy(int kb) {
        this.ignoreKb = kb;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban filter(CompressionPredicate filter) {
        this.filter = filter;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        List<File> work = new ArrayList<>(files);
        OnCompressListener l = listener;
        // This stub posts onStart once for the whole run and stops at the first failure with a
        // single onError. Luban itself runs each file as its own task, posting onStart and then
        // onSuccess or onError for each one.
        new Thread(() -> {
            if (l != null) {
                main.post(l::onStart);
            }
            try {
                for (File file : work) {
                    File out = compress(file);
                    if (l != null) {
                        main.post(() -> l.onSuccess(out));
                    }
                }
            } catch (Throwable e) {
                if (l != null) {
                    main.post(() -> l.onError(e));
                }
            }
        }, "Luban").start();
    }

    private File compress(File file) throws IOException {
        String path = file.getAbsolutePath();
        if ((filter != null && !filter.apply(path)) || file.length() < ignoreKb * 1024L) {
            return file;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        if (longSide <= 0) {
            throw new IOException("Not a decodable image: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halving until the long side fits 1280 px is this stub's own rule, not Luban's size
        // calculation: 4000 px gives 2000, then 1000 at size 4. Unlike Luban, no EXIF rotation is
        // applied.
        while (longSide / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            throw new IOException("Could not decode image: " + path);
        }
        File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        File out = new File(dir, System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
                throw new IOException("JPEG encoding failed for " + path);
            }
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
