/*
 * Presents a file picker for upload. A horizontal row of type tabs chooses a source,
 * ScanFileManager scans it, and each callback replaces the shared mFileInfos list and posts a
 * message to mHandler; handleMessage then calls refreshRecyclerView to switch between the loading,
 * empty and list views. Folder browsing keeps a stack of entered directories behind the back row,
 * and search mode hides the tabs and starts a new scan on each text change. Pressing the button
 * with one file selected checks the file's type permission and the 500 MB limit, then uploads it
 * through FileUtil behind a progress dialog. On success the activity returns the link, the file
 * name and the mode flag as its result.
 */
package com.belvonor.cloudphone.ui.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.preview.LoadingDialog;
import com.belvonor.cloudphone.utils.FastClickUtils;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表界面
 */
public class FileListActivity extends BaseActivity implements LoadingDialog.OnDialogDismissListener {

    /**
     * 是否为手机文件管理选择文件。传入该字段为true，表示打开文件界面的目的是选择文件用于手机文件管理。
     * 返回结果中也会带回该字段。
     */
    public static final String IS_MOBILE_PHONE_FILE_MANAGER = "is_mobile_phone_file_manager";
    /**
     * 上传成功后返回结果中的文件名。
     */
    public static final String IS_MOBILE_PHONE_FILE_NAME = "is_mobile_phone_file_name";
    /**
     * 文件上传成功后返回结果中的下载地址。
     */
    public static final String DOWNLOAD_LINK = "downloadLink";
    /**
     * 微信文件path
     */
    public static final String WEIXIN_PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download";
    /**
     * QQ文件path
     */
    public static final String QQ_PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/tencent/qqfile_recv";

    private static final String TAG = FileListActivity.class.getName();
    private RecyclerView mFileTypeRv;
    private RecyclerView mFileListRv;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Stack of folders entered by tapping list rows, newest last. The back row pops it, and tab
     * changes and search mode clear it.
     */
    List<FileInfo> selectDirFileInfo = new ArrayList<>();
    private FileTypeAdapter mFileTypeAdapter;
    private ImageAndVideoAdapter mImageAndVideoAdapter;
    private FileAndDirAdapter mFileListsAdapter;
    /**
     * Starts as the file-and-folder adapter and is switched to the image grid adapter for tabs 1
     * and 3.
     */
    private FileInfoAdapterInterface mCurrentAdapter;
    private File mLastFile;
    /**
     * 是否是手机文件管理功能
     */
    private boolean isMobilePhoneFileManager;
    private TextView mUploadFileSizeTv;
    private Button mUploadFileBt;
    private ImageView mLoadingIv;
    private View mEmptyView;
    private LoadingDialog mLoadingDialog;
    private EditText mUploadSearchEt;
    private LinearLayout mUploadSearchBgLayout;
    /**
     * Set when an upload starts. It is cleared by every upload callback except progress, and by
     * dismissing the dialog. While it is true, further button presses start nothing.
     */
    private boolean isUploading;

    /**
     * UPDATE_FILES_DATA follows content-resolver scans, UPDATE_DIRS_DATA follows directory scans
     * and UPDATE_SEARCH_DATA follows text searches; only the dirs case may reveal the back row.
     */
    private static final int UPDATE_FILES_DATA = 11;
    private static final int UPDATE_DIRS_DATA = 12;
    private static final int UPDATE_SEARCH_DATA = 13;
    private RelativeLayout mBackItemLl;
    /**
     * Holds the handle returned by FileUtil.uploadFile; onDialogDismiss clears this pool when the
     * loading dialog is dismissed.
     */
    private DefaultDisposablePoolImpl mUploadFileDisposablePool;

    /**
     * 当前选中上传的文件信息
     */
    private FileInfo mCurrentFileInfo;
    /**
     * 当前选中的文件夹
     */
    private FileInfo mCurrentDirFileInfo;

