package com.belvonor.cg.android.core.channel.combination.audio;

/**
 * 描述: Audio通道状态数据监听接口
 */
public interface AudioChannelStatusListener {

    /**
     * 音频通道打开
     */
    void audioOpen();

    /**
     * 音频通道关闭
     */
    void audioClose();

    /**
     * 连接错误
     * @param code 错误码
     */
    void audioError(int code);

}
