/*
 * Integer codes for the floating button. Menu action IDs run from 0 to 11 (ID_MAIN to
 * ID_TAKE_SHOTS), the two float type codes are 100 and 101, and the upload sub-action IDs run from
 * 102 to 105. Each constant is defined as its predecessor plus one, so inserting a constant
 * mid-chain shifts every value after it.
 */
package com.example.floatingball;

/**
 * The upload IDs continue from TYPE_FLOAT_DESKTOP, so they share a numbering sequence with the
 * type codes rather than with the 0 to 11 menu range.
 */
public class FloatButtonConstants {
    /**
     * 主控制菜单
     **/
    public final static int ID_MAIN = 0;

    /**
     * 替换为粘贴板内容
     **/
    public final static int ID_REPLACE = 1;

    /**
     * 云手机
     **/
    public final static int ID_BACK = FloatButtonConstants.ID_REPLACE + 1;

    /**
     * 真机
     **/
    public final static int ID_REAL = FloatButtonConstants.ID_BACK + 1;

    /**
     * 上传
     **/
    public final static int ID_UPLOAD = FloatButtonConstants.ID_REAL + 1;

    /**
     * 控制菜单
     **/
    public final static int ID_SETTING = FloatButtonConstants.ID_UPLOAD + 1;

    /**
     * 拍照
     **/
    public final static int ID_TAKE_PICTURE = FloatButtonConstants.ID_SETTING + 1;

    /**
     * 录制
     **/
    public final static int ID_TAKE_VIDEO = FloatButtonConstants.ID_TAKE_PICTURE + 1;

    /**
     * 退出
     **/
    public final static int ID_EXIT = FloatButtonConstants.ID_TAKE_VIDEO + 1;

    /**
     * 开始运行
     **/
    public final static int ID_ENTER = FloatButtonConstants.ID_EXIT + 1;

    /**
     * 截屏
     **/
    public final static int ID_SCREENSHOT = FloatButtonConstants.ID_ENTER + 1;

    /**
     * 截屏
     **/
    public final static int ID_TAKE_SHOTS = FloatButtonConstants.ID_SCREENSHOT + 1;

    /**
     * 悬浮球对云手机
     **/
    public final static int TYPE_FLOAT_YUN_PHONE = 100;

    /**
     * 悬浮球对桌面应用
     **/
    public final static int TYPE_FLOAT_DESKTOP = FloatButtonConstants.TYPE_FLOAT_YUN_PHONE + 1;

    /**
     * 上传图片
     **/
    public final static int ID_UPLOAD_PICTURE = FloatButtonConstants.TYPE_FLOAT_DESKTOP + 1;

    /**
     * 上传视频
     **/
    public final static int ID_UPLOAD_VIDEO = FloatButtonConstants.ID_UPLOAD_PICTURE + 1;

    /**
     * 上传文档
     **/
    public final static int ID_UPLOAD_DOCUMENT = FloatButtonConstants.ID_UPLOAD_VIDEO + 1;

    /**
     * 上传手机应用
     **/
    public final static int ID_UPLOAD_MOBILE_APK = FloatButtonConstants.ID_UPLOAD_DOCUMENT + 1;
}
