/*
 * Numeric error types for user-facing tips, plus one string marker for a login or token failure.
 * The int values are all distinct but not contiguous: 4, 5, 8, 9, 10, 12 and 13.
 */
package com.belvonor.cloudphone.content;

public class TipsErrorTypes {
    /**
     * 云手机服务器错误，请重试
     */
    public static final int SERVER_ERROR = 8;
    /**
     * 云服务器有相同的账号登录
     */
    public static final int SERVER_KICK_OFF_LINE = 9;
    /**
     * 服务器重启
     */
    public static final int SERVER_RESTART_ERROR = 10;

    // Token错误
    public static final String FAILED_TO_LOGIN = "FAILED_TO_LOGIN";

    /**
     * 解码加载错误
     * <p>
     * 云手机启动失败
     */
    public static final int LOADING_PHONE_FAILED = 4;
    /**
     * Codec Valid Error
     */
    public static final int CODEC_VALID_ERROR = 5;

    /**
     * 权限不足
     */
    public static final int RESTART_PHONE_NOT_PERMISSION = 12;

    /**
     * 状态错误
     */
    public static final int RESTART_PHONE_STATUS_ERROR = 13;
}
