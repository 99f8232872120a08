/*
 * Parses a message's load as JSON into the push rtmpid and the picture width and height. Keys
 * missing from the JSON leave null or 0, and each fromMsg call builds a new Gson.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

/**
 * 打开摄像头预览：推流的 rtmpid 与画面宽高。
 */
public class OpenCameraPreview {
    public String rtmpid;
    public int width;
    public int height;

    public String getRtmpid() {
        return rtmpid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns null for an empty load.
     */
    public static OpenCameraPreview fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), OpenCameraPreview.class);
    }
}
