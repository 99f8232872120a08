package com.belvonor.cg.android.core.socket;

import android.util.Log;

import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.belvonor.cg.android.core.message.Message;
import com.blankj.utilcode.util.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 发送控制消息
 */

public class MessageWriter implements Runnable {

    private final static String TAG = "com.belvonor.cg.android.core.socket.MessageWriter";
    private static final boolean DBG = false;
    private final DataOutputStream stream;
    private final TCPLongConnection connection;
    /**
     * The queue is unbounded, so writeMessage never blocks or drops a message.
     */
    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private volatile boolean connected = true;
    private boolean isFirstMsg = true;


    public MessageWriter(TCPLongConnection connection, OutputStream stream) {
        LogUtils.iTag(TAG, "create MessageWriter ");
        this.connection = connection;
        this.stream = new DataOutputStream(stream);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void writeMessage(Message message) {
        queue.offer(message);
    }

    @Override
    public void run() {

        while (isConnected()) {
            try {
                // The 1-second timeout lets the loop see setConnected(false) within about a
                // second, even when nothing is queued.
                Message message = queue.poll(1, TimeUnit.SECONDS);
                if (message != null) {
                    LogUtils.dTag(TAG, "run: message " + message.getMsgType());
                    // Only the first message goes out unencrypted, which is the handshake from
                    // Command.handshake. Every later one is encrypted.
                    if (isFirstMsg) {
                        stream.write(getMessageBuffer(message));
                        stream.flush();
                        isFirstMsg = false;
                    } else {
                        stream.write(getEncryptMessageBuffer(message));
                        // Once written, the message is removed from the connection's cache. The
                        // lookup uses Message.equals.
                        ArrayList<Message> cacheMessage = connection.getCacheMessage();
                        if (cacheMessage.contains(message)) {
                            cacheMessage.remove(message);
                        }

                        stream.flush();
                    }
                    // Pausing 10 ms after each message caps output at about 100 messages per
                    // second.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                LogUtils.eTag(TAG, "Error in writing: " + e.toString());
            } catch (IOException e) {
                LogUtils.eTag(TAG, "Error in writing: " + e.toString());
                // The loop keeps polling after a write error until setConnected(false) is called.
                connection.errorOnWrite(e);
            }
        }
    }

    /**
     * 将数据转为IO流
     * <p>
     * 格式为：类型（short）+ 长度（short）+ 值
     *
     * @param message {@link Message}
     * @return byte[]
     */
    private byte[] getMessageBuffer(Message message) throws IOException {

        short type = message.getMsgType();
        // The header length comes from getLoadLength, but the buffer is sized from the real load.
        // A 10-byte load gives a 14-byte frame.
        short length = message.getLoadLength();
        byte[] value = message.getLoad();

        byte[] dest = ByteBuffer.allocate(4 + value.length).order(ByteOrder.BIG_ENDIAN)
                .putShort(type)
                .putShort(length)
                .put(value)
                .array();
        LogUtils.iTag(TAG, "控制通道握手报文：" + CodecUtil.bytesToHex(dest));
        return dest;
    }

    private byte[] getEncryptMessageBuffer(Message message) throws IOException {

        short type = message.getMsgType();
        short length = message.getLoadLength();
        byte[] value = message.getLoad();

        // 首先将消息组织成 | type 2 byte | length 2 byte | value length byte |
        byte[] dest = ByteBuffer.allocate(4 + value.length).order(ByteOrder.BIG_ENDIAN)
                .putShort(type)
                .putShort(length)
                .put(value)
                .array();
        // 对消息加密
        final byte[] encrypt = connection.encrypt(dest);
        // 最后组织通信协议：| valueLength 2 byte | value |
        dest = ByteBuffer.allocate(encrypt.length + 2).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) encrypt.length)
                .put(encrypt)
                .array();
        Log.d(TAG, "encrypt " + CodecUtil.bytesToHex(dest));
        Log.d(TAG, "encrypt dest.length" + dest.length);
        return dest;
    }
}
