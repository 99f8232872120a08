/*
 * Reads framed packages from an input stream in a loop and hands each one to its connection on a
 * shared worker thread. Subclasses define the framing in readPackage; run repeats it until the
 * connected flag is found false between reads, or until a read throws. A failure while still
 * connected is reported to the connection's status listener, so owners clear the flag with
 * setConnected(false) before closing the stream to avoid a false error.
 */
package com.belvonor.cg.android.core.channel.video;

import com.blankj.utilcode.util.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class PackageReader implements Runnable {
    private static final String TAG = "PackageReader";
    private static final boolean DBG = false;
    /**
     * Static and single-threaded: every reader in the process shares this one worker, so packages
     * reach onPackageReceived one at a time, in the order they were read.
     */
    private static final Executor POOL = Executors.newFixedThreadPool(1);
    protected final DataInputStream stream;
    protected final VideoConnection connection;
    /**
     * Volatile because another thread clears it to stop the loop; it is only checked between
     * reads, so a readPackage that is blocked keeps the loop alive until it returns or throws.
     */
    private volatile boolean connected = true;

    public PackageReader(VideoConnection conn, InputStream in) {
        this.connection = conn;
        this.stream = new DataInputStream(in);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public void run() {
        try {
            while (isConnected()) {
                byte[] packageData = readPackage();
                POOL.execute(() -> {
                    connection.onPackageReceived(packageData);
                });
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "Error in reading: " + e.getMessage());
            // A read that fails while still connected (a network error, or the server closed the
            // stream) is reported; a close through setConnected(false) is not.
            if (isConnected() && connection.videoChannelStatusListener != null) {
                connection.videoChannelStatusListener.onError();
            }
        }
    }

    protected abstract byte[] readPackage() throws IOException;
}
