/*
 * Base for a video stream connection to one server address. Subclasses implement open, close and
 * onPackageReceived; PackageReader calls onPackageReceived for each package it reads, and the
 * socket and reader fields are left for subclasses to set. The constructor rejects a missing
 * address, an out-of-range port or a null queue up front. The status listener set here is the one
 * PackageReader reports read errors to.
 */
package com.belvonor.cg.android.core.channel.video;

import java.net.Socket;
import java.security.InvalidParameterException;
import java.util.concurrent.BlockingQueue;

public abstract class VideoConnection {

    protected Socket socket = null;
    protected PackageReader reader = null;
    protected final String server_ip;
    protected final int server_port;
    protected BlockingQueue<byte[]> frameQueue;
    /**
     * Null by default; PackageReader checks for null before reporting an error, so a connection
     * can run without a listener.
     */
    protected VideoChannelStatusListener videoChannelStatusListener  = null;

    public VideoConnection(String ip, int port, BlockingQueue<byte[]> queue) {
        if (ip == null || ip.isEmpty()) throw new InvalidParameterException("IP is null.");
        // Ports 0 through 65535 pass, so 0 is accepted while -1 or 65536 throw;
        // InvalidParameterException is unchecked, so callers are not forced to catch it.
        if (port < 0 || port > 65535) throw new InvalidParameterException("Port out of range.");
        if (queue == null) throw new InvalidParameterException("frameQueue is null.");
        server_ip = ip;
        server_port = port;
        frameQueue = queue;
    }


    public void setVideoChannelStatusListener(VideoChannelStatusListener listener) {
        this.videoChannelStatusListener = listener;
    }

    public PackageReader getReader() {
        return reader;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * java.net.Socket keeps isConnected() true after close once it has connected, so a closed
     * socket is checked too. A null socket counts as not connected.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public abstract boolean open();

    public abstract void onPackageReceived(byte[] packageData);

    public abstract void close();



    /**
     * Callback that takes one block of video bytes; it is visible only within this package.
     */
    interface VideoDataCallback {
        void onVideoData(byte[] videoData);
    }
}
