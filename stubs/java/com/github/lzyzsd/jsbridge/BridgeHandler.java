// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a named handler the page can call; only the members this app calls.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
