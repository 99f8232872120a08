package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

/**
 * There are no SerializedName annotations, so the JSON keys must match these field names exactly,
 * e.g. "UserId" and "Width".
 */
public class  VideoHandshakeMsg {

    public String UserId;
    public int ChannelType;
    public int Width;
    public int Height;

    public VideoHandshakeMsg(String userId, int channelType, int width, int height) {
        UserId = userId;
        ChannelType = channelType;
        Width = width;
        Height = height;
    }

    /**
     * Gson builds the object without calling the four-argument constructor. Missing keys stay null
     * or 0.
     */
    public static VideoHandshakeMsg fromMsg(Message message) {
         return new Gson().fromJson(message.getLoadString(), VideoHandshakeMsg.class);
    }

    @Override
    public String toString() {
        return "VideoHandshakeMsg{" +
                "UserId='" + UserId + '\'' +
                ", ChannelType=" + ChannelType +
                ", Width=" + Width +
                ", Height=" + Height +
                '}';
    }
}
