// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): the reply channel of a handler; only the members this app calls.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
