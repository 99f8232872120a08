/*
 * Opens a one-way TCP connection for sending queued messages, with no reader and no proxy. open
 * connects with a 5000 ms timeout and starts a JpegMessageWriter on its own thread, and
 * writeMessage hands messages to that writer's queue. close asks the writer to close, waits one
 * second, and then closes the socket. The writer also calls close itself when it ends the channel.
 */
package com.belvonor.cg.android.core.socket.jpeg;

import com.belvonor.cg.android.core.message.Message;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

public class JpegDataConnection {
    private static final String TAG = JpegDataConnection.class.getName();
    private final static boolean DBG = false;

    private final String server_ip;
    private final int server_port;

    private Socket socket = null;

    private JpegMessageWriter  writer = null;

    private boolean isNeedClose = false;

    /**
     * Uses the same IP and port checks as the control connection.
     */
    public JpegDataConnection(final String ip, final int port) {

        if (ip == null || ip.isEmpty()) {
            throw new InvalidParameterException("IP is null.");
        }
        if (port < 0 || port > 65535) {
            throw new InvalidParameterException("Port out of range.");
        }
        server_ip = ip;
        server_port = port;

        isNeedClose = false;
    }

    public void setNeedClose(boolean isClose) {
        isNeedClose = isClose;
    }

    /**
     * Returns false on any connect failure without retrying; the socket field then holds the
     * unconnected socket.
     */
    public boolean open() {
        LogUtils.iTag(TAG, "Connection open jpeg channel, ip:" + server_ip + ", port: " + server_port);

        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(server_ip, server_port), 5000);

            writer = new JpegMessageWriter(this, socket.getOutputStream());

            new Thread(writer).start();

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }

            return true;
        } catch (UnknownHostException e) {
            LogUtils.eTag(TAG, "open fail, unknown host");
        } catch (IOException e) {
            LogUtils.eTag(TAG, "open fail: " + e.toString());
        }

        return false;
    }

    public void close() {
        LogUtils.iTag(TAG, "Connection close jpeg channel.");

        // The writer loop keeps polling its queue until it stops itself through the end marker or
        // an error.
        if (writer != null ) {
            writer.close();
        }

        try {
            Thread.sleep(1000);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Messages sent before a successful open are silently dropped because there is no writer to
     * queue them.
     */
    public void writeMessage(final Message message) {
        if (writer != null) {
            LogUtils.dTag(TAG, "writeMessage: ");
            writer.writeMessage(message);
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

}
