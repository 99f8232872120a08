/*
 * Builds a video result that toJson turns into JSON: either a bare code, or a videoID with code
 * left at its 200 default. toString adds videoID only when it is non-empty, so TakeVideoObj(500)
 * prints TakeVideoObj{code=500}.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * 视频拍摄结果对象
 */
public class TakeVideoObj {

    private int code = 200;//:200,录像成功

    private String videoID;//视频ID

    public TakeVideoObj(int code) {
        this.code = code;
    }

    public TakeVideoObj(String videoID) {
        this.videoID = videoID;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TakeVideoObj{");
        sb.append("code=" + code);
        if (!TextUtils.isEmpty(videoID)) {
            sb.append(", videoID='" + videoID + "'");
        }

        sb.append('}');
        return sb.toString();
    }
}
