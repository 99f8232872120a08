/*
 * Writes the outbound side of an audio channel. run sends the negotiation message once, and each
 * AAC frame later delivered through onAacFrame is written with a 4-byte little-endian length
 * prefix. isFirstMsg holds frames back until that handshake write succeeds, and after close clears
 * connected and drops the stream, frames are discarded with a log line.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import com.belvonor.cg.android.core.channel.combination.AudioNegotiationMessage;
import com.belvonor.cg.android.core.channel.combination.audio.AAC.AacEncoder;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 描述: 音频消息发送者
 *
 */
public class AudioMessageWriter implements Runnable, AacEncoder.EncoderListener {

    private static final String TAG = "AudioMessageWriter";
    private static final boolean DBG = false;

    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a close on another thread is seen by run and onAacFrame.
     */
    private volatile boolean connected = true;
    private boolean isFirstMsg = true;

    private AudioConnection mAudioConnection;
    private DataOutputStream mDataOutputStream;
    private AudioMessageListener mMessageListener;
    private AudioNegotiationMessage mAudioNegotiationMessage;

    public AudioMessageWriter(AudioConnection connection, OutputStream outputStream, AudioNegotiationMessage negotiationMessage) {
        this.mAudioConnection = connection;
        this.mDataOutputStream = new DataOutputStream(outputStream);
        this.mAudioNegotiationMessage = negotiationMessage;
    }

    public void setMessageListener(AudioMessageListener mMessageListener) {
        this.mMessageListener = mMessageListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 关闭消息发送器
     */
    public void close() {
        LogUtils.iTag(TAG, "关闭音频写入通道。");
        // Clearing the flag before closing the stream makes later onAacFrame calls return at the
        // isConnected check; the null check turns a second close into a no-op.
        setConnected(false);
        try {
            if (mDataOutputStream != null) {
                mDataOutputStream.close();
                mDataOutputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            LogUtils.iTag(TAG, "音频通道发送握手报文，Message: " + CodecUtil.bytesToHex(mAudioNegotiationMessage.toBuff()));
            // The loop body runs at most once because a successful write clears isFirstMsg. If the
            // write throws, isFirstMsg stays true, so onAacFrame keeps dropping frames after
            // onError.
            while (isConnected() && isFirstMsg) {
                mDataOutputStream.write(mAudioNegotiationMessage.toBuff());
                isFirstMsg = false;
                if (mMessageListener != null) {
                    mMessageListener.onSendHandshake();
                }
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "AudioMessageWriter write Exception, " + e.getMessage());
            if (mMessageListener != null) {
                mMessageListener.onError();
            }
        }
    }

    @Override
    public void onAacFrame(byte[] frame) {
        // Frames that arrive before run has written the handshake are dropped, not buffered.
        if (isFirstMsg) {
            LogUtils.eTag(TAG, "音频通道还没有建立，音频数据发送失败。");
            return;
        }

        if (!isConnected()) {
            LogUtils.eTag(TAG, "音频通道链接断开，音频数据发送失败。");
            return;
        }

        if (mDataOutputStream == null) {
            LogUtils.eTag(TAG, "音频通道还没有建立，音频数据发送失败，mDataOutputStream == null。");
            return;
        }

        try {
            // Prefix and payload are merged so that each frame goes out in a single write call. A
            // 300-byte frame becomes 304 bytes.
            // 创建一个新的缓冲区用于存放长度信息和音频数据包
            byte[] packetWithLength = new byte[4 + frame.length];

            // 将长度信息写入缓冲区
            byte[] lengthBuffer = new byte[4];
            intToBuffer(frame.length, lengthBuffer);
            System.arraycopy(lengthBuffer, 0, packetWithLength, 0, 4);

            // 将音频数据包写入缓冲区
            System.arraycopy(frame, 0, packetWithLength, 4, frame.length);

            // 发送合并后的数据
            mDataOutputStream.write(packetWithLength);
        } catch (IOException e) {
            // A failed frame write is only logged; connected stays true, so the next frame is
            // written to the same stream again.
            LogUtils.eTag(TAG, "发送音频数据失败，原因：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 将int按小端字节序写入4字节缓冲区
     */
    private static byte[] intToBuffer(int value, byte[] buff) {
        // The least significant byte goes first: 300 (0x12C) becomes 2C 01 00 00.
        buff[3] = (byte) ((value >> 24) & 0xff);
        buff[2] = (byte) ((value >> 16) & 0xff);
        buff[1] = (byte) ((value >> 8) & 0xff);
        buff[0] = (byte) (value & 0xff);
        return buff;
    }

}
