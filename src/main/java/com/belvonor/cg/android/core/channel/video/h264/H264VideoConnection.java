/*
 * Opens a TCP connection to the video server and runs an H264PackageReader for it on a new thread.
 * Each package passed to onPackageReceived is split into NAL units, which are put on the shared
 * frameQueue in stream order for a consumer to take. open must succeed before close, because close
 * uses the reader and socket that open creates. close also notifies any status listener.
 */
package com.belvonor.cg.android.core.channel.video.h264;

import com.belvonor.cg.android.core.channel.video.VideoConnection;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;

public class H264VideoConnection extends VideoConnection {

    private static final String TAG = "H264VideoConnection";
    private final static boolean DBG = false;

    public H264VideoConnection(String server_ip, int server_port, BlockingQueue<byte[]> frameQueue) {
        super(server_ip, server_port, frameQueue);
    }

    @Override
    public boolean open() {
        try {
            socket = new Socket();
            // Disables Nagle's algorithm so small writes on this socket are sent without being
            // coalesced.
            socket.setTcpNoDelay(true);
            // The connect timeout is 5000 ms; a timeout arrives as an IOException and makes open
            // return false.
            socket.connect(new InetSocketAddress(server_ip, server_port), 5000);
            reader = new H264PackageReader(this, socket.getInputStream());
            // The reader is given this connection and the socket's input stream, and it runs on
            // its own unnamed thread.
            new Thread(reader).start();

            try {
                // open waits 100 ms before reporting success; an interrupt during the wait is
                // ignored.
                Thread.sleep(100);
            } catch (Exception e) {
                //Ignore
            }
            return true;
        } catch (UnknownHostException e) {
            LogUtils.eTag(TAG, "open fail, unknown host");
        } catch (IOException e) {
            LogUtils.eTag(TAG, "open fail: " + e.toString());
        }
        return false;
    }

    @Override
    public void close() {
        // The reader's connected flag is cleared before the socket closes, and closing the socket
        // unblocks any read still waiting on it.
        reader.setConnected(false);
        try {
            Thread.sleep(1000);
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The listener is notified even when the sleep or the socket close threw.
        if (videoChannelStatusListener != null) {
            videoChannelStatusListener.onClose();
        }
    }

    @Override
    public void onPackageReceived(byte[] buffer) {
        // forEachOrdered keeps the NAL units in stream order. put blocks while the queue is full,
        // which stalls the calling thread. An interrupted put loses that one unit, and the
        // remaining units are still queued.
        CodecUtil.splitH264(buffer).stream().forEachOrdered(singleBuffer -> {
            try {
                frameQueue.put(singleBuffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }


}
