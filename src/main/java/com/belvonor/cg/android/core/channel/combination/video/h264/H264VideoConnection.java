/*
 * Opens the video TCP channel, either directly or through a SOCKS proxy when a gateway address is
 * set. Once connected, it wires an H.264 decoder, a message reader and a message writer to the
 * socket streams, and runs each of the three on its own thread. The reader and the decoder share
 * rawFrameQueue, which the decoder polls for frames to draw on the surface. Open failures are
 * reported through cbVideoError codes 0 to 2, and reader errors through code 4. close() tears
 * these parts down in order, then closes the socket.
 */
package com.belvonor.cg.android.core.channel.combination.video.h264;

import android.text.TextUtils;
import android.view.Surface;

import com.belvonor.cg.android.core.channel.combination.VideoNegotiationMessage;
import com.belvonor.cg.android.core.channel.combination.video.VideoConnection;
import com.belvonor.cg.android.core.channel.combination.video.VideoMessageReader;
import com.belvonor.cg.android.core.channel.combination.video.VideoMessageWriter;
import com.belvonor.cg.android.core.message.Message;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class H264VideoConnection extends VideoConnection {
    private static final String TAG = H264VideoConnection.class.getName();

    public static final int CHANNEL_NONE = -1;       // 初始化状态，或者未知状态。
    public static final int CHANNEL_CLOSE = 0;       // 已关闭。
    public static final int CHANNEL_CONNECTED = 1;   // 已连接。
    public static final int CHANNEL_CONNECTING = 2;  // 连接中。
    public static final int CHANNEL_CLOSETING = 3;   // 关闭中。

    private static final boolean DBG = false;

    private Socket mSocket;


    public H264VideoConnection(String ip,
                               int port,
                               Surface surface,
                               int surfaceWidth,
                               int surfaceHeight,
                               VideoNegotiationMessage videoNegotiationMessage) {
        super(ip, port, surface, surfaceWidth, surfaceHeight, videoNegotiationMessage);
    }

    @Override
    public void open() {
        LogUtils.iTag(TAG, "开始链接显示通道socket, ip:" + mIP + ", port: " + mPort);
        try {
            // A null or empty gateway gives a direct socket; otherwise traffic goes through a
            // SOCKS proxy at gateway_address:gateway_port, so setGatewayIpAndPort must be called
            // before open() to take effect.
            if (TextUtils.isEmpty(gateway_address)) {
                mSocket = new Socket();
            } else {
                InetSocketAddress remoteAddr = new InetSocketAddress(gateway_address, gateway_port);
                Proxy genProxy = new Proxy(Proxy.Type.SOCKS, remoteAddr);
                mSocket = new Socket(genProxy);
            }

            // Disables Nagle batching so small writes are sent at once.
            mSocket.setTcpNoDelay(true);

            // Waits at most 5000 ms; on expiry a SocketTimeoutException reaches the IOException
            // branch and becomes error code 2.
            mSocket.connect(new InetSocketAddress(getIP(), getPort()), 5000);
            LogUtils.iTag(TAG, "显示通道socket链接成功，ip:" + mIP + ", port: " + mPort + ", gateway_address: "+gateway_address +", gateway_port: "+gateway_port);
            // The decoder is built only after a successful connect and renders straight onto
            // mSurface at the negotiated resolution.
            mVideoDecoder = new H264VideoDecoder(mSurface, mSurfaceWidth, mSurfaceHeight, mVideoNegotiationMessage.getResolution());
            // Runs on the decoder thread each time a configuration frame is queued, asking the
            // status listener to show the cloud UI.
            mVideoDecoder.setListener(() -> {
                if (mVideoChannelStatusListener != null) mVideoChannelStatusListener.showCloudUi();
            });
            // The same queue is handed to the reader below, so the frames it receives reach the
            // decoder's polling loop.
            mVideoDecoder.setFrameBlockingQueue(rawFrameQueue);
            mReader = new VideoMessageReader(this, mSocket.getInputStream(), rawFrameQueue);
            mReader.setMessageListener(() -> cbVideoError(4));
            mWriter = new VideoMessageWriter(this, mSocket.getOutputStream(), mVideoNegotiationMessage);

            // cbVideoOpen is reported only after all three threads have been started.
            new Thread(mVideoDecoder).start();
            new Thread(mReader).start();
            new Thread(mWriter).start();

            cbVideoOpen();
        }catch (SocketException e) {
            LogUtils.eTag(TAG, "open Exception: " + e.getMessage());
            cbVideoError(0);
        }catch (IOException e) {
            LogUtils.eTag(TAG, "open Exception: " + e.getMessage());
            if(e instanceof SocketTimeoutException){
                cbVideoError(2);
            }else{
                cbVideoError(1);
            }
        }
    }

    @Override
    public void close() {
        LogUtils.iTag(TAG, "开始关闭显示通道。");
        // stop() only clears the decoder's running flag; the codec itself is released by the
        // decoder thread when its loop ends. Nulling the field makes a second close() skip it.
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }

        if (mReader != null) {
            mReader.close();
            // Clearing the listener after closing means later reader errors no longer trigger
            // cbVideoError(4).
            mReader.setMessageListener(null);
        }

        if (mWriter != null) {
            mWriter.close();
        }

        //关闭结束说明：
        //1. 正常关闭socket需要调用Socket的close()；
        try {
            // Null if open() never ran; cbVideoClose is reported even when closing the socket
            // throws.
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "close: " + e.getMessage());
            e.printStackTrace();
        }
        LogUtils.iTag(TAG, "显示通道已关闭。");
        cbVideoClose();
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected() stays true after close once a connection was made, so a closed
        // socket is checked too.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    @Override
    public void onMessage(Message message) {
        // Messages are dropped when no status listener is set.
        if (mVideoChannelStatusListener != null) {
            mVideoChannelStatusListener.onMessage(message);
        }
    }

    @Override
    public void setGatewayIpAndPort(String gateway_address, int gateway_port) {
        // Only stores the values; they are read by the next call to open().
        this.gateway_address = gateway_address;
        this.gateway_port = gateway_port;
    }
}
