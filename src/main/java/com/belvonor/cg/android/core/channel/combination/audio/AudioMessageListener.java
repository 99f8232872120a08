package com.belvonor.cg.android.core.channel.combination.audio;

/**
 *  描述: 音频消息监听接口
 *
 */
public interface AudioMessageListener {

    /**
     * 握手
     */
    void onHandshake();

    /**
     * Called by AudioMessageWriter once the handshake bytes have been written to the stream.
     */
    void onSendHandshake();

    /**
     * 数据
     * @param channelCount 音频通道数量
     * @param samplingRateIndex 采样率索引
     */
    void onAudioData(int channelCount, int samplingRateIndex);

    /**
     * 通道错误
     */
    void onError();
}
