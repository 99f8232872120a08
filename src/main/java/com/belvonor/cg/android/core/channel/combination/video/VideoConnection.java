/*
 * Abstract base for one video connection. The constructor validates and stores the server
 * endpoint, the target Surface with its size, and the negotiation message. Subclasses supply open,
 * close, isConnected, onMessage and gateway handling, using the shared decoder, reader, writer and
 * raw frame queue. The cbVideoOpen, cbVideoClose and cbVideoError helpers forward state changes to
 * the status listener, and any event raised before setVideoChannelStatusListener is silently lost.
 */
package com.belvonor.cg.android.core.channel.combination.video;

import android.view.Surface;

import com.belvonor.cg.android.core.channel.combination.VideoNegotiationMessage;
import com.belvonor.cg.android.core.message.Message;

import java.security.InvalidParameterException;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class VideoConnection {
    private static final String TAG = VideoConnection.class.getSimpleName();
    private static final boolean DBG = false;

    protected String mIP;
    protected int mPort;

    protected Surface mSurface;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    protected VideoDecoder mVideoDecoder;
    protected VideoMessageReader mReader;
    protected VideoMessageWriter mWriter;

    protected VideoChannelStatusListener mVideoChannelStatusListener;
    /**
     * An unbounded LinkedBlockingQueue, so put never waits for capacity; it holds raw byte arrays
     * shared with subclasses.
     */
    protected LinkedBlockingQueue<byte[]> rawFrameQueue = new LinkedBlockingQueue<>();
    protected VideoNegotiationMessage mVideoNegotiationMessage;

    protected String gateway_address;
    protected int gateway_port;

    /**
     * Bounds are inclusive: port 0 to 65535, width 0 to 4096 and height 0 to 8192, so width 4096
     * passes and 4097 throws. An empty IP also throws, while the negotiation message is stored
     * without a null check.
     */
    public VideoConnection(String ip, int port, Surface surface, int width, int height, VideoNegotiationMessage mVideoNegotiationMessage) {
        if (ip == null || ip.isEmpty()) {
            throw new InvalidParameterException("IP is null.");
        }
        if (port < 0 || port > 65535) {
            throw new InvalidParameterException("Port out of range.");
        }
        if (surface == null) {
            throw new InvalidParameterException("Surface is null.");
        }
        if (width < 0 || width > 4096) {
            throw new InvalidParameterException("Surface width out of range.");
        }
        if (height < 0 || height > 8192) {
            throw new InvalidParameterException("Surface height out of range.");
        }
        mIP = ip;
        mPort = port;
        mSurface = surface;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        this.mVideoNegotiationMessage = mVideoNegotiationMessage;
    }

    /**
     * Null is rejected, so this method cannot clear a listener; the null checks in the cb helpers
     * only cover the case where no listener was ever set.
     */
    public void setVideoChannelStatusListener(VideoChannelStatusListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("VideoChannelStatusListener is null.");
        }
        mVideoChannelStatusListener = listener;
    }

    public String getIP() {
        return mIP;
    }

    public int getPort() {
        return mPort;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    public VideoNegotiationMessage getVideoNegotiationMessage() {
        return mVideoNegotiationMessage;
    }

    /**
     * 连接是否建立
     */
    public abstract boolean isConnected();

    public abstract void open();

    public abstract void close();

    public abstract void onMessage(Message message);

    public abstract void setGatewayIpAndPort(String gateway_address, int gateway_port);

    public void cbVideoOpen() {
        if (mVideoChannelStatusListener != null) {
            mVideoChannelStatusListener.videoOpen();
        }
    }

    public void cbVideoClose() {
        if (mVideoChannelStatusListener != null) {
            mVideoChannelStatusListener.videoClose();
        }
    }

    /**
     * The error code is passed through unchanged to videoError.
     */
    public void cbVideoError(int errCode) {
        if (mVideoChannelStatusListener != null) {
            mVideoChannelStatusListener.videoError(errCode);
        }
    }
}
