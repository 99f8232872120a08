/*
 * Decodes a Message's JSON payload into the rtmpSvr string; an absent key leaves it null.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

/**
 * 通知拍摄视频
 */
public class TakeVideo {

    public String rtmpSvr;

    public static TakeVideo fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), TakeVideo.class);
    }

}
