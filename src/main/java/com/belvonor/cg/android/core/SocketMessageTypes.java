/*
 * Int codes for event messages: 1 refreshes the phone wait view, and 100 onward cover connect
 * failure, per-channel errors, closes, opens, upload permission and push events.
 */
package com.belvonor.cg.android.core;

public class SocketMessageTypes {

    /**
     * 刷新PhoneActivity等待视图的消息
     */
    public static final int REFRESH_PHONE_ACTIVITY_WAIT_VIEW = 1;

    /**
     * 连接失败
     */
    public static final int SOCKET_CONNECT_FAILED = 100;

    /**
     * 控制连接错误
     */
    public static final int CONTROL_SOCKET_ERROR = 101;

    /**
     * 视频连接错误
     */
    public static final int VIDEO_SOCKET_ERROR = 102;

    /**
     * 声音连接错误
     */
    public static final int AUDIO_SOCKET_ERROR = 103;

    /**
     * 控制连接关闭
     */
    public static final int CONTROL_SOCKET_CLOSE = 104;

    /**
     * 视频连接关闭
     */
    public static final int VIDEO_SOCKET_CLOSE = 105;

    /**
     * 声音连接关闭
     */
    public static final int AUDIO_SOCKET_CLOSE = 106;

    /**
     * 视频连接开启
     */
    public static final int VIDEO_SOCKET_OPEN = 107;

    /**
     * 声音连接开启
     */
    public static final int AUDIO_SOCKET_OPEN = 108;

    /**
     * 视频连接异常
     */
    public static final int VIDEO_SOCKET_EXCEPTION = 109;

    /**
     * 上传权限状态改变
     */
    public static final int UPLOAD_PERMISSION_CHANGE = 110;

    /**
     * Push token event, continuing the run after 110; new codes must stay distinct from every
     * value here.
     */
    public static final int ON_NEW_PUSH_TOKEN = 111;

    /**
     * Incoming push message event.
     */
    public static final int ON_PUSH_MESSAGE = 112;

    /**
     * Badge message event, currently the highest code.
     */
    public static final int ON_BADGE_MESSAGE = 113;

}
