/*
 * Shows an update prompt, downloads the new APK with OkHttp and hands it to the system installer.
 * getInstance fills the dialog with the version, notes, URL and forced flag. Clicks go to onClick,
 * which reads the current button text to decide whether to download or install. download wraps
 * downloadApk in an RxJava Observable: the OkHttp callback writes the file, sends percentages
 * through the emitter to the main thread, then starts installation and relabels the buttons. The
 * fields call and file carry the request and the written file between these steps, and resetDialog
 * restores the prompt after a cancel or failure.
 */
package com.belvonor.cloudphone.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.databinding.DialogUpdateBinding;
import com.belvonor.cloudphone.utils.ScreenUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateDialog extends Dialog
{
  private static final String TAG = "UpdateDialog";
  private final Context mContext;
  private DialogUpdateBinding mBinding;
  /**
   * In forced mode the cancel button is hidden, and after a download the in-progress cancel button
   * becomes the install button.
   */
  private boolean isForce;
  private ConfirmPopupView cancelDialog;
  /**
   * Assigned in downloadApk and cancelled from the confirm popup while downloading.
   */
  private Call call;
  /**
   * Assigned by createFile when a successful response arrives; installApk reads it.
   */
  private File file;
  private String downloadUrl;
  private String versionName;

  private UpdateDialog(@NonNull Context context)
  {
    super(context, R.style.dialog_update);
    this.mContext = context;
    mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_update, null, false);
    setContentView(mBinding.getRoot());
    mBinding.setDialog(this);
    // The notes text scrolls inside the dialog, and the window width comes from
    // ScreenUtil.dip2px(context, 260).
    mBinding.tvUpdateContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    Window window = this.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = ScreenUtil.dip2px(context, 260);
    window.setAttributes(lp);
  }

  /**
   * title is used as the version shown in the heading. Back and outside touches never close the
   * dialog, forced or not; forced mode also hides tvUpdateCancel and lineUpdateCancel.
   */
  public static UpdateDialog getInstance(@NonNull Context context, String title, String content, boolean isForce, String downloadUrl)
  {
    UpdateDialog updateDialog = new UpdateDialog(context);
    updateDialog.mBinding.tvUpdateContent.setText(content);
    updateDialog.downloadUrl = downloadUrl;
    updateDialog.isForce = isForce;
    updateDialog.versionName = title;
    updateDialog.mBinding.tvUpdateTips.setText(String.format("发现新版本(%s)", title));
    updateDialog.setCancelable(false);
    Log.i(TAG, "downloadUrl: " + updateDialog.downloadUrl);

    if (isForce)
    {
      updateDialog.mBinding.tvUpdateCancel.setVisibility(View.GONE);
      updateDialog.mBinding.lineUpdateCancel.setVisibility(View.GONE);
    }

    return updateDialog;
  }

  /**
   * 点击事件
   */
  public void onClick(View view)
  {
    int id = view.getId();
    // 非强制更新时两个按钮 取消更新：关闭弹窗 更新版本：下载安装包
    if (id == R.id.tv_update_cancel)
    {
      dismiss();
    } else if (id == R.id.tv_update_confirm)
    {
      // onResponse relabels this button 继续安装 after a finished download, and that label makes the
      // click install instead of starting another download.
      String buttonText = mBinding.tvUpdateConfirm.getText().toString();
      if ("继续安装".equals(buttonText))
      {
        installApk(mContext);

      } else
      {
        download(downloadUrl);

      }
    } else if (id == R.id.tv_update_cancel_updating)
    {
      // 下载中的取消升级按钮，强制更新下载完成后为继续安装
      String buttonText = mBinding.tvUpdateCancelUpdating.getText().toString();
      if ("取消升级".equals(buttonText))
      {
        // The popup is built once and reused. Confirming cancels the OkHttp call and restores the
        // prompt layout.
        if (cancelDialog == null)
        {
          cancelDialog = new XPopup.Builder(mContext).asConfirm(
                  "",
                  mContext.getResources().getString(R.string.cancel_update_tips),
                  mContext.getResources().getString(R.string.cancel),
                  mContext.getResources().getString(R.string.confirm),
                  () ->
                  {
                    cancelDialog.dismiss();
                    call.cancel();
                    resetDialog();
                  },
                  null,
                  false);
        }
        cancelDialog.show();

      } else
      {
        // In forced mode onResponse relabels this button 继续安装, and such clicks land here.
        installApk(mContext);

      }

    }
  }

  /**
   * 状态复原
   */
  private void resetDialog()
  {
    // 数据重置
    mBinding.tvUpdateTips.setText("发现新版本");
    // Shows the notes and button row again and hides the progress bar and the in-progress cancel
    // button; the heading loses its version number.
    mBinding.tvUpdateContent.setVisibility(View.VISIBLE);
    mBinding.pbUpdate.setVisibility(View.GONE);
    mBinding.llUpdateButton.setVisibility(View.VISIBLE);
    mBinding.tvUpdateCancelUpdating.setVisibility(View.GONE);
  }

  /**
   * 下载
   */
  private void download(String downloadUrl)
  {
    LogUtils.iTag(TAG, "开始下载");
    ToastUtils.showToast("正在更新");
    // downloadApk only enqueues the OkHttp call, so subscribeOn(io) covers just that setup.
    // Progress and results come from OkHttp's callback thread, and observeOn moves them to the
    // main thread.
    Observable.<Integer>create(emitter -> downloadApk(downloadUrl, emitter))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Integer>()
            {
              @Override
              public void onSubscribe(@NonNull Disposable d)
              {
                // Runs during subscribe on the calling thread, switching to progress mode before
                // any data arrives.
                mBinding.tvUpdateTips.setText(R.string.updating);
                mBinding.tvUpdateContent.setVisibility(View.GONE);
                mBinding.pbUpdate.setVisibility(View.VISIBLE);
                mBinding.llUpdateButton.setVisibility(View.GONE);
                mBinding.tvUpdateCancelUpdating.setVisibility(View.VISIBLE);
              }

              @Override
              public void onNext(@NonNull Integer integer)
              {
                mBinding.pbUpdate.setProgress(integer);
              }

              @Override
              public void onError(@NonNull Throwable e)
              {
                Log.i(TAG, "onError: " + e.getMessage());

                // Errors whose text contains closed show no toast, and the layout is reset either
                // way.
                if (!e.toString().contains("closed"))
                {
                  ToastUtils.showToast("更新失败，请重试");
                }
                // 下载失败，恢复页面
                resetDialog();

              }

              @Override
              public void onComplete()
              {
                // Only onFailure with closed in the error text calls onComplete. A successful
                // download ends without it, so the dialog stays open with the install buttons.
                dismiss();
              }
            });

  }

  /**
   * 下载apk
   */
  private void downloadApk(String url, ObservableEmitter<Integer> emitter)
  {
    // A new client for each download, with 180 second connect and read timeouts.
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build();
    Request request = new Request.Builder()
            .url(url)
            .addHeader("Accept-Encoding", "application/octet-stream")
            .addHeader("Accept-Encoding", "*")
            .build();
    // Stored so the cancel popup can cancel this request.
    call = client.newCall(request);

    call.enqueue(new Callback()
    {
      @Override
      public void onFailure(Call call, IOException e)
      {
        Log.i(TAG, "下载异常: " + e.getMessage());
        // A failure whose text mentions closed counts as completion, which dismisses the dialog;
        // any other failure goes to onError.
        if (e.toString().contains("closed"))
        {
          emitter.onComplete();
        } else
        {
          emitter.onError(e);
        }
      }

      @Override
      public void onResponse(Call call, @NonNull Response response) throws IOException
      {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // An error reply (e.g. 404) is a failed download, not an APK to install.
        if (!response.isSuccessful() || response.body() == null)
        {
          // Ends the stream with an error before any file is created, so the subscriber resets the
          // layout.
          emitter.onError(null);
          Log.i(TAG, "onResponse: code == " + response.code() + ", no APK");
          return;
        }
        try
        {
          is = response.body().byteStream();
          // Always the same path, so each download overwrites the previous APK.
          file = createFile();
          fos = new FileOutputStream(file);
          long total = response.body().contentLength();
          long sum = 0;
          while ((len = is.read(buf)) != -1)
          {
            fos.write(buf, 0, len);
            sum += len;
            // Percent of contentLength: 250000 of 1000000 bytes gives 25. When the length is
            // unknown, contentLength is -1 and the value comes out negative.
            int progress = (int) (sum * 1.0f / total * 100);
            emitter.onNext(progress);
          }
          fos.flush();

          // Launches the installer from the callback thread right after the flush, before the
          // streams are closed in finally.
          installApk(mContext);

          Handler handler = new Handler(Looper.getMainLooper());
          // The relabelling touches views, so it is posted to the main thread.
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              mBinding.tvUpdateTips.setText("下载已完成，请安装");
              // In forced mode the in-progress button becomes the install button. Otherwise the
              // two-button row returns with confirm relabelled, so onClick installs.
              if (isForce)
              {
                mBinding.tvUpdateCancelUpdating.setText("继续安装");
              } else
              {
                mBinding.llUpdateButton.setVisibility(View.VISIBLE);
                mBinding.tvUpdateCancel.setText("取消升级");
                mBinding.tvUpdateConfirm.setText("继续安装");
                mBinding.tvUpdateCancelUpdating.setVisibility(View.GONE);

              }
            }
          });

        } catch (Exception e)
        {
          e.printStackTrace();
          Log.i(TAG, "onResponse:" + e.getMessage());
          emitter.onError(e);
        } finally
        {
          try
          {
            if (is != null)
            {
              is.close();
            }
            if (fos != null)
            {
              fos.close();
            }
          } catch (Exception e)
          {
            Log.i(TAG, "onResponse: " + e.getMessage());
            e.printStackTrace();
          }

        }
      }
    });
  }

  /**
   * 安装apk文件
   */
  private void installApk(Context context)
  {
    Log.i(TAG, "下载完成，安装apk");
    // The authority is the package name plus .fileProvider, and it must match a FileProvider the
    // app declares whose paths cover the files directory.
    Uri uri = FileProvider.getUriForFile(context, mContext.getPackageName() + ".fileProvider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // From Android 7.0 a file URI can't be passed to another app, so a content URI with a
    // temporary read grant is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
    } else
    {
      // Before 7.0 the installer reads the file path itself, so the file in the private files
      // directory must be readable by it.
      file.setReadable(true, false);
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    }
    context.startActivity(intent);
  }

  /**
   * 创建apk文件
   */
  private File createFile()
  {
    // The app's internal files directory, which needs no storage permission.
    String fileDir = mContext.getFilesDir().getPath();
    Log.i(TAG, "createFile: fileDir=" + fileDir);

    return new File(fileDir, "cloud_computer.apk");
  }

}
