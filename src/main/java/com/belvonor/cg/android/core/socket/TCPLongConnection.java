/*
 * Opens a TCP control connection to a fixed server, either directly or through a SOCKS proxy when
 * a gateway address has been set, and runs a MessageReader and a MessageWriter on their own
 * threads over the socket streams. Both are built with this connection, and its package-private
 * encrypt, decrypt, error and message methods pass data through the optional SecurityInterceptor
 * and events on to the MessageListener. The listener hears connecting, connected, failure and
 * close events from open and close. The gateway and listener must be set before open for that
 * attempt to use them. Outgoing messages of certain types are also kept in a list that callers can
 * read.
 */
package com.belvonor.cg.android.core.socket;

import android.text.TextUtils;

import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.socket.security.AESInterceptor;
import com.belvonor.cg.android.core.socket.security.SecurityInterceptor;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class TCPLongConnection {

    private static final String TAG = TCPLongConnection.class.getName();

    private final static boolean DBG = false;

    private String gateway_address;
    private int gateway_port;

    private final String server_ip;
    private final int server_port;

    private Socket socket = null;

    private MessageReader  reader = null;
    private MessageWriter  writer = null;

    private MessageListener messageListener = null;

    private SecurityInterceptor securityInterceptor;

    private ArrayList<Message> mCacheMessage = new ArrayList<>();

    /**
     * Any port from 0 to 65535 inclusive is accepted, and a null or empty IP is rejected before
     * any field is set.
     */
    public TCPLongConnection(final String ip, final int port) {
        if (ip == null || ip.isEmpty()) {
            throw new InvalidParameterException("IP is null.");
        }
        if (port < 0 || port > 65535) {
            throw new InvalidParameterException("Port out of range.");
        }
        server_ip = ip;
        server_port = port;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and can clear it.
     */
    public ArrayList<Message> getCacheMessage() {
        return mCacheMessage;
    }

    public void setGatewayIpAndPort(String ip, int port) {
        this.gateway_address = ip;
        this.gateway_port = port;
    }

    public boolean open() {
        LogUtils.iTag(TAG, "正在连接控制通道, ip:" + server_ip + ", port: " + server_port+ ", gateway_address: " + gateway_address+ ", gateway_port: "+gateway_port);
        if (messageListener != null) {
            messageListener.onConnecting();
        }

        int reconnectType = -1;
        try {
            // A null or empty gateway gives a plain socket; otherwise the connect below goes
            // through the SOCKS proxy at the gateway.
            if (TextUtils.isEmpty(gateway_address)) {
                socket = new Socket();
            } else {
                socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(gateway_address, gateway_port)));
            }
            socket.setTcpNoDelay(true);
            // Blocks for at most 5000 ms; a timeout surfaces as SocketTimeoutException and maps to
            // reconnect type 1 below.
            socket.connect(new InetSocketAddress(server_ip, server_port), 5000);

            reader = new MessageReader(this,socket.getInputStream());
            writer = new MessageWriter(this,socket.getOutputStream());

            // The reader and writer threads run before the listener hears onTcpConnect, so
            // messages can flow as soon as it is told.
            new Thread(reader).start();
            new Thread(writer).start();

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
            LogUtils.iTag(TAG, "控制通道socket链接成功, ip:" + server_ip + ", port: " + server_port);

            if (messageListener != null) {
                messageListener.onTcpConnect();
            }

            return true;
        } catch (UnknownHostException e) {
            LogUtils.eTag(TAG, "connect fail, unknown host");
            reconnectType = 5;
        } catch (IOException e) {
            // The failure code handed to the listener is 1 for a timeout, 4 for no route, 3 for a
            // refused connect or a "failed to connect to" message, 5 for an unknown host, and
            // stays -1 for any other IO error.
            String msg = e.getMessage();
            if (e instanceof SocketTimeoutException) {
                reconnectType = 1;
            } else if (e instanceof NoRouteToHostException) {
                reconnectType = 4;
            } else if (e instanceof ConnectException || msg.contains("failed to connect to")) {
                reconnectType = 3;
            }
            LogUtils.eTag(TAG, "connect fail: reconnectType = " + reconnectType + ", " + e.toString());
        }

        if (messageListener != null) {
            messageListener.onTcpConnectFail(reconnectType);
        }

        return false;
    }

    public void close() {
        LogUtils.iTag(TAG, "控制通道开始关闭.");

        // The threads are told to stop only when both exist, which is the case after a successful
        // open.
        if (reader != null && writer != null) {
            reader.setConnected(false);
            writer.setConnected(false);
        }
        try {
            // Waits one second before closing the socket; any exception, including one from
            // closing, is only printed, and onClose still fires.
            Thread.sleep(1000);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.iTag(TAG, "控制通道关闭.");
        if (messageListener != null) {
            messageListener.onClose();
        }
    }

    public MessageReader getReader() {
        return reader;
    }

    public MessageWriter getWriter() {
        return writer;
    }

    public Socket getSocket() {
        return socket;
    }

    public void writeMessage(final Message message) {
        // Messages of these types are added to the cache even when no writer exists yet, so a call
        // before open still records them; nothing in this class removes them.
        if (message.getMsgType() == 24 ||
                message.getMsgType() == 25 ||
                message.getMsgType() == 29 ||
                message.getMsgType() == 35 ||
                message.getMsgType() == 45 ||
                message.getMsgType() == 51 ||
                message.getMsgType() == 62 ||
                message.getMsgType() == 54 ||
                message.getMsgType() == 58 ||
                message.getMsgType() == 60 ||
                message.getMsgType() == 74
        ) {
            mCacheMessage.add(message);
        }
        MessageWriter writer = getWriter();
        if (writer != null) {
            writer.writeMessage(message);
        }
    }

    public boolean isConnected() {
        // The closed check is needed because Socket.isConnected stays true after the socket has
        // been closed.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void setSecurityInterceptor(SecurityInterceptor securityInterceptor) {
        this.securityInterceptor = securityInterceptor;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * With no interceptor the bytes are returned unchanged; a GeneralSecurityException is rethrown
     * unchecked, so it reaches the calling reader or writer thread.
     */
    byte[] encrypt(byte[] data) {
        if (securityInterceptor != null) {
            try {
                return securityInterceptor.encrypt(data);
            } catch (GeneralSecurityException e) {
                LogUtils.eTag(TAG, "encrypt: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            return data;
        }
    }

    byte[] decrypt(byte[] data) {
        if (securityInterceptor != null) {
            try {
                return securityInterceptor.decrypt(data);
            } catch (GeneralSecurityException e) {
                LogUtils.eTag(TAG, "decrypt: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            return data;
        }
    }

    void errorOnWrite(Exception e) {
        if (messageListener != null) {
            messageListener.errorOnWrite(e);
        }
    }

    void errorOnRead(Exception e) {
        if (messageListener != null) {
            messageListener.errorOnRead(e);
        }
    }

    void onMessage(final Message message) {
        if (messageListener != null) {
            messageListener.onMessage(message);
        }
    }

    /**
     * Only type 2 is handled: it replaces any interceptor given through setSecurityInterceptor
     * with an AES one before the listener sees the message, and every other type is dropped here.
     */
    void onControlMsg(Message controlMsg){
        if (controlMsg.getMsgType() == 2) {
            //这边要用真正的密钥，不能写死的
            securityInterceptor = new AESInterceptor("YOUR_AES_KEY_16B");
            if (messageListener != null) {
                messageListener.onMessage(controlMsg);
            }
        }
    }

    boolean isCtrlMsg(Message msg) {
        return false;
    }

}
