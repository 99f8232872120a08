package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.belvonor.cg.android.core.message.Message;
import com.blankj.utilcode.util.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 监听服务端数据
 */

public class MessageReader implements Runnable {

    private final static String TAG = "com.belvonor.cg.android.core.socket.MessageReader";
    private static final boolean DBG = false;
    private final DataInputStream stream;
    private final TCPLongConnection connection;
    private volatile boolean connected = true;
    /**
     * Only the run thread reads or writes this, so it is not volatile.
     */
    private boolean isFirstMsg = true;
    private volatile boolean isEncryptMsg = true;

    /**
     * One static thread is shared by all readers. Dispatched messages run one at a time, in
     * arrival order.
     */
    private final static Executor POOL = Executors.newFixedThreadPool(1);


    public MessageReader(TCPLongConnection connection, InputStream stream) {

        this.connection = connection;
        this.stream = new DataInputStream(stream);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isEncryptMsg() {
        return isEncryptMsg;
    }

    public void setEncryptMsg(boolean encryptMsg) {
        isEncryptMsg = encryptMsg;
    }

    @Override
    public void run() {

        try {
            while (isConnected()) {
                Message message;
                // The first frame is always read in plain form, whatever isEncryptMsg says. This
                // matches the writer sending its first message unencrypted.
                if (isFirstMsg) {
                    message = readMessage();
                    isFirstMsg = false;
                } else {
                    if (isEncryptMsg()) {
                        message = readEncryptMessage();
                    } else {
                        message = readMessage();
                    }
                }

                // 握手消息直接处理，其余消息交给线程池分发
                if (message.getMsgType() == 2) {
                    connection.onControlMsg(message);
                    Thread.sleep(1);
                } else {
                    POOL.execute(() -> connection.onMessage(message));
                }
            }
        } catch (Exception e) {
            String error = e.toString();
            LogUtils.eTag(TAG, "Error in reading: " + error);
            // A socket closed from another thread counts as a normal shutdown and is not reported.
            // Any other exception ends the loop too, but is passed to errorOnRead.
            if (!error.contains("Socket closed")) {
                connection.errorOnRead(e);
            }
        }
    }

    /**
     * 1.读取byte[] 数据
     * 2.转byte[] -> message
     *
     * @return {@link Message}
     * @throws IOException
     */
    private Message readMessage() throws IOException {
        // DataInputStream reads big-endian, so both header fields fall in 0..65535. A frame
        // declaring length 7 is 4 + 7 = 11 bytes on the wire.
        int type = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        byte[] value = new byte[length];
        // End of stream in mid-frame throws EOFException, which ends the loop. A zero length gives
        // an empty value.
        for (int i = 0; i < value.length; i++) {
            value[i] = stream.readByte();
        }

        LogUtils.iTag(TAG, "readMessage:  type: " + type +
                " length: " + length + " value: " + CodecUtil.bytesToHex(value));
        return MessageParser.parse(type, length, value);
    }

    private Message readEncryptMessage() throws IOException {
        // Encrypted frames have only a 2-byte length prefix. The type and length sit inside the
        // ciphertext.
        int length = stream.readUnsignedShort();
        byte[] data = new byte[length];
        for (int i = 0; i < data.length; i++) {
            data[i] = stream.readByte();
        }
        data = connection.decrypt(data);
        // 解密后的消息格式仍然是: | type 2 byte | length 2 byte | value length byte |
        short type = (short) (((data[0] & 0xff) << 8) + (data[1] & 0xff));
        short valueLength = (short) (((data[2] & 0xff) << 8) + (data[3] & 0xff));
        // The value is every byte after the 4-byte header, whatever valueLength says.
        byte[] value = Arrays.copyOfRange(data, 4, data.length);
        if (type != 17) {
            LogUtils.iTag(TAG, "decrypted message: type: " + type);
        }
        return MessageParser.parse(type, valueLength, value);
    }

}
