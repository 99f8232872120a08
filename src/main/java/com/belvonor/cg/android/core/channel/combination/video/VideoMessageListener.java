/*
 * Callback raised when reading the video stream fails or stalls.
 */
package com.belvonor.cg.android.core.channel.combination.video;

public interface VideoMessageListener {
    void onError();
}
