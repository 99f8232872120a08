/*
 * Callbacks for video and audio channel opens, closes, error codes, the video handshake, and
 * showing the cloud UI.
 */
package com.belvonor.cg.android.core.channel.combination;

import com.belvonor.cg.android.core.message.pojo.VideoHandshakeMsg;

public interface ChannelStatusListener {
    void onShowCloudUi();
    void onVideoClose();
    void onVideoOpen();
    void videoError(int errorCode);

    void onVideoHandshake(VideoHandshakeMsg videoHandshakeMsg);

    void onAudioClose();
    void onAudioOpen();
    void audioError(int errorCode);
}
