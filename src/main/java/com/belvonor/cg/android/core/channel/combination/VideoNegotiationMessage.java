package com.belvonor.cg.android.core.channel.combination;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class VideoNegotiationMessage {

    /** 视频通道 */
    public static final int TYPE_VIDEO = 0x01;

    private String UserId;
    private String Token;
    private int Width;
    private int Height;
    private String Resolution; // 实际码流的分辨率大小
    private int Density; // 码流密度
    private int ChannelType;

    public String getResolution() {
        return Resolution;
    }

    public VideoNegotiationMessage(String UserId, String Token, int Width, int Height,
                                   String Resolution, int Density) {
        this.UserId = UserId;
        this.Token = Token;
        this.Width = Width;
        this.Height = Height;
        this.Resolution = Resolution;
        this.Density = Density;
        this.ChannelType = TYPE_VIDEO;
    }

    /**
     * Frame layout is a 2-byte type, a 2-byte length of the UTF-8 JSON in bytes, then the JSON,
     * all big-endian. Gson writes the private instance fields under their own names, so renaming
     * a field changes the key sent on the wire.
     */
    public byte[] toBuff() {
        byte[] json = new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(json.length + 4).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) TYPE_VIDEO)
                .putShort((short) json.length)
                .put(json)
                .array();
    }

}
