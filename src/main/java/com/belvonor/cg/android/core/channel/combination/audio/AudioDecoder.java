/*
 * Abstract base for a MediaCodec decoder that runs as a Runnable. It holds the frame queue to read
 * from, the codec and format, stream type, sample rate, channel count and an atomic running flag,
 * while subclasses implement start, stop, run and playback. The queue is null and the stream type
 * is 0 until their setters are called.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioDecoder implements Runnable {

    /** 帧队列 */
    protected LinkedBlockingQueue<byte[]> mFrameQueue;

    /** 解码器 */
    protected MediaCodec mMediaCodec;
    protected MediaFormat mMediaFormat;

    /** 音视频流类型 */
    protected int mStreamType;

    /** 停止标志 */
    protected final AtomicBoolean running = new AtomicBoolean(false);

    /** 采样率 */
    protected int mSampleRate;
    /** 通道数 */
    protected int mChannelCount;

    /**
     * 设置音视频流类型
     *
     * @param streamType 音视频流类型
     */
    public void setStreamType(int streamType){
        this.mStreamType = streamType;
    }

    /**
     * 设置帧队列
     *
     * @param mQueue 帧队列
     */
    public void setFrameBlockingQueue(LinkedBlockingQueue<byte[]> mQueue){
        this.mFrameQueue = mQueue;
    }

    /**
     * 开启解码线程
     */
    public abstract void start() throws IOException;

    /**
     * 停止解码线程
     */
    public abstract void stop();

    /**
     * 是否解码
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * The AtomicBoolean makes a value set here visible to any thread that calls isRunning.
     */
    protected void setRunning(boolean isRunning) {
        running.set(isRunning);
    }

    @Override
    public abstract void run();

    public abstract void startPlay();

    public abstract void stopPlay();

}
