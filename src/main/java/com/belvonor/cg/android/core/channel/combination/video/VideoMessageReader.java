/*
 * Reads a video channel's input stream on whichever thread calls run. It reads one handshake
 * packet, hands it to the connection's onMessage, then reads length-prefixed packets whose
 * payloads are split into H.264 units and put in order into the frame queue. Once the handshake is
 * done, a watchdog on the reader's own HandlerThread checks every 6 seconds; after more than 10
 * seconds without a packet it clears the running flag and calls onError, as an IOException does.
 * The loop tests the shared mConnected flag only between reads.
 */
package com.belvonor.cg.android.core.channel.combination.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.belvonor.cg.android.core.message.VideoHandshakeResponse;
import com.blankj.utilcode.util.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoMessageReader implements Runnable {
    private static final String TAG = VideoMessageReader.class.getName();

    private static final boolean DBG = false;
    // 16MB
    private static final int MAX_PACKAGE_SIZE = 16 * 1024 * 1024;
    /**
     * Static and single-threaded, so every reader in the process shares one worker, and packets
     * are split and queued strictly in the order they were read.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();
    protected final AtomicBoolean mConnected = new AtomicBoolean(false);
    private VideoConnection mVideoConnection;
    private DataInputStream mInputStream;
    private BlockingQueue<byte[]> mFrameQueue;
    private boolean isNegotiation = true;
    private final Handler mHandler;
    private long mCurrentTimeMillis;
    /**
     * With the 10 second threshold, a stall is noticed at the first check after 10 seconds, so
     * between 10 and about 16 seconds after the last packet.
     */
    private final int DELAY_MILLIS = 6000;

    private VideoMessageListener mMessageListener = null;

    public VideoMessageReader(VideoConnection videoConnection, InputStream inputStream, BlockingQueue<byte[]> bq) {
        LogUtils.iTag(TAG, "创建显示通道 VideoMessageReader");
        this.mVideoConnection = videoConnection;
        this.mInputStream = new DataInputStream(inputStream);
        this.mFrameQueue = bq;
        HandlerThread handlerThread = new HandlerThread("video_channel");
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper());
    }

    public void setMessageListener(VideoMessageListener listener) {
        mMessageListener = listener;
    }

    //停止开关
    public void close() {
        // Clearing the flag ends the loop only at its next check, after any blocking read returns.
        // Removing and nulling the watchdog keeps it from being posted again.
        LogUtils.dTag(TAG, "VideoMessageReader close:关闭显示通道读取线程。");
        if (isRunning())
            mConnected.set(false); // quit the message read loop.

        mHandler.removeCallbacks(checkLifeRunnable);
        checkLifeRunnable = null;
    }

    ///是否开启
    public boolean isRunning() {
        return mConnected.get();
    }

    //监听Msg-read的时间
    private Runnable checkLifeRunnable = new Runnable() {
        @Override
        public void run() {
            long timeDrawGap = System.currentTimeMillis() - mCurrentTimeMillis;
            LogUtils.dTag(TAG, "check time: " + timeDrawGap);
            if (timeDrawGap > 10 * 1000) {//超过10秒未收到数据视为超时
                LogUtils.eTag(TAG, "Runnable:显示通道接收数据超时。");
                // Without a listener, a timeout neither stops the loop nor reports anything; the
                // watchdog just stops rescheduling itself.
                if (mMessageListener != null) {
                    setRunning(false);
                    mMessageListener.onError();
                }
            } else {
                // close, the finally block and a negative length all null this field, so a check
                // that is already queued ends without reposting.
                if (checkLifeRunnable != null) {
                    mHandler.postDelayed(checkLifeRunnable, DELAY_MILLIS);//每隔6秒 检查一次
                }
            }
        }
    };

    @Override
    public void run() {
        // The flag is set here, on the reader thread, so isRunning stays false until run starts,
        // and a close made before that is overwritten.
        setRunning(true);

        try {
            while (mConnected.get()) {
                // isNegotiation is never set back, so the handshake is read exactly once, and its
                // wait is not timed because the watchdog starts only afterwards.
                if (isNegotiation) {
                    LogUtils.eTag(TAG, "VideoMessageReader readNegotiationPackage");
                    readNegotiationPackage();
                    isNegotiation = false;
                    mCurrentTimeMillis = System.currentTimeMillis();
                    mHandler.post(checkLifeRunnable);//开启一个计时监听器（启动Msg-read 的计时监听）
                    continue;
                }
                byte[] packBuff = readVideoPackage();
                mCurrentTimeMillis = System.currentTimeMillis();//记录一次读取的时间
                // Splitting runs on POOL so the reader can go straight back to the stream; if the
                // frame queue is bounded, put blocks that worker, not this thread.
                POOL.execute(() -> CodecUtil.splitH264(packBuff).stream().forEachOrdered(item -> {
                    try {
                        mFrameQueue.put(item);
                    } catch (InterruptedException e) {
                        LogUtils.eTag(TAG, "读取显示通道数据报错" + Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                }));
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "解析视频数据出错：" + Log.getStackTraceString(e));
            if (mMessageListener != null) {
                mMessageListener.onError();
            }
        } finally {
            LogUtils.iTag(TAG, "finally");
            setRunning(false);
            mHandler.removeCallbacks(checkLifeRunnable);//移除msg-time监听
            checkLifeRunnable = null;//置空msg-time
            // The watchdog's thread ends with the reader.
            mHandler.getLooper().quitSafely();
        }
    }

    private void setRunning(boolean running) {
        mConnected.set(running);
    }

    //接受到第一次数据：读取激活显示通道的返回数据
    private void readNegotiationPackage() throws IOException {
        // The header is two big-endian unsigned shorts, version then payload length (0 to 65535).
        // A parse failure is only logged, and the loop moves on to video packets.
        mInputStream.readUnsignedShort(); // version, not used

        int msgLen = mInputStream.readUnsignedShort();

        byte[] message = new byte[msgLen];
        for (int i = 0; i < msgLen; i++) {
            message[i] = mInputStream.readByte();
        }

        try {
            mVideoConnection.onMessage(VideoHandshakeResponse.parse(msgLen, message));
            LogUtils.iTag(TAG, "收到显示通道握手响应报文。 ");
            LogUtils.dTag(TAG, "握手报文响应, message:" + CodecUtil.bytesToHex(message));
        } catch (Exception e) {
            LogUtils.eTag(TAG, "显示通道握手报文解析异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private byte[] readVideoPackage() throws IOException {
        byte[] lenBuf = new byte[4]; // 32bit
        mInputStream.readFully(lenBuf);

        int len = CodecUtil.bufferToInt(lenBuf);
        // Worked case: a length of 20,000,000 exceeds 16,777,216, so that many bytes are skipped
        // and an empty array is returned.
        if (len > MAX_PACKAGE_SIZE) {
            LogUtils.eTag(TAG, "TOO MUCH package size: " + len); // skip...
            mInputStream.skipBytes(len);
            len = 0;
        }
        // A negative length cannot be skipped. The watchdog is cancelled, the flag is cleared and
        // onError is called when a listener is set, and an empty array is still returned and
        // handed to splitH264.
        if (len < 0) {
            LogUtils.eTag(TAG, "显示通道数据包异常，len == " + len);
            mHandler.removeCallbacks(checkLifeRunnable);
            checkLifeRunnable = null;
            if (mMessageListener != null) {
                setRunning(false);
                mMessageListener.onError();
            }
            len = 0;
        }

        LogUtils.dTag(TAG, "read content " + len);

        byte[] reallyByte = new byte[len];
        mInputStream.readFully(reallyByte);

        return reallyByte;
    }
}
