/*
 * A fragment that previews a captured photo or video, or a file picked for upload, and passes the
 * user's choice to PreviewViewModel. getInstance stores the path and the upload-button flag as
 * arguments, and onCreateView reads them back through initData. initData picks the type, then
 * either draws a preview or shows an upload confirmation dialog. The view model reports back
 * through the upload callbacks, and the fragment forwards them to OnPreviewListener together with
 * the type. The fragment never removes itself: closing is left to the listener's onBack, and
 * onDestroy asks the view model to delete files for the type.
 */
package com.belvonor.cloudphone.ui.preview;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.widget.UserCheckDialog;
import com.belvonor.cloudphone.utils.FastClickUtils;
import com.belvonor.cloudphone.utils.FileUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;

public class PreviewFragment extends Fragment implements View.OnClickListener, PreviewViewModel.OnUploadListener, PreviewViewModel.OnUploadDocumentListener {
    private static final String TAG = "PreviewFragment";
    /**
     * Type codes sent to the view model and back to the listener; type stays 0 when arguments are
     * missing, because initData returns before any of them is assigned.
     */
    public static final int TYPE_TAKE_PICTURE = 1;
    public static final int TYPE_TAKE_VIDEO = 2;
    public static final int TYPE_TAKE_FILE_MANAGER = 3;
    private PreviewViewModel previewViewModel;
    private ConstraintLayout mShowPhotoLayout;
    private int type;
    private Activity mActivity;
    private boolean isFromUploadFileButton;
    private UserCheckDialog mUserCheckDialog;
    private OnPreviewListener onPreviewListener;
    /**
     * Set only in onUploadSuccess and passed on with the type.
     */
    private String downloadLink;

    /**
     * Without a listener, back, tip and upload-success events are dropped silently.
     */
    public void setOnPreviewListener(OnPreviewListener onPreviewListener) {
        this.onPreviewListener = onPreviewListener;
    }

