/*
 * Loads the URL passed in the "web_url" extra into a JS-bridge WebView and registers three
 * handlers the page can call: finish, getApplicationInfo and jumpLogin. The page can close the
 * screen, ask for the stored JWT, or post TOKEN_UN_VALID on EventBus to report that a login is
 * needed. The title depends on whether the URL is the bundled privacy asset, and the header is
 * hidden when the screen was opened from a notification. Back steps through the WebView history
 * before closing.
 */
package com.belvonor.cloudphone.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

import org.greenrobot.eventbus.EventBus;

public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";

    private BridgeWebView contentWebView;
    private String url;
    /**
     * Read from the "is_click_notification" extra; when true, the header view is hidden.
     */
    private boolean isClickNotification = false;

    @Override
    protected int setLayoutId() {
        // Besides returning the layout, this sets the status bar colour.
        getWindow().setStatusBarColor(getResources().getColor(R.color.head_bg));
        return R.layout.activity_webview;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (null != intent) {
            url = intent.getStringExtra("web_url");
            isClickNotification = intent.getBooleanExtra("is_click_notification", false);
        }
        // url must be non-null here, so a launch without the "web_url" extra throws. Any URL other
        // than the privacy asset gets the internal-test title.
        if (url.equals("file:///android_asset/PrivacyProtocol.html")) {
            setTitleText(R.string.privacy_protocol);
        } else {
            setTitleText(R.string.apply_for_internal_test);
        }

        if (isClickNotification) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }

        LogUtils.iTag(TAG, "url = " + url);

        contentWebView = findViewById(R.id.content_web_view);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.setWebViewClient(new MyBridgeWebViewClient(contentWebView));
        // Closes the activity whatever data the page sends.
        contentWebView.registerHandler("finish", (data, function) -> {
            LogUtils.iTag(TAG, "finish");
            finish();
        });

        contentWebView.registerHandler("getApplicationInfo", (data, function) -> {
            LogUtils.iTag(TAG, "web 传递过来: data == " + data);
            // The token goes only to a page served over https by the host of the page this screen
            // was opened with (the app's own pages), not to a page reached from it on another host.
            Uri page = Uri.parse(String.valueOf(contentWebView.getUrl()));
            // The page must also send data containing "Announcement". If any condition fails, the
            // callback is never answered.
            if (!TextUtils.isEmpty(data) && data.contains("Announcement")
                    && "https".equals(page.getScheme()) && TextUtils.equals(page.getHost(), Uri.parse(url).getHost())) {
                Token token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
                // A missing or invalid token does not answer the page; it posts TOKEN_UN_VALID and
                // closes the screen.
                if (null != token && token.isValid()) {
                    function.onCallBack(token.getJWT());
                } else {
                    EventBus.getDefault().post(new EventMessageInfo(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID));
                    finish();
                }
            }
        });
        // Posts the same login event without checking the token first.
        contentWebView.registerHandler("jumpLogin", (data, function) -> {
            LogUtils.iTag(TAG, "web 调用跳转登录界面。");
            EventBus.getDefault().post(new EventMessageInfo(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID));
            finish();
        });
        contentWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back moves through pages visited inside the WebView and closes the screen only when no
        // history is left.
        if (contentWebView.canGoBack()) {
            contentWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    class MyBridgeWebViewClient extends BridgeWebViewClient {

        public MyBridgeWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Load errors are only logged, and the WebView keeps whatever it shows.
            LogUtils.eTag(TAG, "网页加载报错" + error.getDescription());
        }
    }
}
