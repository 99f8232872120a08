// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): the WebViewClient paired with a BridgeWebView; only the members this app calls.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

/** A plain WebViewClient; the bridge itself lives in BridgeWebView's JavaScript interface. */
public class BridgeWebViewClient extends WebViewClient {

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
