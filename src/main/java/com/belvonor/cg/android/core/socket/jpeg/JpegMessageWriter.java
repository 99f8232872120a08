/*
 * Sends messages over a socket stream from a single background thread, taking them from an
 * unbounded queue that any thread can fill. run polls with a 10 second timeout, so the loop
 * rechecks its running flag at least that often even when idle. Each message is framed as a
 * big-endian header of type and load length followed by the load. A message whose load length is
 * zero, a failed write or an interrupt stops the loop and closes the owning connection, which
 * sleeps one second on this thread first.
 */
package com.belvonor.cg.android.core.socket.jpeg;

import com.belvonor.cg.android.core.message.Message;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JpegMessageWriter implements Runnable{
    private final static boolean DBG = false;
    private final static String TAG = "JpegMessageWriter";

    private JpegDataConnection mConnection;

    private boolean isConnect = false;

    private OutputStream mOutputStream;

    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();

    public JpegMessageWriter(JpegDataConnection connection, OutputStream outputStream) {
        this.mConnection = connection;
        this.mOutputStream = outputStream;
        isConnect = true;
    }


    /**
     * offer never blocks on a LinkedBlockingQueue with no capacity limit, so callers are never
     * held up by a slow socket.
     */
    public void writeMessage(final Message message) {
        queue.offer(message);
    }

    @Override
    public void run() {
        while (isConnect) {
            Message message;
            try {
                message = queue.poll(10, TimeUnit.SECONDS);
                if (message != null) {
                    // An empty message ends the channel
                    if (message.getLoadLength() == 0) {
                        isConnect = false;
                        mConnection.close();
                        break;
                    }
                    LogUtils.dTag(TAG, "run: message "+message.getMsgType());
                    LogUtils.dTag(TAG, "run: message "+message.getLoadLength());
                    mOutputStream.write(getMessageBuffer(message));
                    mOutputStream.flush();
                    // Waits 100 ms after each message before sending the next one.
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                LogUtils.eTag(TAG, "Write negotiation message fail.");
                // A failed write or an interrupt ends the channel; the rest of the picture can't
                // follow.
                isConnect = false;
                mConnection.close();
            }
        }
    }

    /**
     * The header length comes from getLoadLength while the buffer is sized from the actual load;
     * for example, type 3 with a 10-byte load and load length 10 gives 14 bytes: 00 03, 00 0A,
     * then the load.
     */
    private byte[] getMessageBuffer(Message message) throws IOException {
        final short msgType = message.getMsgType();
        final short msgLoadLength = message.getLoadLength();
        final byte[] load = message.getLoad();


        ByteBuffer byteBuf = ByteBuffer.allocate(4 + load.length).order(ByteOrder.BIG_ENDIAN)
                .putShort(msgType)
                .putShort(msgLoadLength)
                .put(load);

        return byteBuf.array();
    }

    public void close() {

    }
}
