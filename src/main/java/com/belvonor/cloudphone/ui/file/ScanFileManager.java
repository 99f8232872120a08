/*
 * Lists files for a browser on one background worker. It can query the media store for recent
 * files, images, audio or video, list the entries of one directory, or search by name.
 * startScanFile stops the previous ScanFileThread, drops its callback, registers the new callback
 * under a key built from the position and queues the new thread on a single-thread pool. The
 * worker builds FileInfo entries for its position and hands them to that callback only if its scan
 * is still current. The resolver, directory and search text live in manager fields that the worker
 * reads when it runs, so they are set before the thread is queued.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.belvonor.cloudphone.content.MimeType;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ScanFileManager {
    private static final String TAG = "ScanFileManager";
    private static final String THREAD = "thread";
    /**
     * One worker thread, so scans run strictly one after another in submission order; a newly
     * queued scan waits until the stopped one has left its loop.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();
    /**
     * Eagerly created singleton; every caller shares the fields below.
     */
    private static final ScanFileManager instance = new ScanFileManager();
    private ContentResolver mContentResolver;
    /**
     * Maps position + THREAD (for example "3thread") to the callback of the scan started for that
     * position; each start removes the previous scan's key before adding its own.
     */
    private ConcurrentHashMap<String,OnScanFileCallback> callbackHashMap = new ConcurrentHashMap<>();
    private ScanFileThread mScanFileThread;
    /**
     * Directory listed by positions 4, 5, 6 and -1 (a plain file is swapped for its parent); the
     * worker also overwrites it with each folder it actually scans.
     */
    private File mCurrentFile;
    private String mThread;
    /**
     * Search text for position 7, with quote characters already stripped.
     */
    private String mUserInput;
    private final FileTreeCache fileTreeCache = new FileTreeCache();

    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    private ScanFileManager() {
    }

    public static ScanFileManager getInstance() {
        return instance;
    }

    /**
     * 搜索文件的回调接口
     */
    interface OnScanFileCallback {
        void onScanResult(List<FileInfo> data);
    }

    /**
     * 外部调用该方法执行扫描，不需要指定内容解析器
     *
     * @param position            0 为最近， 1为图片， 2为音频，3为视频，4、5、6、-1 扫描当前目录
     * @param onScanFileCallback 扫描结果回调
     * @param currentFile        当前文件
     */
    public void startScanFile(int position, File currentFile, OnScanFileCallback onScanFileCallback) {
        // Set before queuing because the worker reads mCurrentFile only when it runs. This
        // overload passes a null resolver, so positions 0 to 3 and 7 return an empty list through
        // it.
        mCurrentFile = currentFile;
        startScanFile(null, position, onScanFileCallback);
    }

    /**
     * 外部调用该方法执行搜索，不需要指定 position 参数
     *
     * @param onScanFileCallback 扫描结果回调
     * @param userInput          用户输入
     * @param contentResolver    内容解析器
     */
    public void startScanFile(ContentResolver contentResolver, String userInput, OnScanFileCallback onScanFileCallback) {
        // userInput must be non-null. Quotes are removed because the text is spliced into a quoted
        // SQL LIKE pattern; e.g. o'clock notes becomes oclock notes, matching DISPLAY_NAME LIKE
        // '%oclock notes%'. Position 7 selects the search branch.
        mUserInput = userInput.replace("\"", "").replace("'", "");
        startScanFile(contentResolver, 7, onScanFileCallback);
    }

    /**
     * 扫描文件管理
     * <p>
     * 该处使用单线程池执行扫描
     * <p>
     * 注意: 每一次执行扫描时都会中断上一个线程并移除它的回调，因此只有最新一次扫描的结果会被返回
     *
     * @param position            0 为最近， 1为图片， 2为音频，3为视频，4、5、6、-1 扫描当前目录，7为搜索
     * @param onScanFileCallback 扫描结果回调
     * @param contentResolver    内容解析器
     */
    public void startScanFile(ContentResolver contentResolver, int position, OnScanFileCallback onScanFileCallback) {
        // Stop the running scan first: its loops check isRunning and exit early, and with its
        // callback removed it has nothing to report to.
        if (mScanFileThread != null) {
            callbackHashMap.remove(mScanFileThread.mPosition + THREAD);
            mScanFileThread.setRunning(false);
            mScanFileThread.interrupt();
        }
        callbackHashMap.put(position + THREAD, onScanFileCallback);
        // Shared field, read later by the worker of the scan queued below.
        mContentResolver = contentResolver;
        mScanFileThread = new ScanFileThread(position);
        POOL.execute(mScanFileThread);
    }

    /**
     * Returns a new sorted list and leaves the input untouched; null or empty input gives an empty
     * list. With a null comparator, names are ordered by compare's first-character rule.
     */
    public List<String> quickSort(Collection<String> list, final Comparator<String> comparator) {
        if (list == null || list.size() <= 0) {
            return new ArrayList<>(0);
        }
        String[] strings = list.toArray(new String[0]);
        sort(strings, 0, strings.length - 1, comparator);
        return new ArrayList<>(Arrays.asList(strings));
    }

    /**
     * Recursive quicksort over the inclusive range low..high; ranges of zero or one element end
     * the recursion, and the pivot index returned by partition is excluded from both halves.
     */
    private void sort(String[] list, int low, int high, Comparator<String> comparator) {
        if (low < high) {
            int partition = partition(list, low, high, comparator);
            sort(list, low, partition - 1, comparator);
            sort(list, partition + 1, high, comparator);
        }
    }

    /**
     * Hole-filling partition around the first element: from the right, elements comparing >= base
     * are skipped and the first smaller one fills the hole at low; from the left, elements <= base
     * are skipped and the first larger one fills the hole at high. Base lands at the meeting
     * index, which is returned. Example ["b","a","c"]: high stops at "a", which fills index 0; low
     * walks to 1 and meets high; "b" lands at 1, giving ["a","b","c"] and returning 1.
     */
    private int partition(String[] list, int low, int high, Comparator<String> comparator) {
        //基准
        String base = list[low];
        while (low < high) {
            while (low < high && compare(list[high], base, comparator) >= 0) {
                --high;
            }
            list[low] = list[high];
            while (low < high && compare(list[low], base, comparator) <= 0) {
                ++low;
            }
            list[high] = list[low];
        }
        list[low] = base;
        return low;
    }

    /**
     * The default order looks at one lowercased character: the first, or the second when the name
     * starts with a dot. So ".git" compares by 'g' and sorts after "Docs" ('d'). Names sharing
     * that character compare equal and end up in no defined order. Names must be non-empty, and
     * dot-leading names at least two characters long.
     */
    private int compare(String o1, String o2, Comparator<String> comparator) {
        if (comparator == null) {
            // 忽略大小写
            o1 = o1.toLowerCase();
            o2 = o2.toLowerCase();
            // 默认首字符进行比较
            char c1 = o1.charAt(0);
            char c2 = o2.charAt(0);
            // 隐藏文件夹或隐藏文件跳过开头的点，用第二个字符比较
            c1 = (c1 == '.') ? o1.charAt(1) : c1;
            c2 = (c2 == '.') ? o2.charAt(1) : c2;
            return Integer.compare(c1, c2);
        }
        return comparator.compare(o1, o2);
    }

    /**
     * POOL runs this as a plain Runnable, so run() executes on the pool's worker thread. isRunning
     * is volatile because startScanFile clears it from the caller's thread while the worker reads
     * it.
     */
    class ScanFileThread extends Thread {
        volatile boolean isRunning = true;
        int mPosition;

        public ScanFileThread(int position) {
            mPosition = position;
        }

        public void setRunning(boolean running) {
            isRunning = running;
        }

        @Override
        public void run() {
            // The callback runs on the pool worker, not on the main thread. A scan replaced in
            // the meantime is stopped and reports nothing, even to a newer scan's callback.
            List<FileInfo> data = getScanFiles();
            OnScanFileCallback onScanFileCallback = callbackHashMap.get(mPosition + THREAD);
            if (onScanFileCallback != null && isRunning) {
                onScanFileCallback.onScanResult(data);
            }
        }

        /**
         * Picks the query by position; a position outside these cases returns the empty list.
         * Search (7) combines media-store name matches with matches from two fixed app download
         * folders.
         */
        private List<FileInfo> getScanFiles() {
            List<FileInfo> resultFile = new ArrayList<>();
            switch (mPosition) {
                case 0:
                    resultFile = queryRecentFileForContentResolver();
                    break;
                case 1:
                    resultFile = queryMediaFileForContentResolver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, " '%image/%'");
                    break;
                case 2:
                    resultFile = queryMediaFileForContentResolver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, " '%audio/%'");
                    break;
                case 3:
                    resultFile = queryMediaFileForContentResolver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, " '%video/%'");
                    break;
                case 4:
                case 5:
                case 6:
                case -1:
                    resultFile = scanDirFiles(mCurrentFile);
                    break;
                case 7:
                    resultFile = queryFileForUserInput();
                    resultFile.addAll(selectFileForApps());
                    break;
            }
            return resultFile;
        }

        /**
         * 微信:   /storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download
         * QQ:     /storage/emulated/0/Android/data/com.tencent.mobileqq/tencent/qqfile_recv
         * 指定路径下用户查询文件
         */
        private List<FileInfo> selectFileForApps() {
            // Only non-directory entries returned by scanDirFiles whose names contain mUserInput
            // (case-sensitive) are kept. scanDirFiles also sets mCurrentFile to each folder that
            // exists, so after a search it points at the last existing one.
            List<FileInfo> fileInfos = new ArrayList<>();
            List<FileInfo> appFileInfos = new ArrayList<>();
            appFileInfos.addAll(scanDirFiles(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download")));
            appFileInfos.addAll(scanDirFiles(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/tencent/qqfile_recv")));
            appFileInfos.forEach(fileInfo -> {
                if (!fileInfo.isDir && fileInfo.name.contains(mUserInput)) {
                    fileInfos.add(fileInfo);
                }
            });
            return fileInfos;
        }

        /**
         * 搜索用户指定的文件
         */
        private List<FileInfo> queryFileForUserInput() {
            List<FileInfo> resultFile = new ArrayList<>();
            if (mContentResolver == null) {
                return resultFile;
            }
            // Newest first by DATE_MODIFIED; directories in the result are dropped below by
            // checking the path on disk.
            final Cursor cursor = mContentResolver.query(
                    MediaStore.Files.getContentUri("external"), null,
                    MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE '%" + mUserInput + "%'"
                    , null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                Log.e(TAG, "run: cursor == null");
                return resultFile;
            }
            // Thread.interrupted() both reads and clears the current thread's interrupt status.
            Log.d(TAG, "queryRecentFiles interrupted = " + Thread.interrupted());
            while (cursor.moveToNext()) {
                // The loop stops once the scan has been marked stopped (the pool worker itself is
                // never interrupted).
                if (!isRunning || Thread.interrupted()) {
                    break;
                }
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.isDirectory()) {
                    resultFile.add(new FileInfo(false, false, f.getName(), f.getParent(), f.getPath(), f.lastModified(), f.length()));
                }
            }
            cursor.close();
            return resultFile;
        }

        /**
         * 扫描指定路径下所有的文件
         * @param file
         */
        private List<FileInfo> scanDirFiles(File file) {
            List<FileInfo> fileInfos = new ArrayList<>();
            // A missing path yields an empty list and leaves mCurrentFile unchanged.
            if (file.exists()) {
                mCurrentFile = file;
                fileInfos = updateCurrentFileView();
            }else {
                LogUtils.eTag(TAG, "该位置不存在");
            }
            return fileInfos;
        }

        /**
         * 查询近期的文件
         */
        private List<FileInfo> queryRecentFileForContentResolver() {
            List<FileInfo> resultFile = new ArrayList<>();
            if (mContentResolver == null) {
                return resultFile;
            }
            //按日期降序
            Cursor cursor = mContentResolver.query(
                    MediaStore.Files.getContentUri("external"), null,
                    null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                Log.e(TAG, "run: cursor == null");
                return resultFile;
            }
            int matchCount = 0;
            Log.d(TAG, "queryRecentFiles interrupted = " + Thread.interrupted());
            // All external files come back newest first. A row is kept only if its display name
            // has a dot and the text after the last dot, uppercased, is in
            // MimeType.MEDIA_FILE_SUFFIX. E.g. "Report.pdf" is checked as "PDF", while "notes" (no
            // dot) and "archive." (empty suffix) are skipped.
            while (cursor.moveToNext()) {
                if (!isRunning || Thread.interrupted()) {
                    break;
                }
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                if (TextUtils.isEmpty(displayName) || !displayName.contains(".")) {
                    continue;
                }
                // Everything after the last dot, possibly empty.
                String suffix = displayName.substring(displayName.lastIndexOf(".") + 1, displayName.length());
                List<String> mediaFileSuffixList = Arrays.asList(MimeType.MEDIA_FILE_SUFFIX);
                if (TextUtils.isEmpty(suffix)) {
                    continue;
                }
                if (!mediaFileSuffixList.contains(suffix.toUpperCase())) {
                    continue;
                }
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.isDirectory()) {
                    resultFile.add(new FileInfo(false, false, f.getName(), f.getParent(), f.getPath(), f.lastModified(), f.length()));
                }
                // This counts rows that passed the suffix check, directories included. The break
                // comes once matchCount is already 37, so at most 38 such rows are taken, newest
                // first.
                if (matchCount <= 36) {
                    matchCount++;
                }else {
                    break;
                }
            }
            cursor.close();
            return resultFile;
        }


        private List<FileInfo> queryMediaFileForContentResolver(Uri sUri, String typeFile) {
            List<FileInfo> resultFile = new ArrayList<>();
            if (mContentResolver == null) {
                return resultFile;
            }
            // typeFile starts with a space and carries its own quotes, so the selection reads,
            // e.g., mime_type LIKE '%image/%' for images.
            Cursor cursor = mContentResolver.query(
                    sUri, null,
                    MediaStore.Files.FileColumns.MIME_TYPE + " LIKE" + typeFile,
                    null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                Log.e(TAG, "run: Media cursor == null");
                return resultFile;
            }
            while (cursor.moveToNext()) {
                if (!isRunning || Thread.interrupted()) {
                    break;
                }
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                String lastDateModified = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                // Entries are built from the file on disk, so name, size and time come from File
                // rather than from the cursor columns.
                if (!f.isDirectory()) {
                    resultFile.add(new FileInfo(false, false, f.getName(), f.getParent(), f.getPath(), f.lastModified(), f.length()));
                }
            }
            cursor.close();
            return resultFile;
        }

        /**
         * 更新显示的文件
         */
        private List<FileInfo> updateCurrentFileView() {
            List<FileInfo> resultFile = new ArrayList<>();
            // A plain file is replaced by its parent directory; a null parent leaves an empty
            // result.
            if (!mCurrentFile.isDirectory()) {
                mCurrentFile = mCurrentFile.getParentFile();
            }
            if (mCurrentFile != null) {
                // updateFileView reads the returned map with the keys "dir" and "file".
                Map<String, List<String>> fileNamesBelow = fileTreeCache.getFileNamesBelow(mCurrentFile.getAbsolutePath(), false, true);
                return updateFileView(fileNamesBelow);
            }
            return resultFile;
        }

        private List<FileInfo> updateFileView(Map<String, List<String>> fileMap) {
            ArrayList<FileInfo> list = new ArrayList<>();
            if (fileMap == null ) {
                return list;
            }
            // Directories come first, then files, each group sorted by quickSort's default
            // first-character order; true as the first FileInfo argument marks a directory.
            String currentFile = mCurrentFile.getAbsolutePath();
            List<String> dirList = fileMap.get("dir");
            List<String> quickSortDirList = quickSort(dirList, null);
            if (quickSortDirList != null && quickSortDirList.size() > 0) {
                for (String eachName : quickSortDirList) {
                    // When the scan is stopped or the thread interrupted, the entries gathered so
                    // far are returned.
                    if (!isRunning || Thread.interrupted()) {
                        LogUtils.iTag(TAG, "updateFileView: Thread.interrupted() = " + Thread.interrupted());
                        LogUtils.iTag(TAG, "updateFileView: isRunning = " + isRunning);
                        return list;
                    }
                    LogUtils.iTag(TAG, "文件夹： " + eachName);
                    File file = new File(currentFile, eachName);
                    list.add(new FileInfo(true, false, eachName, currentFile, file.getPath(), file.lastModified(), file.length()));
                }
            }
            List<String> fileList = fileMap.get("file");
            List<String> quickSortFileList = quickSort(fileList, null);
            if (quickSortFileList != null && quickSortFileList.size() > 0) {
                for (String eachName : quickSortFileList) {
                    if (!isRunning || Thread.interrupted()) {
                        LogUtils.iTag(TAG, "updateFileView: Thread.interrupted()" + Thread.interrupted());
                        LogUtils.iTag(TAG, "updateFileView: isRunning = " + isRunning);
                        return list;
                    }
                    LogUtils.iTag(TAG, "文件名： " + eachName);
                    File file = new File(currentFile, eachName);
                    list.add(new FileInfo(false, false, eachName, currentFile, file.getPath(), file.lastModified(), file.length()));
                }
            }
            return list;
        }
    }

}
