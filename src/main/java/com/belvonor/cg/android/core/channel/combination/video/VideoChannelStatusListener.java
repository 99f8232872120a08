/*
 * Callbacks through which a video channel reports incoming messages and its open, close and error
 * states.
 */
package com.belvonor.cg.android.core.channel.combination.video;

import com.belvonor.cg.android.core.message.Message;

public interface VideoChannelStatusListener {
    void showCloudUi();

    void onMessage(Message message);

    void videoOpen();

    void videoClose();

    void videoError(int errorCode);
}
