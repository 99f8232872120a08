/*
 * Static file helpers built around uploading. uploadFile reads the saved login token and starts an
 * Upload, which hashes the file and, above the chunk size, cuts it into cache files on an io
 * thread. It then sends the pieces one at a time and handles each reply on the main thread, each
 * next request carrying the uuid from the server's 202 reply. The returned pool holds every
 * request and a close action, through which a cancel stops the work and removes the pieces.
 * Deletion, suffix-to-MIME lookup, video thumbnails and MD5 hex digests are separate helpers, and
 * the upload uses some of them.
 */
package com.belvonor.cloudphone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.MimeType;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.upload.UploadResponse;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.net.upload.ProgressRequestBody;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * 文件相关的静态工具：上传（大文件切片）、删除、类型判断、MD5。
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * 超过该长度的文件切片上传，每片的字节数。
     */
    private static final int CHUNK_SIZE = 20480000;

    /**
     * 上传回调，全部在主线程调用。
     */
    public interface OnUploadListener {
        /**
         * @param percent 整个文件的上传进度，0..100
         */
        void onUploadProgress(double percent);

        void onUploadSuccess(String downloadLink);

        /**
         * 没有登录 token、文件不可读、请求出错或服务器返回 200/202/208 以外的状态码。
         */
        void onUploadFail();

        /**
         * 切片失败，不会再回调 onUploadFail。
         */
        void onCutError(IOException e);
    }

    /**
     * 上传文件到文件服务器，立即返回；对返回的 pool 调 clearPool() 即取消上传（之后不再有回调）。
     *
     * @param type 请求头 Type 的值
     */
    public static DefaultDisposablePoolImpl uploadFile(Context context, String path, int type, OnUploadListener listener) {
        // A fresh pool for each call, so cancelling one upload leaves others running.
        DefaultDisposablePoolImpl pool = new DefaultDisposablePoolImpl();
        Token token = PreferenceUtil.getPrefToken(context);
        // A missing token is passed on as a null JWT; prepare then returns false and the caller
        // gets onUploadFail.
        new Upload(pool, listener, path, type, token == null ? null : token.getJWT()).start();
        return pool;
    }

    /**
     * 一次上传的状态：待传的片、已被服务器接收的字节数。
     */
    private static final class Upload {
        private final DefaultDisposablePoolImpl mPool;
        private final OnUploadListener mListener;
        private final String mPath;
        private final int mType;
        private final String mJwt;
        /**
         * Each Upload builds its own service proxy from the shared client.
         */
        private final PhoneService mPhoneService = ApiClient.getClient().create(PhoneService.class);
        /**
         * Paths still to send, in order, with the piece being sent at index 0; when the file is
         * not cut, it holds the original path.
         */
        private final List<String> mChunks = new ArrayList<>();
        /**
         * True only when mChunks holds cut pieces; close() deletes files only then, which keeps it
         * from deleting the original file when that file was sent whole.
         */
        private boolean mIsCut;
        /**
         * Set in close() and read without locking from the io thread in prepare and from the main
         * thread, so it is volatile to make a cancel visible at once.
         */
        private volatile boolean mClosed;
        private String mName;
        private String mMd5;
        private long mSize;
        /**
         * Bytes of earlier pieces the server accepted; progress adds the current piece's written
         * bytes to this.
         */
        private long mSent;

        Upload(DefaultDisposablePoolImpl pool, OnUploadListener listener, String path, int type, String jwt) {
            mPool = pool;
            mListener = listener;
            mPath = path;
            mType = type;
            mJwt = jwt;
        }

        void start() {
            // clearPool 时删掉切片
            mPool.addDisposable(Disposable.fromAction(this::close));
            // MD5 和切片在 io 线程完成
            mPool.addDisposable(Observable.<Boolean>create(emitter -> {
                        try {
                            emitter.onNext(prepare());
                            emitter.onComplete();
                        } catch (IOException e) {
                            emitter.tryOnError(e);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ready -> {
                        // false means no token or an unreadable file and is reported as a plain
                        // failure; a cut failure takes the error branch instead.
                        if (ready) {
                            send("0");
                        } else {
                            finish(null);
                        }
                    }, e -> {
                        LogUtils.eTag(TAG, "切片失败: " + e);
                        // Marks the upload closed before reporting; an IOException is reported
                        // through onCutError, anything else through onUploadFail.
                        close();
                        if (e instanceof IOException) {
                            mListener.onCutError((IOException) e);
                        } else {
                            mListener.onUploadFail();
                        }
                    }));
        }

        /**
         * @return false 表示没有 token 或读不了文件
         * @throws IOException 切片失败
         */
        private boolean prepare() throws IOException {
            // Checked first, so no hashing or cutting happens without a token.
            if (mJwt == null) {
                LogUtils.eTag(TAG, "uploadFile: token == null");
                return false;
            }
            File file = new File(mPath);
            mName = file.getName();
            mSize = file.length();
            // The whole-file MD5 is computed before cutting and sent with every piece.
            mMd5 = getFileMD5(file);
            if (mMd5 == null) {
                return false;
            }
            // Only files larger than 20480000 bytes are cut; e.g. 50000000 bytes gives pieces of
            // 20480000, 20480000 and 9040000, while exactly 20480000 bytes is sent whole.
            boolean cut = mSize > CHUNK_SIZE;
            List<String> chunks = cut ? cutFile(mPath, CHUNK_SIZE) : Collections.singletonList(mPath);
            // Locked together with close(): a cancel that ran during cutting finds no pieces yet,
            // so the pieces are added and then deleted here, and a later cancel deletes them
            // itself; either way none are left behind.
            synchronized (this) {
                mIsCut = cut;
                mChunks.addAll(chunks);
                if (mClosed) {
                    // 切片期间被取消
                    close();
                }
            }
            // After a cancel this returns false, so no piece is sent.
            return !mClosed;
        }

        /**
         * 上传第一片；uuid 第一片为 "0"，之后为服务器 202 回复里的 uuid。
         */
        private void send(String uuid) {
            // Stops sending once close() has run.
            if (mClosed) {
                return;
            }
            // Always sends the head of the list; onResponse removes it only after a 202.
            File chunk = new File(mChunks.get(0));
            long chunkLength = chunk.length();
            LogUtils.iTag(TAG, "upload " + mName + ", chunk " + chunk.getPath() + ", uuid " + uuid);
            RequestBody fileBody = RequestBody.create(chunk, MediaType.parse("application/octet-stream"));
            ProgressRequestBody progressBody = new ProgressRequestBody(fileBody, (written, total) -> {
                if (!mClosed) {
                    // Progress spans the whole file: e.g. size 50000000 with 20480000 already sent
                    // and 10000000 of the second piece written gives 60.96. It is capped at 100,
                    // and an empty file reports 100 at once.
                    mListener.onUploadProgress(mSize > 0 ? Math.min(100d, (mSent + written) * 100d / mSize) : 100d);
                }
            });
            // The piece's path is used as the multipart file name; the original name goes
            // separately as mName.
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", chunk.getPath(), progressBody);
            // Token, whole-file MD5, total size, type, uuid and name go with every piece.
            mPool.addDisposable(mPhoneService.uploadFileRx(mJwt, mMd5, mSize, mType, uuid, mName, part)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onResponse(response, chunkLength), e -> {
                        LogUtils.eTag(TAG, "上传请求失败: " + e.getMessage());
                        finish(null);
                    }));
        }

        private void onResponse(Response<UploadResponse> response, long chunkLength) {
            int code = response.code();
            UploadResponse body = response.body();
            LogUtils.iTag(TAG, "upload " + mName + " code = " + code);
            // A 202 continues only while another piece remains; a 202 for the last piece, or one
            // without a body, falls through to failure.
            if (code == 202 && body != null && mChunks.size() > 1) {
                // 本片已接收，继续下一片
                synchronized (this) {
                    if (mIsCut) {
                        // The sent piece is a cache file only when cut, so the original path is
                        // never deleted here.
                        deleteFile(mChunks.get(0));
                    }
                    mChunks.remove(0);
                }
                // mSent grows by the accepted piece before the next request, e.g. to 20480000
                // after the first piece.
                mSent += chunkLength;
                send(body.getUuid());
            } else if ((code == 200 || code == 208) && body != null) {
                // A 200 or 208 with a body ends the upload with the body's link; a null link still
                // counts as failure in finish.
                finish(body.getDownloadLink());
            } else {
                finish(null);
            }
        }

        private void finish(String downloadLink) {
            // close() runs before the listener, so by the time success or failure is reported the
            // pieces are gone and send no longer starts a request.
            close();
            if (downloadLink != null) {
                mListener.onUploadSuccess(downloadLink);
            } else {
                mListener.onUploadFail();
            }
        }

        /**
         * 结束或取消：删除切出来的片（原文件不删）。
         */
        private synchronized void close() {
            mClosed = true;
            if (mIsCut) {
                for (String chunk : mChunks) {
                    deleteFile(chunk);
                }
            }
            mChunks.clear();
        }
    }

    /**
     * 把文件按 chunkBytes 切成若干片，写到缓存目录 cutFile 下，按顺序返回各片路径；失败时已写的片会被删掉。
     */
    public static List<String> cutFile(String path, int chunkBytes) throws IOException {
        File source = new File(path);
        // Pieces go under the app cache dir in cutFile, which is created on demand.
        File dir = new File(PhoneApp.getAppContext().getCacheDir(), "cutFile");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A millisecond timestamp prefix separates the pieces of different cuts; names look like
        // millis_0_movie.mp4, millis_1_movie.mp4.
        String prefix = System.currentTimeMillis() + "_";
        List<String> pieces = new ArrayList<>();
        try (FileChannel in = new FileInputStream(source).getChannel()) {
            long length = in.size();
            // An empty source gives an empty list.
            for (long offset = 0; offset < length; offset += chunkBytes) {
                // The path is recorded before writing, so a piece that fails halfway is still
                // deleted by the catch.
                File piece = new File(dir, prefix + pieces.size() + "_" + source.getName());
                pieces.add(piece.getPath());
                // The last piece takes the remainder, e.g. 9040000 bytes of a 50000000-byte file
                // cut into 20480000-byte pieces.
                long count = Math.min(chunkBytes, length - offset);
                try (FileChannel out = new FileOutputStream(piece).getChannel()) {
                    // transferTo may move fewer bytes than asked, so it loops until the piece is
                    // full; a non-positive count is treated as the source ending early.
                    for (long done = 0; done < count; ) {
                        long n = in.transferTo(offset + done, count - done, out);
                        if (n <= 0) {
                            throw new IOException("unexpected end of " + path);
                        }
                        done += n;
                    }
                }
            }
        } catch (IOException e) {
            for (String piece : pieces) {
                deleteFile(piece);
            }
            // Rethrown after cleanup, so the caller still sees the original error.
            throw e;
        }
        return pieces;
    }

    /**
     * 递归删除目录，目录不存在时什么也不做。
     */
    public static void deleteDirectory(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there and
        // only delete() runs; children go first because File.delete fails on a non-empty
        // directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // Only regular files are deleted; a directory or missing path is left alone, as is null.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * 根据后缀（不区分大小写）得到 MIME 类型，如 "image/jpeg"；未知返回 null。
     */
    public static String getContentType(String fileName) {
        String suffix = getFileType(fileName);
        // Matches entry[0] against the lowercase suffix, so clip.MP4 looks up mp4; the first
        // matching row wins.
        for (String[] entry : MimeType.MIME_MAP_TABLE) {
            if (entry[0].equals(suffix)) {
                return entry[1];
            }
        }
        return null;
    }

    /**
     * 文件名最后一个点之后的后缀，小写，如 "mp4"；没有后缀时返回 ""。
     */
    public static String getFileType(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path segment is examined, so dots in directory names do not count:
        // dir.v2/readme gives an empty string and a.tar.gz gives gz.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 视频的一帧作为缩略图，取不到时返回 null。
     */
    public static Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The no-argument getFrameAtTime lets the retriever pick a representative frame; a bad
            // path or unreadable file throws and gives null.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            LogUtils.eTag(TAG, "getVideoThumb: " + e.getMessage());
            return null;
        } finally {
            try {
                // Exceptions from release() are swallowed so they cannot replace the returned
                // frame or null.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * 整个文件的 MD5，小写十六进制；读取失败返回 null。
     */
    public static String getFileMD5(File file) {
        // Streams the file through the digest in 8 KB blocks, so memory use does not grow with
        // file size; a missing or unreadable file gives null.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return bytesToHexString(digest.digest());
        } catch (Exception e) {
            LogUtils.eTag(TAG, "getFileMD5: " + e.getMessage());
            return null;
        }
    }

    /**
     * 字节数组转小写十六进制字符串；null 返回 null。
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking each nibble with 0xf undoes sign extension, so byte -1 gives ff, and 0x0a
            // gives 0a with its leading zero kept.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
