/*
 * Callbacks for video connection outcomes: connected, failed to connect, closed, and read error.
 */
package com.belvonor.cg.android.core.channel.video;

public interface VideoChannelStatusListener {



    void onConnect();

    void onClose();

    void onError();

    void onConnectFail();

}
