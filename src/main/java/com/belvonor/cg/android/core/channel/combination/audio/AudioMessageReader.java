/*
 * Reads the inbound side of an audio channel when run executes. The first packet is taken as the
 * handshake reply, and every later packet is a 4-byte size prefix plus one frame. Each frame's
 * channel count and sampling-rate index go to the listener, and the frame itself goes to the
 * shared frame queue. A HandlerThread holds heartRunnable, posted with a six-second delay, which
 * reports onError if it runs; close stops the loop without that report.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 描述: Audio消息读取器
 */
public class AudioMessageReader implements Runnable {

    private static final String TAG = "AudioMessageReader";
    private static final boolean DBG = false;

    private final Handler mHandler;

    /**
     * Static, so every reader instance shares this one worker thread; frames are put on their
     * queues in the order they were submitted, and the reading thread does not wait on put.
     */
    private static final Executor POOL = Executors.newSingleThreadExecutor();

    private static final int MAX_PACKAGE_SIZE = 1024 * 64;

    private AudioConnection mAudioConnection;

    private LinkedBlockingQueue<byte[]> mFrameQueue;

    private DataInputStream mDataInputStream;

    private AudioMessageListener mMessageListener;
    protected volatile AtomicBoolean mConnected = new AtomicBoolean(false);
    /**
     * Starts true so the first packet is parsed as the handshake reply; close sets it back to true
     * so a later run does the same.
     */
    private boolean isNegotiation = true;
    private long mCurrentTimeMillis = 0;

    private PutTimeCallback callback;

    /**
     * Called once per audio packet, right after its size prefix is read, with the current
     * wall-clock time; the reader ignores the returned value.
     */
    public interface PutTimeCallback {
        long getPutTime(long stamp);
    }

    private Runnable heartRunnable = () -> {
        LogUtils.eTag(TAG, "音频通道心跳超时。");
        if (mMessageListener != null) {
            mMessageListener.onError();
        }
    };

    public AudioMessageReader(AudioConnection connection, InputStream inputStream, LinkedBlockingQueue<byte[]> mFrameQueue) {
        this.mAudioConnection = connection;
        this.mDataInputStream = new DataInputStream(inputStream);
        this.mFrameQueue = mFrameQueue;
        // This thread exists only to run the heartRunnable timer.
        HandlerThread mHandlerThread = new HandlerThread("Audio_reader");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void setMessageListener(AudioMessageListener mMessageListener) {
        this.mMessageListener = mMessageListener;
    }

    public void setCallback(PutTimeCallback callback) {
        this.callback = callback;
    }

    /**
     * 关闭消息读取器
     */
    public void close() {
        // Only the flag and the pending timeout are cleared here; the stream stays open, so a read
        // already blocked in run returns on data or failure, and the loop then exits without
        // onError.
        LogUtils.iTag(TAG, "关闭音频读取线程。");
        mHandler.removeCallbacks(heartRunnable);
        this.isNegotiation = true;
        if (isRunning()) {
            setRunning(false);
        }
    }

    public boolean isRunning() {
        return mConnected.get();
    }

    @Override
    public void run() {
        setRunning(true);

        try {
            LogUtils.iTag(TAG, "开启读取音频数据线程.");
            while (isRunning()) {
                mCurrentTimeMillis = System.currentTimeMillis();

                // 如果是握手消息
                if (isNegotiation) {
                    readNegotiationPackage();
                    LogUtils.iTag(TAG, "收到云端音通道频握手响应。");
                    if (this.mMessageListener != null) {
                        mMessageListener.onHandshake();
                    }
                    isNegotiation = false;
                    // The first timeout is armed six seconds after the handshake reply; each later
                    // iteration cancels it before the blocking read and posts a fresh one once the
                    // read returns.
                    mHandler.postDelayed(heartRunnable, 6 * 1000);
                    continue;
                }

                mHandler.removeCallbacks(heartRunnable);

                final byte[] audioFrame = readAudioPackage();
                mHandler.postDelayed(heartRunnable, 6 * 1000);

                if (audioFrame == null) {
                    LogUtils.dTag(TAG, "reading audio audioFrame == null");
                    continue;
                }

                if (this.mMessageListener != null) {
                    // Assumes the frame has at least four bytes. Bit 0 of byte 2 becomes the high
                    // bit of the channel count and the top two bits of byte 3 its low bits; bits 2
                    // to 5 of byte 2 form the index. For 0x50 and 0x80: index = (0x50 & 0x3c) >> 2
                    // = 4, channels = 0 | (0x80 >> 6) = 2.
                    int channelCount = (audioFrame[2] & 0x01) << 2;
                    channelCount |= (audioFrame[3] & 0xc0) >> 6;
                    int samplingRateIndex = (audioFrame[2] & 0x3c) >> 2;
                    mMessageListener.onAudioData(channelCount, samplingRateIndex);
                }

                POOL.execute(() -> {
                    try {
                        mFrameQueue.put(audioFrame);
                    } catch (InterruptedException e) {
                        LogUtils.eTag(TAG, "run Queue put: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "音频报错，reading audio exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // close() has already cleared the flag, so only an unexpected end reports onError.
            boolean failed = isRunning();
            setRunning(false);
            mHandler.removeCallbacks(heartRunnable);
            if (failed && mMessageListener != null) {
                mMessageListener.onError();
            }
        }
    }

    private void setRunning(boolean running) {
        mConnected.set(running);
    }

    /**
     * 获取握手消息
     * 暂时无用
     * @throws IOException 读取失败
     */
    private void readNegotiationPackage() throws IOException {
        // 数据类型，未使用
        mDataInputStream.readUnsignedShort();
        byte[] tempBuff;
        int size;

        // Both header fields are unsigned 16-bit, so the reply body is at most 65535 bytes, and
        // readFully blocks until all of them arrive.
        size = mDataInputStream.readUnsignedShort();
        tempBuff = new byte[size];
        mDataInputStream.readFully(tempBuff);
        CodecUtil.bufferToInt(tempBuff);
        LogUtils.iTag(TAG, "readNegotiationPackage: " + CodecUtil.bytesToHex(tempBuff));
    }

    private byte[] readAudioPackage() throws IOException {
        int size;
        byte[] tempBuff = new byte[4];

        mDataInputStream.readFully(tempBuff);
        if (callback != null) {
            callback.getPutTime(System.currentTimeMillis());
        }
        size = CodecUtil.bufferToInt(tempBuff);

        // For a declared size of 70000, skipBytes is asked to pass over those 70000 bytes and size
        // becomes 0, so null is returned instead of a frame being allocated.
        if (size > MAX_PACKAGE_SIZE) {
            LogUtils.eTag(TAG, "读取音频数据包异常，size: " + size);
            mDataInputStream.skipBytes(size);
            size = 0;
        }

        if (size < 0) {
            LogUtils.eTag(TAG, "读取音频数据包异常，error: len == " + size);
            throw new IOException("读取音频数据包异常，len == 0");
        }

        if (size == 0) return null;

        final byte[] frame = new byte[size];
        mDataInputStream.readFully(frame);

        // 调试用
        Log.d(TAG, "AudioMessageReader Arrays.toString(buf): " + Arrays.toString(frame));

        return frame;
    }

}
