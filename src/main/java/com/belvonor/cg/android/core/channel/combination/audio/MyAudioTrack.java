/*
 * Plays raw PCM through a streaming AudioTrack built from the four constructor values. init() must
 * run first: it sizes the track at the platform minimum buffer and starts playback, so written
 * data plays at once. Before init() and after release(), playAudioTrack() does nothing.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import android.media.AudioTrack;

import com.blankj.utilcode.util.LogUtils;

/**
 * 流模式 AudioTrack 的封装：init() 创建并开始播放，playAudioTrack() 写入 PCM，release() 停止并释放。
 */
public class MyAudioTrack {
    private static final String TAG = "MyAudioTrack";

    private final int mSampleRate;
    private final int mChannelConfig;
    private final int mAudioFormat;
    private final int mStreamType;
    private AudioTrack mAudioTrack;

    public MyAudioTrack(int sampleRate, int channelConfig, int audioFormat, int streamType) {
        mSampleRate = sampleRate;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mStreamType = streamType;
    }

    /**
     * 创建 AudioTrack 并开始播放
     */
    public void init() {
        int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
        mAudioTrack = new AudioTrack(mStreamType, mSampleRate, mChannelConfig, mAudioFormat, bufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
        LogUtils.iTag(TAG, "init: sampleRate = " + mSampleRate + ", streamType = " + mStreamType);
    }

    /**
     * 写入 PCM 数据播放
     */
    public void playAudioTrack(byte[] data, int offset, int length) {
        // Read once into a local so a concurrent release() cannot null the field between the check
        // and the write.
        AudioTrack track = mAudioTrack;
        if (track != null && length > 0) {
            track.write(data, offset, length);
        }
    }

    /**
     * 停止播放并释放 AudioTrack
     */
    public void release() {
        AudioTrack track = mAudioTrack;
        // Cleared before stopping, so later writes are ignored and a second release() does
        // nothing.
        mAudioTrack = null;
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            track.release();
        }
    }
}