    /**
     * 获取文件、搜索完成刷新界面
     */
    private void refreshRecyclerView() {
        // Both branches hide the loading image that the scan methods show. A non-empty result
        // hands the same list object to the current adapter, so click positions index into
        // mFileInfos and match the rows drawn.
        if (mFileInfos.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.GONE);
            mFileListRv.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mLoadingIv.setVisibility(View.GONE);
            mFileListRv.setVisibility(View.VISIBLE);
            //更新当前adapter的数据
            if (mCurrentAdapter != null) {
                mCurrentAdapter.setFileInfos(mFileInfos);
            }
        }
    }

    /**
     * Bound to the main looper, so every refresh requested by a scan callback changes views on the
     * UI thread, whichever thread the callback ran on.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            LogUtils.iTag(TAG, "fileInfos size:" + mFileInfos.size());
            // All three cases end in refreshRecyclerView; they differ only in whether the list is
            // emptied first and whether the back row may appear.
            switch (msg.what) {
                case UPDATE_FILES_DATA:
                    // While the tab row is hidden (search mode), a tab or folder result that
                    // arrives is emptied here, so the search screen shows the empty view rather
                    // than those files. Search results use UPDATE_SEARCH_DATA and are kept.
                    if (mFileTypeRv.getVisibility() == View.GONE)
                        mFileInfos.clear();
                    refreshRecyclerView();
                    break;
                case UPDATE_DIRS_DATA:
                    if (mFileTypeRv.getVisibility() == View.GONE)
                        mFileInfos.clear();

                    // The back row appears only when at least one folder has been entered. Tab
                    // changes, search mode and leaving the last folder hide it again.
                    if (selectDirFileInfo.size() > 0) {
                        mBackItemLl.setVisibility(View.VISIBLE);
                    }
                    refreshRecyclerView();
                    break;
                case UPDATE_SEARCH_DATA:
                    refreshRecyclerView();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Each scan callback replaces this list as a whole rather than filling it in place; the
     * selection handlers read rows from it by adapter position.
     */
    List<FileInfo> mFileInfos = new ArrayList<>();

    @Override
    protected int setLayoutId() {
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.files_activity;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The mode flag defaults to false when the extra or the intent is missing. It picks the
        // title and the button text and is sent back in every result.
        Intent intent = getIntent();
        if (intent != null) {
            isMobilePhoneFileManager = intent.getBooleanExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, false);
            LogUtils.iTag(TAG, "文件上传，isMobilePhoneFileManager == " + isMobilePhoneFileManager);
        }

        setTitleText(isMobilePhoneFileManager ? R.string.toolbar_title_select_file : R.string.toolbar_title_upload_file);

        initView();
    }

    private void initView() {
        mUploadSearchBgLayout = findViewById(R.id.upload_search_bg_ll);
        mUploadSearchEt = findViewById(R.id.upload_search_et);
        mUploadFileSizeTv = findViewById(R.id.upload_file_size_tv);
        mUploadFileBt = findViewById(R.id.upload_file_bt);
        mFileListRv = findViewById(R.id.files_list_rv);
        mLoadingIv = findViewById(R.id.loading_gif_iv);
        mEmptyView = findViewById(R.id.empty_view);
        mBackItemLl = findViewById(R.id.back_item_ll);
        Glide.with(this)
                .load(R.drawable.loading_gif_bg)
                .into(mLoadingIv);

        // The size label is a format string with one placeholder. "0 MB" is the text used whenever
        // nothing is selected, and each mode switch below resets the label to it.
        mUploadFileSizeTv.setText(String.format(getResources().getString(R.string.file_upload_size), "0 MB"));
        mUploadFileBt.setText(isMobilePhoneFileManager ? R.string.file_list_select : R.string.upload);
        mUploadFileBt.setOnClickListener(v -> {
            // Each adapter tracks its own selected position, with -1 meaning none. The upload goes
            // ahead if either adapter has a selection, and uploadFile then works from
            // mCurrentFileInfo.
            int currentSelectFileItem = mFileListsAdapter.getCurrentSelectItem();
            int currentSelectImage = mImageAndVideoAdapter.getCurrentSelectItem();
            if (currentSelectFileItem != -1 || currentSelectImage != -1) {
                uploadFile();
            }
        });

        mBackItemLl.setOnClickListener(v -> {
            // Example: stack [A, B] with current B removes B, rescans B's parent A and makes A
            // current. The scan reads mCurrentDirFileInfo before it is reassigned, because the
            // parent of the folder being left is the one to show.
            if (selectDirFileInfo.size() > 1) {
                selectDirFileInfo.remove(selectDirFileInfo.size() - 1);
                File backFile = new File(mCurrentDirFileInfo.fileParentPath);
                scanDirFiles(backFile, -1);
                mCurrentDirFileInfo = selectDirFileInfo.get(selectDirFileInfo.size() - 1);
            } else if (selectDirFileInfo.size() == 1) {
                // Leaving the last entered folder: with stack [A], the stack is emptied, the back
                // row is hidden, A's parent is scanned and no folder stays current.
                selectDirFileInfo.clear();
                mBackItemLl.setVisibility(View.GONE);
                File backFile = new File(mCurrentDirFileInfo.fileParentPath);
                scanDirFiles(backFile, -1);
                mCurrentDirFileInfo = null;
            } else {
                //正常流程中，不会出现该异常流程
                LogUtils.eTag(TAG, "数据异常。");
            }
        });

        mFileTypeRv = findViewById(R.id.file_type_rv);
        mFileTypeRv.setLayoutManager(new LinearLayoutManager(FileListActivity.this, LinearLayoutManager.HORIZONTAL, false));
        mFileTypeRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change. If the selected tab has scrolled out of view,
                // the nearest visible edge tab is selected and loaded. Example: selected 1 with
                // tabs 3..5 visible gives 3; selected 6 with tabs 0..2 visible gives 2. A selected
                // tab inside the visible range leaves -1, and nothing reloads.
                int targetPosition = -1;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayout = (LinearLayoutManager) layoutManager;
                    // 获取第一个可见view的位置
                    int firstItemPosition = linearLayout.findFirstVisibleItemPosition();
                    // 获取最后一个可见view的位置
                    int lastItemPosition = linearLayout.findLastVisibleItemPosition();
                    int currentSelectType = mFileTypeAdapter.getCurrentSelectType();
                    LogUtils.iTag(TAG, "currentSelectType: " + currentSelectType);
                    if (currentSelectType < firstItemPosition) {
                        targetPosition = firstItemPosition;
                    } else if (currentSelectType > lastItemPosition) {
                        targetPosition = lastItemPosition;
                    }

                    if (targetPosition != -1) {
                        searchFileForType(targetPosition);
                    }
                    LogUtils.iTag(TAG, "onScrollStateChanged: " + "firstItemPosition = " + firstItemPosition);
                    LogUtils.iTag(TAG, "onScrollStateChanged: " + "lastItemPosition = " + lastItemPosition);
                }
            }

        });
        mFileTypeAdapter = new FileTypeAdapter();
        mFileTypeAdapter.setOnItemClickListener((view, position) -> {
            LogUtils.iTag(TAG, "position == " + position);
            // Tapping the tab that is already selected starts no rescan.
            if (position == mFileTypeAdapter.getCurrentSelectType()) return;
            searchFileForType(position);
        });
        mFileTypeRv.setAdapter(mFileTypeAdapter);
        mFileTypeRv.addItemDecoration(new SpacesItemDecoration(
                dp2px(26),
                dp2px(0),
                dp2px(0))
        );
        mFileTypeRv.setItemAnimator(new DefaultItemAnimator());

        //tab布局分页滚动
        PagingScrollHelper scrollHelper = new PagingScrollHelper();
        scrollHelper.setUpRecycleView(mFileTypeRv);

        // One layout manager serves both adapters; only its span count changes, 1 for the file
        // list and 4 for the grid.
        mGridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mFileListRv.setLayoutManager(mGridLayoutManager);
        mImageAndVideoAdapter = new ImageAndVideoAdapter(this);
        // Single selection in the grid. Tapping the selected cell clears the selection and resets
        // the label to "0 MB". Tapping another cell unmarks the previous one if there is one,
        // marks this one, stores it as mCurrentFileInfo and shows its size from FileUtils.getSize.
        // Only the changed rows are notified.
        mImageAndVideoAdapter.setOnItemClickListener((view, position) -> {
            FileInfo fileInfo = mFileInfos.get(position);
            String textContent = getResources().getString(R.string.file_upload_size);
            String textPlaceholder = "0 MB";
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
                String fileSize = FileUtils.getSize(fileInfo.filePath);
                LogUtils.iTag(TAG, "选中文件大小：" + fileSize);
                textPlaceholder = fileSize;
            }
            mUploadFileSizeTv.setText(String.format(textContent, textPlaceholder));
        });

        mFileListsAdapter = new FileAndDirAdapter(new ArrayList<>(), FileListActivity.this);
        // Folder rows navigate into the folder; file rows use the same toggle selection as the
        // grid handler above.
        mFileListsAdapter.setOnItemClickListener((fileListAdapterItem, position) -> {
            LogUtils.iTag(TAG, "Click FileListsAdapter position = " + position);
            FileInfo fileInfo = mFileInfos.get(position);
            String textContent = getResources().getString(R.string.file_upload_size);
            String textPlaceholder = "0 MB";
            // Entering a folder drops any file selection. Rows with an empty parent path are not
            // entered.
            if (fileInfo.isDir) {
                mCurrentFileInfo = null;
                LogUtils.iTag(TAG, "selectDirFileInfo: " + selectDirFileInfo);
                //点击文件夹
                if (!TextUtils.isEmpty(fileInfo.fileParentPath)) {
                    // The folder is pushed and made current before its scan, so the back row can
                    // later find its parent.
                    selectDirFileInfo.add(fileInfo);
                    mCurrentDirFileInfo = fileInfo;
                    scanDirFiles(new File(fileInfo.filePath), -1);
                }

            } else {
                int currentSelectItem = mFileListsAdapter.getCurrentSelectItem();
                if (position == currentSelectItem) {
                    fileInfo.isSelected = false;
                    mFileListsAdapter.notifyItemChanged(position);
                    mFileListsAdapter.setCurrentSelectItem(-1);
                    mCurrentFileInfo = null;
                } else {
                    if (currentSelectItem != -1) {
                        FileInfo lastFileInfo = mFileInfos.get(currentSelectItem);
                        lastFileInfo.isSelected = false;
                        mFileListsAdapter.notifyItemChanged(currentSelectItem);
                    }
                    fileInfo.isSelected = true;
                    mFileListsAdapter.setCurrentSelectItem(position);
                    mFileListsAdapter.notifyItemChanged(position);
                    mCurrentFileInfo = fileInfo;
                    String fileSize = FileUtils.getSize(fileInfo.filePath);
                    LogUtils.iTag(TAG, "选中文件大小：" + fileSize);
                    textPlaceholder = fileSize;
                }
            }

            mUploadFileSizeTv.setText(String.format(textContent, textPlaceholder));
        });
        mFileListRv.setItemAnimator(new DefaultItemAnimator());
        mFileListRv.setAdapter(mFileListsAdapter);
        mCurrentAdapter = mFileListsAdapter;

        //获取所有文件
        getFiles(0);
    }

    /**
     * Resets the selection, size label, folder stack and back row, marks the tab, picks the
     * adapter and span count, and then starts that tab's scan.
     */
    private void searchFileForType(int targetPosition) {
        mBackItemLl.setVisibility(View.GONE);
        String textContent = getResources().getString(R.string.file_upload_size);
        String textPlaceholder = "0 MB";
        mUploadFileSizeTv.setText(String.format(textContent, textPlaceholder));
        mImageAndVideoAdapter.setCurrentSelectItem(-1);
        mFileListsAdapter.setCurrentSelectItem(-1);
        mCurrentFileInfo = null;
        selectDirFileInfo.clear();
        mCurrentDirFileInfo = null;
        mFileTypeAdapter.setCurrentType(targetPosition);
        // Tabs 1 and 3 use a 4-column grid with the image and video adapter; every other tab uses
        // the single-column list.
        if (targetPosition == 1 || targetPosition == 3) {
            mGridLayoutManager.setSpanCount(4);
            mFileListRv.setAdapter(mImageAndVideoAdapter);
            // mCurrentAdapter must always be the adapter attached to mFileListRv, because
            // refreshRecyclerView pushes new data only into it.
            mCurrentAdapter = mImageAndVideoAdapter;
        } else {
            mGridLayoutManager.setSpanCount(1);
            mFileListRv.setAdapter(mFileListsAdapter);
            mCurrentAdapter = mFileListsAdapter;
        }
        searchFiles(targetPosition);
    }

    /**
     * Tabs 0–3 query through the content resolver with the tab index as the type. Tabs 4 and 5
     * scan the directories in WEIXIN_PATH and QQ_PATH, and tab 6 scans the external storage root.
     * Any other value starts no scan.
     */
    private void searchFiles(int fileType) {
        switch (fileType) {
            case 0:
            case 1:
            case 2:
            case 3:
                getFiles(fileType);
                break;
            case 4:
                File weixinFile = new File(WEIXIN_PATH);
                scanDirFiles(weixinFile, fileType);
                break;
            case 5:
                File qqFile = new File(QQ_PATH);
                scanDirFiles(qqFile, fileType);
                break;
            case 6:
                //根目录
                File storageFile = Environment.getExternalStorageDirectory();
                scanDirFiles(storageFile, fileType);
                break;
        }
    }


    /**
     * Entering search mode hides the search bar and the tabs, forces the list adapter, and clears
     * the selection and navigation. It also empties the results, so the empty view shows until
     * text is typed.
     */
    public void clickSearchFiles(View view) {
        mUploadSearchBgLayout.setVisibility(View.GONE);
        mFileTypeRv.setVisibility(View.GONE);
        mBackItemLl.setVisibility(View.GONE);
        mGridLayoutManager.setSpanCount(1);
        mFileListRv.setAdapter(mFileListsAdapter);
        mCurrentAdapter = mFileListsAdapter;
        mImageAndVideoAdapter.setCurrentSelectItem(-1);
        mFileListsAdapter.setCurrentSelectItem(-1);
        String textContent = getResources().getString(R.string.file_upload_size);
        String textPlaceholder = "0 MB";
        mUploadFileSizeTv.setText(String.format(textContent, textPlaceholder));
        mCurrentFileInfo = null;
        selectDirFileInfo.clear();
        mCurrentFileInfo = null;
        mCurrentDirFileInfo = null;
        // Emptying the list and then posting UPDATE_FILES_DATA makes refreshRecyclerView show the
        // empty view.
        mFileInfos.clear();
        sendRefreshViewMessage();
        mUploadSearchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text starts a content-resolver search. Empty text, for example after
                // onBackPressed clears the field, starts nothing in searchFilesForText; instead
                // the list is emptied and UPDATE_SEARCH_DATA is posted so the empty view shows.
                if (mUploadSearchEt.getText() != null) {
                    String str = mUploadSearchEt.getText().toString();
                    LogUtils.dTag(TAG, "用户输入搜索字符： " + str);
                    searchFilesForText(str);
                }
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    mFileInfos.clear();
                    Message message = new Message();
                    message.what = UPDATE_SEARCH_DATA;
                    mHandler.sendMessage(message);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void searchFilesForText(String text) {
        // An empty query returns before the loading view is shown, so visibility is left as it
        // was.
        if (TextUtils.isEmpty(text)) return;
        mLoadingIv.setVisibility(View.VISIBLE);
        mFileListRv.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        // Each keystroke starts its own search, and each callback replaces mFileInfos, so
        // whichever result arrives last is shown.
        ScanFileManager.getInstance().startScanFile(getContentResolver(), text, fileInfos -> {
            mFileInfos = fileInfos;
            Message message = new Message();
            message.what = UPDATE_SEARCH_DATA;
            mHandler.sendMessage(message);
        });
    }

    @Override
    public void onBackPressed() {
        // A visible tab row means the screen is not in search mode. Back then returns RESULT_OK
        // with only the mode flag and no link; in search mode it leaves search instead.
        if (mFileTypeRv.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent();
            intent.putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, isMobilePhoneFileManager);
            setResult(Activity.RESULT_OK, intent);
            super.onBackPressed();
        } else {
            LogUtils.iTag(TAG, "搜索栏返回。");
            // Clearing the field fires the watcher with empty text, which empties the list before
            // the tab rescan below fills it again.
            mUploadSearchEt.setText("");
            mUploadSearchBgLayout.setVisibility(View.VISIBLE);
            mFileTypeRv.setVisibility(View.VISIBLE);
            mImageAndVideoAdapter.setCurrentSelectItem(-1);
            mFileListsAdapter.setCurrentSelectItem(-1);
            String textContent = getResources().getString(R.string.file_upload_size);
            String textPlaceholder = "0 MB";
            mUploadFileSizeTv.setText(String.format(textContent, textPlaceholder));
            mCurrentFileInfo = null;
            int currentSelectType = mFileTypeAdapter.getCurrentSelectType();
            // Restores the adapter and span count for the current tab with the same rule as
            // searchFileForType, then reloads that tab.
            if (currentSelectType == 1 || currentSelectType == 3) {
                mGridLayoutManager.setSpanCount(4);
                mFileListRv.setAdapter(mImageAndVideoAdapter);
                mCurrentAdapter = mImageAndVideoAdapter;
            } else {
                mGridLayoutManager.setSpanCount(1);
                mFileListRv.setAdapter(mFileListsAdapter);
                mCurrentAdapter = mFileListsAdapter;
            }
            searchFiles(currentSelectType);
        }
    }

    /**
     * Ignores fast repeated presses and calls with nothing selected, then checks the extension's
     * permission and the size before it starts the upload.
     */
    private void uploadFile() {
        if (FastClickUtils.isFastClick()) return;
        if (mCurrentFileInfo == null) return;
        String name = mCurrentFileInfo.name;
        // The extension is the text after the last dot, so "report.pdf" gives "pdf"; with no dot,
        // lastIndexOf returns -1, and the whole name is used.
        String typeName = name.substring(name.lastIndexOf(".") + 1, name.length());

        //判断用户是否有权限上传该文件
        if (UploadPermissionUtil.getInstance().lacksPermissionForFile(typeName)) {
            LogUtils.eTag(TAG,"没有权限上传该类型的文件， type: " + name);
            Toast.makeText(FileListActivity.this, "您没有权限上传该类型的文件,请重新选择。", Toast.LENGTH_SHORT).show();
        } else if (mCurrentFileInfo.size > 500 * 1024 * 1024) {
            //文件大小不能超过500M
            Toast.makeText(FileListActivity.this, "文件大小超过500M,请重新选择。", Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when the size is at most 524,288,000 bytes (500 × 1024 × 1024); because
            // the check uses strictly greater, a file of exactly that size is accepted.
            LogUtils.iTag(TAG, "点击上传按钮。");
            // The dialog is created and its progress text set to "(0%)" before the upload call, so
            // progress callbacks find a dialog to update.
            if (mCurrentFileInfo != null && !isUploading) {
                isUploading = true;
                showLoadingDialog();
                mLoadingDialog.getTvDialogLoadingContent().setText(R.string.uploading);
                mLoadingDialog.getTvDialogLoadingProgress().setVisibility(View.VISIBLE);
                mLoadingDialog.getTvDialogLoadingProgress().setText("(0%)");
                //文件上传（目前只支持单个文件上传。）
                mUploadFileDisposablePool = FileUtil.uploadFile(FileListActivity.this, mCurrentFileInfo.filePath, 1, mOnUploadListener);

            }
        }

    }

    /**
     * Builds a new dialog on every call and registers this activity as its dismiss listener.
     */
    private void showLoadingDialog() {
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setOnDialogDismissListener(this);
        mLoadingDialog.show();
    }

    /**
     * Clears the upload pool, if one exists, and resets the flag so another upload can start.
     */
    @Override
    public void onDialogDismiss() {
        LogUtils.iTag(TAG, "点击取消上传。 ");
        if (mUploadFileDisposablePool != null) {
            mUploadFileDisposablePool.clearPool();
        }
        isUploading = false;
    }

    /**
     * Each terminal callback resets isUploading and dismisses the dialog if it is showing;
     * progress only updates the dialog text.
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

        // Returns the link, the selected file's name and the mode flag as RESULT_OK and finishes;
        // it reads mCurrentFileInfo, which is still set from the press that started the upload.
        @Override
        public void onUploadSuccess(String downloadLink) {
            LogUtils.iTag(TAG, "文件上传成功，上传路径：" + downloadLink);

            Toast.makeText(FileListActivity.this, "文件上传成功。", Toast.LENGTH_SHORT).show();
            isUploading = false;
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            //上传成功后返回结果
            Intent intent = new Intent();
            intent.putExtra(FileListActivity.DOWNLOAD_LINK, downloadLink);
            intent.putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_NAME, mCurrentFileInfo.name);
            intent.putExtra(FileListActivity.IS_MOBILE_PHONE_FILE_MANAGER, isMobilePhoneFileManager);

            setResult(Activity.RESULT_OK, intent);
            FileListActivity.this.finish();
        }

        @Override
        public void onUploadFail() {
            LogUtils.iTag(TAG, "onUploadFail: ");
            Toast.makeText(FileListActivity.this, "文件上传失败。", Toast.LENGTH_SHORT).show();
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
                // The cast truncates the progress value, so 42.7 shows as "(42%)"; the "%%" prints
                // a literal percent sign.
                mLoadingDialog.getTvDialogLoadingProgress().setText(String.format(Locale.getDefault(), "(%d%%)", (int) progress));
            }
        }
    };

    /**
     * Called with fileType -1 for folder navigation and 4–6 for tab roots; the results are posted
     * as UPDATE_DIRS_DATA so the back row can appear.
     */
    private void scanDirFiles(File targetFile, int fileType) {
        mLoadingIv.setVisibility(View.VISIBLE);
        mFileListRv.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        ScanFileManager.getInstance().startScanFile(fileType, targetFile, fileInfos -> {
            mFileInfos = fileInfos;
            Message message = new Message();
            message.what = UPDATE_DIRS_DATA;
            mHandler.sendMessage(message);
        });
    }

    /**
     * Content-resolver scan for types 0–3; initView calls it with 0 for the first screen.
     */
    private void getFiles(int type) {
        mLoadingIv.setVisibility(View.VISIBLE);
        mFileListRv.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        ScanFileManager.getInstance().startScanFile(getContentResolver(), type, fileInfos -> {
            mFileInfos = fileInfos;
            sendRefreshViewMessage();
        });
    }


    /**
     * Posts UPDATE_FILES_DATA; used after content-resolver scans and when search mode starts with
     * an empty list.
     */
    private void sendRefreshViewMessage() {
        Message message = new Message();
        message.what = UPDATE_FILES_DATA;
        mHandler.sendMessage(message);
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }
}
