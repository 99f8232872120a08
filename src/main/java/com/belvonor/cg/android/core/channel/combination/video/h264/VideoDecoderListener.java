/*
 * Callback the decoder fires after queuing SPS/PPS configuration data.
 */
package com.belvonor.cg.android.core.channel.combination.video.h264;

public interface VideoDecoderListener {
    /**
     * 解析成功的第一帧数据回调。
     */
    void onInitBuffer();
}
