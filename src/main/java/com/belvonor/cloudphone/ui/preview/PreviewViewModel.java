/*
 * Drives the preview screen's upload of one local file: it shows a preview, may compress the file,
 * splits large files into pieces and sends them one after another to PhoneService, with progress
 * shown in a LoadingDialog. onBtnClick or confirmUploadFile starts the flow. onBtnClick goes
 * through compressFile (video via SiliCompressor, images via Luban) unless isOriginal is set, and
 * both entry points end in uploadFile, which picks the path, cuts it if needed and passes the
 * piece list to sendUploadFile. The fields compressStatus, isCancel, isUploading and isCut are
 * shared by these steps and by the dialog's dismiss callback, which sets isCancel so that pending
 * compression or piece chains stop. After a finished upload, deleteAllFile and deleteCutFile
 * remove the local copies.
 */
package com.belvonor.cloudphone.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.MimeType;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.data.upload.UploadResponse;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.net.upload.ProgressRequestBody;
import com.belvonor.cloudphone.utils.FileUtil;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.iceteck.silicompressorr.SiliCompressor;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Implements the dialog's dismiss callback so that closing the loading dialog cancels the work in
 * progress.
 */
public class PreviewViewModel extends ViewModel implements LoadingDialog.OnDialogDismissListener {

    public static final String TAG = "PreviewViewModel";

    /**
     * compressStatus moves from BEFORE to COMPRESSING when a compressor starts, and to FINISH when
     * it delivers a path. A compression error returns it to BEFORE, so a retry compresses again.
     */
    private static final int STATUS_COMPRESS_BEFORE = 0;

    private static final int STATUS_COMPRESSING = 1;

    private static final int STATUS_COMPRESS_FINISH = 2;

    private String originalFilePath;

    /**
     * When true, onBtnClick skips compression and uploadFile sends originalFilePath even if
     * compressFilePath is set.
     */
    private boolean isOriginal;

    private String compressFilePath;

    private int compressStatus = STATUS_COMPRESS_BEFORE;

    private LoadingDialog loadingDialog;

    private OnUploadListener onUploadListener;

    /**
     * Set by onDialogDismiss and checked by the compression callbacks and the piece chain, so work
     * started before a dismiss does not go on to upload. Reset at the start of each new attempt.
     */
    private boolean isCancel = false;

    private Call<UploadResponse> uploadResponseCall;

    private OnUploadDocumentListener uploadDocumentListener;

    /**
     * True when uploadFile split the file. deleteCutFile removes the listed paths only then, so an
     * unsplit upload never deletes its own source through that method.
     */
    private boolean isCut = false;

    /**
     * Blocks a second upload while one is running. It is cleared on every finishing outcome and on
     * dismiss.
     */
    private boolean isUploading;

    /**
     * Kept from the click so deleteAllFile can decide, after success, whether the original may be
     * deleted.
     */
    private int mUploadFileType = 0;

    /**
     * Holds the subscription of each piece request so onDialogDismiss can clear them all in one
     * call.
     */
    DefaultDisposablePoolImpl mRefreshDisposablePool = new DefaultDisposablePoolImpl();

    public void setUploadDocumentListener(OnUploadDocumentListener uploadDocumentListener) {
        this.uploadDocumentListener = uploadDocumentListener;
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean original) {
        isOriginal = original;
    }

    public String getCompressFilePath() {
        return compressFilePath;
    }

    public void setCompressFilePath(String compressFilePath) {
        this.compressFilePath = compressFilePath;
    }

    public void setImage(ImageView imageView) {
        String fileType = FileUtil.getFileType(originalFilePath);
        // The content type comes from the last path segment, e.g. "/a/b/pic.jpg" gives "pic.jpg".
        // Files that are neither mp4 nor an image type get no preview and are only logged.
        String[] split = originalFilePath.split("/");
        String contentType = FileUtil.getContentType(split[split.length - 1]);
        if ("mp4".equals(fileType)) {
            Bitmap videoThumb = FileUtil.getVideoThumb(originalFilePath);
            Glide.with(imageView.getContext()).load(videoThumb).into(imageView);
        } else if (!TextUtils.isEmpty(contentType) && contentType.contains("image")) {
            Glide.with(imageView.getContext()).load(originalFilePath).into(imageView);
        } else {
            LogUtils.wTag(TAG, "is file: " + originalFilePath);
        }
    }

