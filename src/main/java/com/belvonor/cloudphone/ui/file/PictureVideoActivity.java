/*
 * Lets the user pick one image or video from the device and upload it, returning the resulting
 * download link and the file's name to the caller as the activity result. An intent flag picks
 * picture or video mode; a scan through ScanFileManager fills mFileInfos, and the result reaches
 * refreshRecyclerView through mHandler on the main thread. A tap in the grid keeps at most one
 * item selected, tracked both by the adapter's current select item and by mCurrentFileInfo. The
 * upload button either compresses the picture with Luban first or uploads directly, and
 * FileUtil.uploadFile reports back through mOnUploadListener. The loading dialog's dismissal
 * cancels the upload by clearing the returned disposable pool.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.MimeType;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.preview.LoadingDialog;
import com.belvonor.cloudphone.utils.FastClickUtils;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Registers itself as the loading dialog's dismiss listener, so closing the dialog while uploading
 * cancels the request.
 */
public class PictureVideoActivity extends BaseActivity implements LoadingDialog.OnDialogDismissListener {

    private static final String TAG = "PictureVideoActivity";
    public static final String DOWNLOAD_LINK = "downloadLink";
    /**
     * Message code the scan callback posts so that refreshRecyclerView runs on the main looper.
     */
    private static final int UPDATE_FILES_DATA = 11;
    public static final String IS_MOBILE_PHONE_FILE_NAME = "is_mobile_phone_file_name";
    public static final String UPLOAD_FILE_TYPE = "upload_file_type";
    /**
     * The scan type passed to ScanFileManager in picture mode; VIDEO below is the one passed
     * otherwise.
     */
    private static final int IMAGE = 1;
    private static final int VIDEO = 3;
    /**
     * Cleared on every upload click and set only when compression succeeds, so a stale compressed
     * copy from an earlier pick is never uploaded.
     */
    private String compressFilePath;
    /**
     * Replaced as a whole by each scan result; adapter positions index directly into this list.
     */
    List<FileInfo> mFileInfos = new ArrayList<>();
    private ImageAndVideoAdapter mImageAndVideoAdapter;
    private FileInfoAdapterInterface mCurrentAdapter;
    private Button mUploadFileBt;
    private GridLayoutManager mGridLayoutManager;
    private DefaultDisposablePoolImpl mUploadFileDisposablePool;
    private LoadingDialog mLoadingDialog;
    private View mEmptyView;
    private ImageView mLoadingIv;
    private RecyclerView mImageFileListRv;
    /**
     * The selected entry, or null when nothing is selected; kept in step with the adapter's
     * current select item by the item click listener and by back handling.
     */
    private FileInfo mCurrentFileInfo;
    /**
     * Blocks a second upload while one is running; each terminal upload callback and the dialog
     * dismissal reset it.
     */
    private boolean isUploading;
    private Button mPreViewbt;
    private Runnable dismissRunnable;
    private ImagePreviewFragment imagePreviewFragment;
    private TextView mPreviewText;
    private LinearLayout artwork_layout;
    private CheckBox checkBox;
    /**
     * False when the extra is absent, which puts the screen in video mode.
     */
    private boolean isPicture;

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        // The window stays awake while this activity is visible, so the screen does not sleep
        // during a long upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.file_pic_video;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            isPicture = intent.getBooleanExtra(UPLOAD_FILE_TYPE, false);
        }
        initView();
    }


    private void initView() {
        mImageFileListRv = findViewById(R.id.image_File_list_rv);
        mLoadingIv = findViewById(R.id.image_loading_gif_iv);
        mEmptyView = findViewById(R.id.image_empty_view);
        mUploadFileBt = findViewById(R.id.upload_image_bt);
        mPreViewbt = findViewById(R.id.preview_bt);
        mPreviewText = findViewById(R.id.toolbar_title);
        artwork_layout = findViewById(R.id.artwork_layout);
        checkBox = findViewById(R.id.artwork_checkbox);
        // Animated placeholder shown while a scan is running.
        Glide.with(this).load(R.drawable.loading_gif_bg).into(mLoadingIv);

        // Kept as one instance so the delayed tip dismissal posted after a failure is the same
        // runnable that onDestroy drops.
        dismissRunnable = this::dismissTipDialog;

        // Preview is offered only for pictures; in video mode the button stays disabled and
        // greyed.
        if (isPicture) {
            getFiles(IMAGE);
            mPreViewbt.setEnabled(true);
            mPreViewbt.setTextColor(Color.WHITE);
        } else {
            getFiles(VIDEO);
            mPreViewbt.setEnabled(false);
            mPreViewbt.setTextColor(Color.GRAY);
        }

        mUploadFileBt.setOnClickListener(v -> {
            int currentSelectItem = mImageAndVideoAdapter.getCurrentSelectItem();
            if (currentSelectItem == -1) {
                return;
            }

            // 未勾选原图时先压缩再上传
            compressFilePath = null;
            // Only pictures with the original checkbox unchecked are compressed; videos and
            // pictures sent as originals go straight to upload.
            if (isPicture && !checkBox.isChecked()) {
                // 压缩单个文件
                compressFile();
            } else {
                // 上传单个文件
                uploadFile();
            }
        });

        mPreViewbt.setOnClickListener(v -> {
            int currentSelectItem = mImageAndVideoAdapter.getCurrentSelectItem();
            if (currentSelectItem == -1) {
                return;
            }
            mPreviewText.setVisibility(View.VISIBLE);
            mPreViewbt.setVisibility(View.GONE);
            artwork_layout.setVisibility(View.VISIBLE);
            // Receives the selected path and the whole scanned list, so preview starts at the
            // chosen picture.
            imagePreviewFragment = new ImagePreviewFragment(getApplicationContext(), mCurrentFileInfo.filePath, mFileInfos);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, imagePreviewFragment).commit();
        });

        mGridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mImageFileListRv.setLayoutManager(mGridLayoutManager);

        mImageAndVideoAdapter = new ImageAndVideoAdapter(this);
        // Toggles single selection. Example: with item 2 selected, tapping 5 clears 2 and selects
        // 5; tapping 5 again clears it and sets the selection to -1 with mCurrentFileInfo null.
        mImageAndVideoAdapter.setOnItemClickListener((view, position) -> {
            FileInfo fileInfo = mFileInfos.get(position);
            int currentSelectItem = mImageAndVideoAdapter.getCurrentSelectItem();
            if (position == currentSelectItem) {
                fileInfo.isSelected = false;
                mImageAndVideoAdapter.notifyItemChanged(position);
                mImageAndVideoAdapter.setCurrentSelectItem(-1);
                mCurrentFileInfo = null;
            } else {
                if (currentSelectItem != -1) {
                    FileInfo lastFileInfo = mFileInfos.get(currentSelectItem);
                    lastFileInfo.isSelected = false;
                    mImageAndVideoAdapter.notifyItemChanged(currentSelectItem);
                }
                fileInfo.isSelected = true;
                mImageAndVideoAdapter.setCurrentSelectItem(position);
                mImageAndVideoAdapter.notifyItemChanged(position);
                mCurrentFileInfo = fileInfo;
            }
        });
        // The span count is set to 4 before the adapter is attached, so the first layout already
        // uses four columns.
        mGridLayoutManager.setSpanCount(4);
        mImageFileListRv.setAdapter(mImageAndVideoAdapter);
        mCurrentAdapter = mImageAndVideoAdapter;
    }

    // 压缩单个文件
    private void compressFile() {
        // Returns silently when the name's content type is not in the image MIME map, so nothing
        // is uploaded in that case.
        File file = new File(mCurrentFileInfo.filePath);
        String contentType = FileUtil.getContentType(file.getName());
        if (TextUtils.isEmpty(contentType) || !Arrays.asList(MimeType.MIME_MAP_IMAGE).contains(contentType)) {
            return;
        }
        // Compressed copies go under the app's private files directory; the folder is created on
        // first use.
        String compressImagePath = getFilesDir() + File.separator + "compressImage";
        File compressImageDir = new File(compressImagePath);
        if (!compressImageDir.exists()) {
            compressImageDir.mkdirs();
        }
        Luban.with(PhoneApp.getAppContext())
                .load(file)
                .ignoreBy(30)
                .setTargetDir(compressImagePath)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Empty paths and GIFs are excluded from compression, which keeps animated
                        // images intact.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                        Log.i(TAG, "开始压缩");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.i(TAG, "压缩成功 压缩后的大小为： " + file.length());
                        // Stored so that uploadFile sends this copy instead of
                        // mCurrentFileInfo.filePath.
                        compressFilePath = file.getPath();
                        uploadFile();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "压缩失败");
                        // A failed compression only shows a toast; no upload starts and
                        // isUploading is never set.
                        ToastUtils.showToast(getResources().getString(R.string.upload_failed_try_again));
                    }
                }).launch();    //启动压缩
    }

    @Override
    public void onBackPressed() {
        // With preview open, back closes the preview instead of leaving, restores the list
        // controls and in picture mode clears the selection and rescans.
        if (imagePreviewFragment != null) {
            Log.i(TAG, "previewfragment is not null ");
            getSupportFragmentManager().beginTransaction().remove(imagePreviewFragment).commit();
            imagePreviewFragment = null;
            mPreviewText.setVisibility(View.GONE);
            artwork_layout.setVisibility(View.GONE);
            mPreViewbt.setVisibility(View.VISIBLE);

            if (isPicture) {
                mImageAndVideoAdapter.setCurrentSelectItem(-1);
                mCurrentFileInfo = null;
                getFiles(IMAGE);
            }
        } else {
            // Otherwise the selection is cleared, PhoneActivity is started and this activity is
            // finished.
            mImageAndVideoAdapter.setCurrentSelectItem(-1);
            mCurrentFileInfo = null;
            Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each terminal callback resets isUploading and dismisses the loading dialog if it is showing.
     */
    FileUtil.OnUploadListener mOnUploadListener = new FileUtil.OnUploadListener() {
        @Override
        public void onCutError(IOException e) {
            LogUtils.iTag(TAG, "文件切片失败: ");
            isUploading = false;
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

        }

        @Override
        public void onUploadSuccess(String downloadLink) {
            LogUtils.iTag(TAG, "文件上传成功，上传路径：" + downloadLink);
            Toast.makeText(PictureVideoActivity.this, "文件上传成功。", Toast.LENGTH_SHORT).show();
            isUploading = false;
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            // The caller receives the download link and the original display name under the public
            // extra keys.
            Intent intent = new Intent();
            intent.putExtra(DOWNLOAD_LINK, downloadLink);
            // The display name is returned unchanged even when a compressed copy was uploaded,
            // because only the uploaded path differs.
            intent.putExtra(IS_MOBILE_PHONE_FILE_NAME, mCurrentFileInfo.name);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onUploadFail() {
            LogUtils.iTag(TAG, "onUploadFail: ");
            showTipsDialog(getResources().getString(R.string.upload_failed));
            // The failure tip closes itself after 2000 ms through dismissRunnable.
            mHandler.postDelayed(dismissRunnable, 2000);
            isUploading = false;
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        }

        @Override
        public void onUploadProgress(double progress) {
            LogUtils.dTag(TAG, "onUploadProgress: ");
            if (mLoadingDialog != null) {
                // Progress is truncated, not rounded: 42.7 shows as "(42%)".
                mLoadingDialog.getTvDialogLoadingProgress().setText(String.format(Locale.getDefault(), "(%d%%)", (int) progress));
            }
        }
    };

    private void uploadFile() {
        // Repeated taps within the fast-click window are ignored, including a call from the
        // compression callback.
        if (FastClickUtils.isFastClick()) {
            return;
        }
        // Reached from the compression callback too, after the user may have cleared the selection.
        if (mCurrentFileInfo == null) return;
        String fileName = mCurrentFileInfo.name;
        // Takes the text after the last dot: "a.b.JPG" gives "JPG"; a name without a dot gives the
        // whole name, because lastIndexOf returns -1.
        String type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        // The type permission check runs before the busy check, so a disallowed type shows its tip
        // even while another upload runs.
        if (UploadPermissionUtil.getInstance().lacksPermissionForFile(type)) {
            LogUtils.eTag(TAG, "没有权限上传该类型的文，" + " type: " + fileName);
            showTipsDialog("您没有权限上传该类型的文件,请重新选择");
            mHandler.postDelayed(dismissRunnable, 2000);
            return;
        }
        LogUtils.iTag(TAG, "点击上传按钮。");
        if (mCurrentFileInfo == null || isUploading) {
            return;
        }
        isUploading = true;
        showLoadingDialog();
        mLoadingDialog.getTvDialogLoadingContent().setText(R.string.uploading);
        mLoadingDialog.getTvDialogLoadingProgress().setVisibility(View.VISIBLE);
        mLoadingDialog.getTvDialogLoadingProgress().setText("(0%)");
        // Uses the compressed copy when compression produced one, otherwise the picked file
        // itself.
        String uploadPath = mCurrentFileInfo.filePath;
        if (compressFilePath != null && !compressFilePath.equals("")) {
            Log.i(TAG, "压缩路径");
            uploadPath = compressFilePath;
        }
        // The returned pool is kept so onDialogDismiss can cancel this upload.
        mUploadFileDisposablePool = FileUtil.uploadFile(this, uploadPath, 1, mOnUploadListener);
    }

    private void getFiles(int type) {
        // Shows only the loading animation until the scan result arrives.
        mLoadingIv.setVisibility(View.VISIBLE);
        mImageFileListRv.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        // The callback may arrive on any thread; it stores the list and hands off to mHandler,
        // whose main looper runs the UI update.
        ScanFileManager.getInstance().startScanFile(getContentResolver(), type, fileInfos -> {
            mFileInfos = fileInfos;
            Message msg = new Message();
            msg.what = UPDATE_FILES_DATA;
            // Read into a local because onDestroy sets mHandler to null; a scan finishing after
            // that sends nothing.
            Handler handler = mHandler;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        });
    }

    private void showLoadingDialog() {
        // A fresh dialog per upload, with this activity as dismiss listener so closing it cancels
        // the transfer.
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setOnDialogDismissListener(this);
        mLoadingDialog.show();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            if (msg.what == UPDATE_FILES_DATA) {
                refreshRecyclerView();
            }
            super.handleMessage(msg);
        }
    };

    private void refreshRecyclerView() {
        // An empty scan result shows the empty view and hides the list and the loading animation.
        if (mFileInfos.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.GONE);
            mImageFileListRv.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mLoadingIv.setVisibility(View.GONE);
            mImageFileListRv.setVisibility(View.VISIBLE);

            if (mCurrentAdapter != null) {
                // The adapter receives the same list object that click positions index into.
                mCurrentAdapter.setFileInfos(mFileInfos);
            }
        }
    }

    @Override
    public void onDialogDismiss() {
        LogUtils.iTag(TAG, "点击取消上传。 ");
        if (mUploadFileDisposablePool != null) {
            mUploadFileDisposablePool.clearPool();
        }
        isUploading = false;
    }

    @Override
    protected void onDestroy() {
        // Clearing the field alone does not cancel a posted runnable; the handler cleanup below
        // does.
        if (dismissRunnable != null) {
            dismissRunnable = null;
        }
        // Drops pending dismiss and refresh messages so none of them run after the activity is
        // destroyed; a scan that finishes later finds no handler.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        super.onDestroy();
    }
}
