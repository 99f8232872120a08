package com.belvonor.cg.android.core.channel.combination;

import androidx.lifecycle.LifecycleObserver;

/**
 * @Description 音视频通道生命周期观察者
 **/
public class VideoAudioChannelLifecycleObserver implements LifecycleObserver {

}