    public void onBtnClick(final Context context, int mUploadFileType) {
        LogUtils.dTag(TAG, "Click upload file. isOriginal = " + isOriginal);
        LogUtils.dTag(TAG, "onBtnClick isUploading = " + isUploading);
        if (isUploading) {
            return;
        }
        isUploading = true;
        showLoadingDialog(context);
        this.mUploadFileType = mUploadFileType;
        if (isOriginal) {
            uploadFile(context);
        } else {
            isCancel = false;
            // In BEFORE a new compression starts. In COMPRESSING nothing more is started, but
            // because isCancel was just reset, the running compression uploads when it completes;
            // this covers a click after the dialog was dismissed mid-compression. In FINISH the
            // existing compressFilePath is reused.
            switch (compressStatus) {
                case STATUS_COMPRESS_BEFORE:
                    compressFile(context);
                    break;
                case STATUS_COMPRESSING:
                    break;
                case STATUS_COMPRESS_FINISH:
                    uploadFile(context);
                    break;
            }
        }
    }

    /**
     * A new dialog is created on each attempt. The compression and upload callbacks use whichever
     * loadingDialog is current when they fire.
     */
    private void showLoadingDialog(Context context) {
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setOnDialogDismissListener(this);
        loadingDialog.show();
    }

    private void compressFile(final Context context) {
        final File file = new File(originalFilePath);
        String contentType = FileUtil.getContentType(file.getName());
        //如果是视频进行选择视频压缩
        if ("mp4".equals(FileUtil.getFileType(originalFilePath))) {
            // Video compression runs on an io thread, and its result is observed on the main
            // thread, where the dialog is updated.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> observableEmitter) {
                    try {
                        String destPath;
                        // Output goes under the app's private files directory. The path returned
                        // by compressVideo, not destPath, is what gets stored and uploaded.
                        destPath = context.getFilesDir() + File.separator + "compressVideo";
                        String compressVideo = SiliCompressor.with(PhoneApp.getAppContext()).compressVideo(
                                file.getPath(), destPath, 1280, 720, 840000);
                        observableEmitter.onNext(compressVideo);
                        observableEmitter.onComplete();
                    } catch (URISyntaxException e) {
                        observableEmitter.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            LogUtils.iTag(TAG, "start compress video file ");
                            loadingDialog.getTvDialogLoadingContent().setText(R.string.in_compression);
                            loadingDialog.getTvDialogLoadingProgress().setVisibility(View.GONE);
                            compressStatus = STATUS_COMPRESSING;
                        }

                        @Override
                        public void onNext(@NonNull String filePath) {
                            compressFilePath = filePath;
                        }

                        @Override
                        public void onError(@NonNull Throwable throwable) {
                            LogUtils.eTag(TAG, "compress video file " + throwable.getMessage());
                            // As for images: the next click compresses again.
                            compressStatus = STATUS_COMPRESS_BEFORE;
                            if (onUploadListener != null) {
                                onUploadListener.onShowTip(context.getString(R.string.compression_failed));
                            }
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            ToastUtils.showToast(context.getString(R.string.upload_compress_file_fail));
                            isUploading = false;
                        }

                        @Override
                        public void onComplete() {
                            compressStatus = STATUS_COMPRESS_FINISH;
                            LogUtils.iTag(TAG, "end compress video file ");
                            // If the dialog was dismissed while compressing, the status still
                            // becomes FINISH, so the next click uploads the compressed file
                            // without compressing again.
                            if (!isCancel) {
                                uploadFile(context);
                            }
                        }
                    });
        } else {
            // Only content types listed in MimeType.MIME_MAP_IMAGE go to Luban. Any other non-mp4
            // file is uploaded as is, and compressStatus stays BEFORE.
            if (!TextUtils.isEmpty(contentType) && Arrays.asList(MimeType.MIME_MAP_IMAGE).contains(contentType)) {
                // 如果是则进行鲁班压缩图片
                String dirPath = context.getFilesDir() + File.separator + "compressImage";
                File fileDir = new File(dirPath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                Luban.with(PhoneApp.getAppContext())
                        .load(file)
                        .ignoreBy(30) //不压缩小于该大小(KB)的图片
                        .setTargetDir(dirPath)
                        .filter(new CompressionPredicate() {
                            @Override
                            public boolean apply(String path) {
                                // Returning false for empty or .gif paths keeps Luban from
                                // compressing them; the path handed back in that case is the
                                // original.
                                return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                            }
                        })
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                compressStatus = STATUS_COMPRESSING;
                                loadingDialog.getTvDialogLoadingContent().setText(R.string.in_compression);
                                loadingDialog.getTvDialogLoadingProgress().setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess(File file) {
                                compressStatus = STATUS_COMPRESS_FINISH;
                                compressFilePath = file.getPath();
                                if (!isCancel) {
                                    uploadFile(context);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                compressStatus = STATUS_COMPRESS_BEFORE;
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (onUploadListener != null) {
                                    onUploadListener.onShowTip(context.getString(R.string.compression_failed));
                                }
                                isUploading = false;
                            }
                        })
                        .launch();
            }else{
                Log.e(TAG, "compressFile: not content type");
                uploadFile(context);
            }
        }

    }

    private void uploadFile(Context context) {
        // Reset here because confirmUploadFile reaches this method directly, without passing
        // through onBtnClick.
        isCancel = false;
        isUploading = true;
        Log.d(TAG, "uploadFile: ");
        List<String> cutfileList = new ArrayList<>();
        loadingDialog.getTvDialogLoadingContent().setText(R.string.uploading);
        loadingDialog.getTvDialogLoadingProgress().setVisibility(View.VISIBLE);
        loadingDialog.getTvDialogLoadingProgress().setText("(0%)");
        // 没勾原图且压缩过时传压缩后的文件
        String uploadPath = isOriginal || TextUtils.isEmpty(compressFilePath) ? originalFilePath : compressFilePath;
        File file = new File(uploadPath);
        LogUtils.iTag(TAG, "uploadFile file length: " + file.length());

        // 超过大小的文件切片上传
        if (file.length() > 20480000L) {
            isCut = true;
            try {
                // If cutting throws, cutfileList keeps the empty list from its declaration, and
                // sendUploadFile returns at once without sending a request.
                cutfileList = FileUtil.cutFile(uploadPath, 20480000);
            } catch (IOException e) {
                LogUtils.iTag(TAG, "切片异常" + e.getMessage());
                if (onUploadListener != null) {
                    onUploadListener.onShowTip(context.getString(R.string.upload_failed));
                    deleteCutFile(cutfileList);
                }
            }
        } else {
            isCut = false;
            cutfileList.add(uploadPath);
        }
        PhoneService phoneService = ApiClient.getClient().create(PhoneService.class);
        // The stored JWT goes with every piece. Without a saved token no request is made, and only
        // isUploading is cleared.
        Token prefToken = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        if (null != prefToken) {
            String jwt = prefToken.getJWT();

            // The MD5 of the whole file and its full length are sent with every piece. uploadId
            // starts as "0" and the byte offset starts at 0 for the first piece.
            sendUploadFile(context, FileUtil.getFileMD5(file), cutfileList, file.getName(),
                    file.length(), phoneService, jwt, "0", 0);
        } else {
            isUploading = false;
        }

    }

    /**
     * Sends the first entry of uploadFileList. On a 202 it removes that entry and calls itself for
     * the next piece, carrying the server's uuid and the running byte count.
     */
    private void sendUploadFile(Context context, String uniqueId, List<String> uploadFileList, String fileName,
                                long fileTotalLength, PhoneService phoneService, String jwt, String uploadId, double lastFileLength) {

        // An empty list ends the chain; this happens when cutting failed.
        if (uploadFileList.isEmpty()) {
            return;
        }

        LogUtils.iTag(TAG, "start sendUploadFile upload file," + fileName);
        String filePath = uploadFileList.get(0);
        File file = new File(filePath);

        String baoliu = "1";
        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/otcet-stream"), file);

        // MultipartBody.Part is used to send also the actual file name
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestFile, new ProgressRequestBody.UploadListener() {
            @Override
            public void onRequestProgress(long progress, long total) {
                // 回调进度值
                double percent = ((lastFileLength + progress) / fileTotalLength) * 100;
                // 计算进度百分比显示
                int present = (int) percent;
                // Progress is the bytes of earlier pieces plus the bytes sent of this one, over
                // the whole file. With lastFileLength 20480000, progress 10240000 and
                // fileTotalLength 61440000, the label reads "(50%)". lastFileLength is a double,
                // so the division is not truncated to 0.
                loadingDialog.getTvDialogLoadingProgress().setText(String.format(Locale.getDefault(), "(%d%%)", present));
            }
        });
        // The part's filename is the piece path. The real file name is sent separately as
        // fileName.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", uploadFileList.get(0), progressRequestBody);

        Observable<Response<UploadResponse>> upload = phoneService.uploadFileRx
                (jwt, uniqueId, fileTotalLength, Integer.parseInt(baoliu), uploadId, fileName, body);
        // Requests run on io and responses are handled on the main thread. Each subscription is
        // registered in the pool as it starts, so a dismiss can clear it.
        upload.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> mRefreshDisposablePool.addDisposable(disposable))
                .subscribe(new Consumer<Response<UploadResponse>>() {
                    @Override
                    public void accept(Response<UploadResponse> uploadResponseResponse) throws Throwable {
                        int code = uploadResponseResponse.code();
                        LogUtils.iTag(TAG, "code = " + code);
                        // 200 or 208 ends the upload: the dialog closes, deleteAllFile removes the
                        // original and compressed copies as mUploadFileType allows, and any listed
                        // piece files are removed.
                        if (code == 200 || code == 208) {
                            loadingDialog.dismiss();
                            if (onUploadListener != null) {
                                onUploadListener.onShowTip(context.getString(R.string.file_uploaded_successfully));
                            }
                            deleteAllFile(mUploadFileType);
                            if (onUploadListener != null && uploadResponseResponse.body() != null) {
                                onUploadListener.onUploadSuccess(uploadResponseResponse.body().getDownloadLink());
                            }
                            deleteCutFile(uploadFileList);
                            isUploading = false;
                        } else if (code == 401) {
                            // re-login
                            isUploading = false;
                            // A 401 logs in again with the saved credentials and stores the
                            // returned token for the next attempt. This upload itself is reported
                            // as failed and is not retried.
                            String username = PreferenceUtil.getUsername(context);
                            String password = PreferenceUtil.getPassword(context);
                            phoneService.login(new User(username, password)).enqueue(new Callback<Token>() {
                                @Override
                                public void onResponse(Call<Token> call, Response<Token> response) {
                                    Token token = response.body();
                                    PreferenceUtil.savePreToken(context, token);
                                }

                                @Override
                                public void onFailure(Call<Token> call, Throwable throwable) {

                                }
                            });
                            loadingDialog.dismiss();
                            if (onUploadListener != null) {
                                onUploadListener.onShowTip(context.getString(R.string.upload_failed_try_again));
                            }
                            if (uploadDocumentListener != null) {
                                uploadDocumentListener.onUploadFileCancel();
                            }
                            deleteCutFile(uploadFileList);
                        } else if (code == 202) {
                            Log.d(TAG, "onResponse: 202");
                            // The length is read before the piece is deleted, because a deleted
                            // file reports length 0. It advances lastFileLength for the next
                            // piece's progress.
                            long fileLength = file.length();
                            if (file.exists()) {
                                file.delete();
                            }
                            // Removing index 0 makes the next call send the following piece.
                            uploadFileList.remove(0);//将已上传的移除
                            // After a dismiss the chain stops here without sending the remaining
                            // pieces.
                            if (!isCancel) {
                                UploadResponse uploadResponse = uploadResponseResponse.body();
                                if (uploadResponse != null) {
                                    // The server's uuid is passed as uploadId with the next piece.
                                    String nextUploadId = uploadResponse.getUuid();
                                    sendUploadFile(context, uniqueId, uploadFileList, fileName,
                                            fileTotalLength, phoneService, jwt, nextUploadId, lastFileLength + fileLength);
                                }
                            }
                        } else {
                            // Any other code is a failure. The document listener, if set, takes
                            // precedence over the tip listener.
                            isUploading = false;
                            loadingDialog.dismiss();
                            if (uploadDocumentListener != null) {
                                uploadDocumentListener.onUploadFileCancel();
                                ToastUtils.showToast(R.string.upload_failed);
                            } else if (onUploadListener != null) {
                                onUploadListener.onShowTip(context.getString(R.string.upload_failed));
                            }
                            deleteCutFile(uploadFileList);
                        }
                    }
                }, error -> {
                    LogUtils.iTag(TAG, "上传请求失败" + error.getMessage());
                    isUploading = false;
                    // When the failure follows a dismiss, the dialog is already closed, so no
                    // failure is shown.
                    if (!isCancel) {
                        loadingDialog.dismiss();
                        if (uploadDocumentListener != null) {
                            uploadDocumentListener.onUploadFileCancel();
                            ToastUtils.showToast(R.string.upload_failed);
                        } else if (onUploadListener != null) {
                            onUploadListener.onShowTip(context.getString(R.string.upload_failed));
                        }
                    }
                    deleteCutFile(uploadFileList);
                });

    }

    /**
     * Deletes each listed path only when the file was cut. The list is emptied as it goes, so the
     * caller's list is cleared as well.
     */
    private void deleteCutFile(List<String> cutfileList) {
        if (isCut) {
            while (!cutfileList.isEmpty()) {
                FileUtil.deleteFile(cutfileList.get(0));
                cutfileList.remove(0);
            }
        }

    }

    /**
     * Removes local files after a successful upload. For TYPE_TAKE_FILE_MANAGER, the original is
     * deleted only when its path contains "copyUriFile". The compressed file is deleted whenever a
     * path is set and it is not the original itself (Luban hands back the original for GIFs and
     * small images).
     */
    public void deleteAllFile(int mUploadFileType) {
        // 删除手机所有相关文件
        LogUtils.iTag(TAG, "delete All File, file type " + mUploadFileType);
        LogUtils.iTag(TAG, "delete originalFilePath , " + originalFilePath);
        // For example, a file picked through the file manager at a path without "copyUriFile" is
        // kept, while a copied one whose path contains it is deleted.
        if (!StringUtils.isEmpty(originalFilePath) &&
                (mUploadFileType != PreviewFragment.TYPE_TAKE_FILE_MANAGER || originalFilePath.contains("copyUriFile"))) {
            FileUtil.deleteFile(originalFilePath);
        }

        if (!StringUtils.isEmpty(compressFilePath) && !compressFilePath.equals(originalFilePath)) {
            FileUtil.deleteFile(compressFilePath);
        }

    }

    @Override
    public void onDialogDismiss() {
        LogUtils.iTag(TAG, "onDialogDismiss: ");
        // Clearing the pool ends the subscriptions of piece requests already sent.
        if (null != mRefreshDisposablePool) {
            mRefreshDisposablePool.clearPool();
        }

        // Setting isCancel lets a compression that is still running finish without starting an
        // upload, and stops the chain after the next 202.
        isCancel = true;
        isUploading = false;
        if (uploadDocumentListener != null) {
            uploadDocumentListener.onUploadFileCancel();
        }
        if (compressStatus == STATUS_COMPRESS_FINISH) {
            if (uploadResponseCall != null && !uploadResponseCall.isCanceled()) {
                uploadResponseCall.cancel();
            }
        }
    }

    /**
     * Unlike onBtnClick, this never compresses, and it shows a toast when an upload is already
     * running.
     */
    public void confirmUploadFile(final Context context, int mUploadFileType) {
        if (isUploading) {
            ToastUtils.showToast(context.getString(R.string.phone_uploading_tips));
            return;
        }
        isUploading = true;
        showLoadingDialog(context);
        this.mUploadFileType = mUploadFileType;
        uploadFile(context);
    }

    /**
     * Told when an upload ends without success or when the dialog is dismissed.
     */
    public interface OnUploadDocumentListener {
        public void onUploadFileCancel();
    }

    /**
     * onShowTip receives user-facing messages. onUploadSuccess receives the download link from a
     * 200 or 208 response body.
     */
    public interface OnUploadListener {
        public void onShowTip(String message);

        public void onUploadSuccess(String url);
    }
}