    /**
     * 预览界面
     *
     * @param filePath 文件的路径
     */
    public static PreviewFragment getInstance(String filePath, boolean isFromUploadFileButton) {
        PreviewFragment previewFragment = new PreviewFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in initData, or the fragment falls back to an empty
        // path and false.
        bundle.putString("file_path", filePath);
        bundle.putBoolean("is_from_upload_file_button", isFromUploadFileButton);
        previewFragment.setArguments(bundle);
        return previewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_preview, container, false);
        // Kept for the upload confirmation dialog, which needs an Activity rather than a Context.
        mActivity = getActivity();
        initData(root);
        return root;
    }

    /**
     * 初始化数据
     */
    private void initData(View root) {
        LinearLayout.LayoutParams layoutParams = null;
        // Scoped to this fragment, so the model lives as long as the fragment and is shared with
        // the callbacks below.
        previewViewModel = new ViewModelProvider(this).get(PreviewViewModel.class);
        FrameLayout flStatusBar = root.findViewById(R.id.fl_preview_status_bar);
        ImageView ivPreview = root.findViewById(R.id.iv_preview_content);
        ImageView ivBack = root.findViewById(R.id.iv_preview_back);
        CheckBox cbOriginal = root.findViewById(R.id.cb_preview_original);
        Button btnUpload = root.findViewById(R.id.btn_preview_upload);
        ImageView ivVideoIcon = root.findViewById(R.id.iv_preview_video_corner);
        mShowPhotoLayout = root.findViewById(R.id.show_photo_layout);
        // A white view as tall as the status bar fills the top frame, so content starts below the
        // status bar.
        TextView textView = new TextView(getContext());
        textView.setBackground(getResources().getDrawable(R.color.white));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BaseActivity.getStatusBarHeight(getContext()));
        textView.setLayoutParams(layoutParams);
        flStatusBar.addView(textView);
        ivBack.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        String filePath = "";
        Bundle arguments = getArguments();
        // Back and upload clicks are already wired here, so they still work without arguments, but
        // with type 0 and no path in the view model.
        if (arguments == null) {
            return;
        }
        filePath = arguments.getString("file_path");
        isFromUploadFileButton = arguments.getBoolean("is_from_upload_file_button");

        cbOriginal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                previewViewModel.setOriginal(isChecked);
            }
        });

        File file = new File(filePath);
        // The content type comes from the file name only, not from the file's bytes.
        String contentType = FileUtil.getContentType(file.getName());
        LogUtils.iTag(TAG, "initData: filePath = " + filePath + ", contentType = " + contentType + ", isFromUploadFileButton == " + isFromUploadFileButton);
        previewViewModel.setOriginalFilePath(filePath);

        if (isFromUploadFileButton) {
            // From the upload button, the type is always file manager; the content type only picks
            // the video corner icon or hides the photo layout when the file is neither video nor
            // image.
            if (!TextUtils.isEmpty(contentType) && contentType.contains("video")) {
                ivVideoIcon.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(contentType) && contentType.contains("image")) {
                ivVideoIcon.setVisibility(View.GONE);
            } else {
                mShowPhotoLayout.setVisibility(View.GONE);
            }
            this.type = TYPE_TAKE_FILE_MANAGER;
            previewViewModel.setOnUploadListener(this);
        } else {
            previewViewModel.setOnUploadListener(this);
            // From capture, only an "mp4" file type counts as video; any other type is treated as
            // a picture.
            if ("mp4".equals(FileUtil.getFileType(filePath))) {
                ivVideoIcon.setVisibility(View.VISIBLE);
                this.type = TYPE_TAKE_VIDEO;
            } else {
                ivVideoIcon.setVisibility(View.GONE);
                this.type = TYPE_TAKE_PICTURE;
            }
        }
        String fileType = FileUtil.getFileType(filePath);

        // isMp4 means an mp4 whose last dot segment equals the detected type. isImage means an
        // image type whose last dot segment equals the detected type. For "clip.mp4", split gives
        // ["clip", "mp4"], so isMp4 is true. A path with no dot leaves both flags false.
        boolean isMp4 = false;
        boolean isImage = false;
        try {
            String[] parts = filePath.split("\\.");
            if (parts.length < 2) {
                isImage = false;
                isMp4 = false;
            } else {
                if ("mp4".equals(fileType)) {
                    if (TextUtils.equals(parts[(parts.length - 1)], fileType)) {
                        isMp4 = true;
                    } else {
                        isMp4 = false;
                    }
                } else {
                    isMp4 = false;
                }
                if (contentType != null) {
                    if (contentType.contains("image")) {
                        if (TextUtils.equals(parts[(parts.length - 1)], fileType)) {
                            isImage = true;
                        } else {
                            isImage = false;
                        }
                    } else {
                        isImage = false;
                    }
                } else {
                    isImage = false;
                }
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "get file type error: " + e.getMessage());
            e.printStackTrace();
        }
        // Only upload-button files that are neither a matching mp4 nor a matching image need
        // confirmation; every other case is drawn into ivPreview.
        if (isFromUploadFileButton && !isMp4 && !isImage) {
            LogUtils.iTag(TAG, "显示上传确认弹框。");
            showUploadUi(file.getName());
            // Registering after show still works, because confirmation needs a user tap that comes
            // later.
            previewViewModel.setUploadDocumentListener(this);
        } else {
            LogUtils.iTag(TAG, "预览文件。");
            previewViewModel.setImage(ivPreview);
        }

    }

    /**
     * The dialog is kept in a field so that onDestroy can dismiss it; confirm starts the upload
     * with the current type, and cancel goes through finish.
     */
    private void showUploadUi(String fileName) {
        mShowPhotoLayout.setVisibility(View.GONE);
        mUserCheckDialog = new UserCheckDialog(mActivity).setTitleTv(R.string.dialog_upload_file)
                .setTipsTv(mActivity.getResources().getString(R.string.dialog_confirm_upload) + fileName)
                .setListener(new UserCheckDialog.OnCheckDialogClickListener() {
                    @Override
                    public void onClickConfirm() {
                        LogUtils.iTag(TAG, "start upload file");
                        previewViewModel.confirmUploadFile(mActivity, type);
                    }

                    @Override
                    public void onClickCancel() {
                        finish();
                    }
                });
        mUserCheckDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_preview_back) {
            finish();
        } else if (v.getId() == R.id.btn_preview_upload) {
            // FastClickUtils filters quick repeat taps, so one burst of taps starts only one
            // upload request.
            if (!FastClickUtils.isFastClick()) {
                LogUtils.iTag(TAG, "onClick: btn_preview_upload");
                previewViewModel.onBtnClick(getContext(), type);
            }
        }
    }

    /**
     * Only notifies the listener with the type; the listener must pop or hide the fragment.
     */
    private void finish() {
        LogUtils.iTag(TAG, "finish: 退出预览界面。");
        if (onPreviewListener != null) {
            onPreviewListener.onBack(type);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.iTag(TAG, "onDestroy: ");
        // The model is null if the view was never created; otherwise files are deleted for the
        // current type, which may be 0.
        if (previewViewModel != null) {
            // 关闭界面的时候，删除原图
            previewViewModel.deleteAllFile(type);
        }
        // Dismissed here so the dialog does not outlive the fragment that owns it.
        if (mUserCheckDialog != null && mUserCheckDialog.isShowing()) {
            mUserCheckDialog.dismiss();
        }
    }

    @Override
    public void onShowTip(String tip) {
        // Tips from the view model are shown by the listener, not by this fragment.
        if (onPreviewListener != null) {
            onPreviewListener.onShowTip(tip);
        }
    }

    public interface OnPreviewListener {
        void onBack(int type);

        void onShowTip(String tip);

        void onUploadSuccess(int type,String downloadLink);
    }

    /**
     * Stores the link, then reports it along with the type so the listener can tell capture
     * uploads from file-manager uploads.
     */
    @Override
    public void onUploadSuccess(String link) {
        this.downloadLink = link;
        if (onPreviewListener != null) {
            onPreviewListener.onUploadSuccess(type,downloadLink);
        }
    }

    @Override
    public void onUploadFileCancel() {
        // Only file-manager uploads close on cancel; a cancelled photo or video upload stays on
        // the preview.
        if (type == TYPE_TAKE_FILE_MANAGER) {
            finish();
        }
    }
}
