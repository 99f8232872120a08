/*
 * Sends the negotiation message's toBuff bytes once, in a single write, when run executes. An
 * IOException is only logged and is not passed on to the connection.
 */
package com.belvonor.cg.android.core.channel.combination.video;

import com.belvonor.cg.android.core.channel.combination.VideoNegotiationMessage;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;

public class VideoMessageWriter implements Runnable {
    private static final String TAG = VideoMessageWriter.class.getName();
    private static final boolean DBG = false;

    private VideoConnection mVideoConnection;
    private OutputStream mOutputStream;
    private VideoNegotiationMessage mVideoNegotiationMessage;

    /**
     * The negotiation message must be non-null by the time run executes, because run calls toBuff
     * on it first.
     */
    public VideoMessageWriter(VideoConnection videoConnection, OutputStream os, VideoNegotiationMessage mVideoNegotiationMessage) {
        LogUtils.iTag(TAG, "create VideoMessageWriter");
        this.mVideoConnection = videoConnection;
        this.mOutputStream = os;
        this.mVideoNegotiationMessage = mVideoNegotiationMessage;
    }

    //协商开启显示通道
    @Override
    public void run() {
        try {
            byte[] toBuff = mVideoNegotiationMessage.toBuff();
            // No flush is called here, so any buffering depends on the stream passed in.
            mOutputStream.write(toBuff);
            new Gson().toJson(mVideoNegotiationMessage);
            LogUtils.iTag(TAG, "显示通道发送建连报文。清晰度：" + mVideoNegotiationMessage.getResolution());
            LogUtils.dTag(TAG, "run: toBuff = " + CodecUtil.bytesToHex(toBuff));
        } catch (IOException e) {
            LogUtils.eTag(TAG, "Write negotiation message fail.");
        }
    }

    public void close() {//关闭显示通道的写线程
    }
}
