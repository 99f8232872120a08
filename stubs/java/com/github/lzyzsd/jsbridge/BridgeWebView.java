// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebView routing page calls to named Java handlers; only the members this app calls.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page calls {@code WebViewJavascriptBridge.callHandler(name, data, callbackId)}. The named
 * handler runs on the main thread, and its reply reaches the page as
 * {@code window.bridgeCallback(callbackId, data)}.
 */
public class BridgeWebView extends WebView {

    public static final String JS_INTERFACE_NAME = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler == null) {
            handlers.remove(handlerName);
        } else {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Runs the handler registered under handlerName on the calling thread, with data and cb.
     * Returns false when no handler has that name.
     */
    public boolean dispatch(String handlerName, String data, CallBackFunction cb) {
        BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
        if (handler == null) {
            return false;
        }
        handler.handler(data, cb != null ? cb : reply -> { });
        return true;
    }

    private void deliverToPage(String callbackId, String result) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        String js = "window.bridgeCallback && window.bridgeCallback(" + JSONObject.quote(callbackId)
                + ", " + (result == null ? "null" : JSONObject.quote(result)) + ")";
        mainHandler.post(() -> evaluateJavascript(js, null));
    }

    /** Public so the WebView can reach its method by reflection. */
    public class JsInterface {
        @JavascriptInterface
        public void callHandler(String handlerName, String data, String callbackId) {
            mainHandler.post(() -> dispatch(handlerName, data,
                    result -> deliverToPage(callbackId, result)));
        }
    }
}
