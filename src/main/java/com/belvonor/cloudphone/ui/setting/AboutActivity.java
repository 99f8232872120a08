/*
 * Shows the about screen: version text, a QR image, a privacy page, an update check, and a toolbar
 * share button that sends the QR image through the WeChat SDK. initData wires every view and calls
 * regToWx, which creates and registers the api field. sendRequestToWx uses that field, so sharing
 * only works after initData has run. The share click first scans the installed-package list in
 * isInstallWx and shows a toast instead of sharing when the WeChat package is absent.
 */
package com.belvonor.cloudphone.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;
import com.belvonor.cloudphone.ui.widget.ReuseLayout;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.belvonor.cloudphone.utils.UpdateUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AboutActivity extends BaseActivity {

    /**
     * Set by regToWx during initData and dereferenced in sendRequestToWx, so a share must not be
     * sent before initData.
     */
    private IWXAPI api;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.about_activity_toolbar_title);
        // The install check runs on every press rather than once, so installing the app while this
        // screen is open is picked up.
        setToolbarRightImageView(R.mipmap.about_share_icon, view -> {
            if (isInstallWx()) {
                //发送请求到微信
                sendRequestToWx(0);
            } else {
                ToastUtils.showToast(R.string.about_un_install_wx);
            }
        });

        // 版本信息
        TextView phoneVersionTextView = findViewById(R.id.about_phone_ver);
        ReuseLayout companyMessageTextView = findViewById(R.id.about_copyright_tv);
        ReuseLayout openSourceTextView = findViewById(R.id.about_license_tv);
        // 用于显示二维码图片
        ImageView imageView = findViewById(R.id.about_image);
        RelativeLayout checkUpdate = findViewById(R.id.about_check_update);
        checkUpdate.setOnClickListener(v -> {
            // onRequestSuccess is left empty, so this listener shows nothing of its own when a
            // check succeeds; only failure and already-latest results produce a toast.
            UpdateUtils.checkUpdate(AboutActivity.this, new UpdateUtils.OnRequestListener() {
                @Override
                public void onRequestFail() {
                    ToastUtils.showToast("更新失败，请重试");
                }

                @Override
                public void onLatest() {
                    ToastUtils.showToast("已是最新版");
                }

                @Override
                public void onRequestSuccess() {

                }
            });
        });

        findViewById(R.id.privacy_protocol).setOnClickListener(view -> {
            Intent toView = new Intent(this, WebViewActivity.class);
            toView.putExtra("web_url",
                    "file:///android_asset/PrivacyProtocol.html");
            startActivity(toView);
        });

        // Registration runs in initData, before any share click can reach sendRequestToWx.
        regToWx();

        // Glide only displays the drawable here; sendRequestToWx decodes the same drawable again
        // for the shared image.
        Glide.with(this).load(R.drawable.about_scan).into(imageView);

        //设置当前版本
        String currentVer = String.format(getResources().getString(com.belvonor.cloudphone.R.string.about_activity_app_description),
                AppUtils.getAppVersionName(), AppUtils.getAppVersionCode());
        // The resource format string takes the version name first and the version code second,
        // e.g. name 1.2.0 and code 12 fill its two placeholders in that order.
        phoneVersionTextView.setText(currentVer);

        openSourceTextView.setOnClickListener(v -> {
            ToastUtils.showToast("暂未开放");
        });

        companyMessageTextView.setOnClickListener(v -> {
            ToastUtils.showToast("暂未开放");
        });
    }

    /**
     * 发送图片到微信
     *
     * @param flag WXSceneTimeline（朋友圈）和WXSceneSession（朋友）
     */
    public void sendRequestToWx(int flag) {
        // A full Bitmap is decoded from the drawable on each call and wrapped as the image
        // payload.
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.about_scan);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.description = "机敏云手机";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current millisecond clock makes each transaction id distinct, e.g. a clock of 1234
        // gives "img1234".
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // flag is passed straight through as the target scene; the toolbar click passes 0.
        req.scene = flag;
        // The boolean result of sendReq is only logged, so a refused request shows the user
        // nothing.
        LogUtils.iTag("BaseActivity", "sendRequestToWx: sendReq:" + api.sendReq(req));
    }

    private void regToWx() {
        // The same id string is used for createWXAPI and registerApp; the true argument asks the
        // SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        boolean registerApp = api.registerApp("YOUR_WX_APP_ID");
        LogUtils.iTag("BaseActivity", "regToWx: " + registerApp);
    }

    private boolean isInstallWx() {
        // An AtomicBoolean is used because the forEach lambda cannot assign a local variable;
        // everything runs on the calling thread.
        AtomicBoolean isInstall = new AtomicBoolean(false);

        // Flag 0 asks for basic package info only. Matching is by exact package name, and a null
        // list counts as not installed.
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            packageInfos.forEach(packageInfo -> {
                if (packageInfo.packageName.equals("com.tencent.mm")) {
                    isInstall.set(true);
                }
            });
        }
        LogUtils.dTag("BaseActivity", "isInstallWx: " + isInstall.get());
        return isInstall.get();
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
