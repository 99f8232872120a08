/*
 * Captures 16-bit mono PCM from the microphone and puts each read as its own byte array on a queue
 * supplied by the caller. The single instance has to be prepared with createDefaultAudio() before
 * startRecord(). That call starts the AudioRecord and a capture thread that loops while the status
 * stays START. stopRecord() moves the status to STOP so that loop ends, then stops the recorder.
 * The capture thread reads the queue field on every pass, so the queue can be set or replaced at
 * any time; reads made while no queue is set are dropped.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.blankj.utilcode.util.LogUtils;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录音单例：用 AudioRecord 采集麦克风 PCM（16 位），放入设置的队列，交给 AAC 编码器。
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    /** 采样率，与 AacEncoder 一致 */
    public static final int SAMPLE_RATE = 44100;
    /** 通道数，与 AacEncoder 一致 */
    public static final int CHANNEL_COUNT = 1;

    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_STOP
    }

    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private AudioRecord mAudioRecord;
    private int mBufferSize;
    /**
     * Volatile because the capture thread's loop condition reads it while other threads change it.
     */
    private volatile Status mStatus = Status.STATUS_NO_READY;
    private LinkedBlockingQueue<byte[]> mQueue;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * 设置 PCM 数据队列
     */
    public void setLinkedBlockingQueue(LinkedBlockingQueue<byte[]> queue) {
        mQueue = queue;
    }

    /**
     * 创建默认的录音对象：麦克风、44100Hz、单声道、16 位 PCM
     */
    @SuppressLint("MissingPermission")
    public void createDefaultAudio() {
        // The buffer size is the platform minimum for these settings, and the capture thread reads
        // chunks of this size.
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        mStatus = Status.STATUS_READY;
    }

    /**
     * 开始录音，采集线程把 PCM 放入队列
     *
     * @return 是否开始
     */
    public boolean startRecord() {
        // STOP is accepted so recording can start again on the same AudioRecord, but a second
        // start while recording is refused.
        if (mAudioRecord == null || mStatus == Status.STATUS_NO_READY || mStatus == Status.STATUS_START) {
            return false;
        }
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            LogUtils.eTag(TAG, "startRecord: " + e.getMessage());
            return false;
        }
        mStatus = Status.STATUS_START;
        // Held in a local so the thread keeps reading the recorder it was started with.
        final AudioRecord record = mAudioRecord;
        new Thread(() -> {
            byte[] buffer = new byte[mBufferSize];
            while (mStatus == Status.STATUS_START) {
                int read = record.read(buffer, 0, buffer.length);
                LinkedBlockingQueue<byte[]> queue = mQueue;
                if (read > 0 && queue != null) {
                    // Copied to the exact count read because the buffer is reused on the next
                    // pass; offer never blocks, so a chunk is lost when a bounded queue is full.
                    queue.offer(Arrays.copyOf(buffer, read));
                }
            }
        }, "AudioRecorder").start();
        return true;
    }

    /**
     * 停止录音；未开始录音时调用也安全
     */
    public void stopRecord() {
        if (mStatus != Status.STATUS_START) {
            return;
        }
        // The status changes first so the capture loop exits on its next check.
        mStatus = Status.STATUS_STOP;
        try {
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
            LogUtils.eTag(TAG, "stopRecord: " + e.getMessage());
        }
    }
}
