/*
 * Checks for an app update by sending the installed version code and name, with the saved token,
 * to the version endpoint and acting on the reply asynchronously. The listener learns of failure
 * (no token, a non-200 reply, an empty body or a network error), of being on the latest version,
 * or of success once UpdateDialog has been shown with the version name, notes, force flag and
 * download link.
 */
package com.belvonor.cloudphone.utils;

import android.app.Activity;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.VersionUpdateReq;
import com.belvonor.cloudphone.data.VersionUpdateRes;
import com.belvonor.cloudphone.ui.dialog.UpdateDialog;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 检查更新：把当前版本发给服务器，有新版本时弹出 UpdateDialog。
 */
public class UpdateUtils {

    private static final String TAG = "UpdateUtils";

    public interface OnRequestListener {
        void onRequestFail();

        void onLatest();

        void onRequestSuccess();
    }

    public static void checkUpdate(Activity activity, OnRequestListener listener) {
        Token token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        // Without a token no request is made, and failure is reported at once on the calling
        // thread.
        if (token == null) {
            listener.onRequestFail();
            return;
        }
        VersionUpdateReq req = new VersionUpdateReq(AppUtils.getAppVersionCode(), AppUtils.getAppVersionName());
        ApiClient.getClient().create(PhoneService.class)
                .versionUpdate(token.getJWT(), req)
                .enqueue(new Callback<VersionUpdateRes>() {
                    @Override
                    public void onResponse(Call<VersionUpdateRes> call, Response<VersionUpdateRes> response) {
                        VersionUpdateRes res = response.body();
                        LogUtils.iTag(TAG, "检查更新 code: " + response.code());
                        // A 200 whose body is missing or could not be read is treated like any
                        // other failure.
                        if (response.code() != 200 || res == null) {
                            listener.onRequestFail();
                        } else if (res.is_latest) {
                            listener.onLatest();
                        } else if (!activity.isFinishing()) {
                            UpdateDialog.getInstance(activity, res.version_name, res.content, res.is_force, res.download_url).show();
                            listener.onRequestSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Call<VersionUpdateRes> call, Throwable t) {
                        LogUtils.eTag(TAG, "检查更新失败：" + t.getMessage());
                        listener.onRequestFail();
                    }
                });
    }
}
