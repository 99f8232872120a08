/*
 * Abstract base for a MediaCodec encoder that runs as a Runnable, holding the frame queue, codec,
 * format, sample rate, channel count and an atomic running flag, while subclasses implement start,
 * stop and run. The queue stays null until setFrameBlockingQueue is called.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioEncoder implements Runnable {

    /** 帧队列 */
    protected LinkedBlockingQueue<byte[]> mFrameQueue;

    /** 编码器 */
    protected MediaCodec mMediaCodec;
    protected MediaFormat mMediaFormat;

    /** 停止标志 */
    protected final AtomicBoolean running = new AtomicBoolean(false);

    /** 采样率 */
    protected int mSampleRate;
    /** 通道数 */
    protected int mChannelCount;

    /**
     * 设置帧队列
     *
     * @param mQueue 帧队列
     */
    public void setFrameBlockingQueue(LinkedBlockingQueue<byte[]> mQueue){
        // The caller's queue object itself is kept, not a copy, so the caller and the encoder
        // share one queue.
        this.mFrameQueue = mQueue;
    }

    /**
     * 开启编码线程
     */
    public abstract void start() throws IOException;

    /**
     * 停止编码线程
     */
    public abstract void stop();

    /**
     * 是否编码
     */
    public boolean isRunning() {
        return running.get();
    }

    protected void setRunning(boolean isRunning) {
        running.set(isRunning);
    }

    @Override
    public abstract void run();
}
