package com.belvonor.cg.android.core.message;

/**
 * 简单的TLV消息协议：类型、长度、内容。
 *
 *  +---+---+---+---+---+---+---+---+
 *  |             type              |
 *  +---+---+---+---+---+---+---+---+
 *  |            length             |
 *  +---+---+---+---+---+---+---+---+
 *  /               value           /
 *  +---+---+---+---+---+---+---+---+
 */

public interface Message {
    /**
     * This is the only int constant. -1 is a compile-time constant within short range, so the
     * short type fields in BaseMsg and BaseEvent can start with it. getMsgType and getLoadLength
     * return short, so every code and payload length must fit in -32768 to 32767. Codes are not
     * listed in numeric order: 0x4A and 0x4B sit among much lower values, and 0x1A, 0x1B and 0x43
     * to 0x49 are unused here. Check a new code against every listed value before adding it,
     * because a duplicate would make two types indistinguishable.
     */
    int MSG_TYPE_NONE = -1;

    // 握手请求
    short MSG_TYPE_HANDSHAKE_REQUEST = 0x01; // 01
    // 握手响应
    short MSG_TYPE_HANDSHAKE_RESPONSE = 0x02; // 02
    // 发送启动app请求
    short MSG_TYPE_RUN_APP_REQUEST = 0x03; // 03
    // 启动app响应
    short MSG_TYPE_RUN_APP_RESPONSE = 0x04; // 04
    // 传感器监听请求
    short MSG_TYPE_SENSOR_MONITOR_REQUEST = 0x05; // 05
    // 传感器监听应答
    short MSG_TYPE_SENSOR_MONITOR_RESPONSE = 0x06; // 06
    // 终止传感器监听
    short MSG_TYPE_SENSOR_MONITOR_STOP_REQUEST = 0x07; // 07
    // 查询传感器是否存在
    short MSG_TYPE_QUERY_SENSORS_REQUEST = 0x08; // 08
    // 返回询问传感器是否存在的应答
    short MSG_TYPE_QUERY_SENSORS_RESPONSE = 0x09; // 09
    // 获取默认传感器设定
    short MSG_TYPE_GET_DEFAULT_SENSOR_REQUEST = 0x0A; // 10
    // 返回默认传感器设定
    short MSG_TYPE_GET_DEFAULT_SENSOR_RESPONSE = 0x0B; // 11

    // 传感器精度变化事件
    short EVT_TYPE_SENSOR_ACCURACY_CHANGE = 0x0C; // 12
    // 传感器数据变化事件
    short EVT_TYPE_SENSOR_DATA_CHANGE = 0x0D; // 13
    // 键盘事件
    short EVT_TYPE_KEYCODE = 0x0E; //14
    // 仿真屏幕手势事件
    short EVT_TYPE_MOTION = 0x0F; // 15
    // 心跳请求
    short MSG_TYPE_HEARTBEAT_C2S = 0x10; // 16

    // 心跳响应
    short MSG_TYPE_HEARTBEAT_S2C = 0x11; // 17
    // 截屏，返回图片
    short MSG_TYPE_SCREENSHOT_C2S = 0x4B; // 75

    //小程序触屏 xy、双指触屏 zoom、键盘键码
    short MSG_TYPE_SCREEN_S2C = 0x12; // 18
    // 获取设备是否支持震动
    short MSG_TYPE_HAS_VIBRATOR = 0x13; // 19
    // 获取设备是否支持震动幅度控制
    short MSG_TYPE_HAS_AMPLITUDE_CONTROL = 0x14; // 20
    // 设定震动
    short MSG_TYPE_VIBRATOR = 0x15; // 21
    // 取消震动
    short MSG_TYPE_VIBRATOR_CANCEL = 0x16; // 22
    // 调起用户手机相机拍照
    short MSG_TYPE_TAKE_PICTURE = 0x17; // 23
    // 用户拍照结果
    short MSG_TYPE_TAKE_PICTURE_RESPONSE = 0x18; // 24
    // 文件上传
    short MSG_TYPE_FILE_UPLOAD = 0x19; // 25

    // 视频消息
    short MSG_TYPE_VIDEO_S2C = 0x1C; // 28
    // 请求客户端开启或关闭视频流
    short MSG_TYPE_VIDEO_C2S = 0x1D; // 29

    // 客户端APP切入后台
    short MSG_TYPE_BACKGROUND = 0x1E;
    // 客户端APP切入前台
    short MSG_TYPE_FOREGROUND = 0x1F;
    // 上报地理坐标
    short MSG_TYPE_REPORT_LOCATION = 0x2F; // 47
    // 持续上报地理坐标
    short MSG_TYPE_REPEAT_LOCATION = 0x30; // 48
    // 服务器向移动端发送踢出下线信息
    short MSG_TYPE_LOGOUT_S2C = 0x20; // 32
    // 客户端开启或关闭录音结果
    short MSG_TYPE_OPEN_OR_CLOSE_RECORD_S2C = 0x31; // 49
    // SDK 发送摄像头给客户端
    short MSG_TYPE_SDK_USE_CAMERA_S2C = 0x32;// 50
    // SDK start use camera
    short MSG_TYPE_SDK_USE_CAMERA_C2S = 0x33;// 51
    // SDK show map marker
    short MSG_TYPE_SDK_OPEN_MAP_MARKER = 0x34;// 52
    // SDK open map select
    short MSG_TYPE_SDK_OPEN_MAP_SELECT = 0x35;// 53
    // SDK open map select result
    short MSG_TYPE_SDK_OPEN_MAP_SELECT_RES =  0x36;// 54
    // SDK send push token
    short MSG_TYPE_SDK_SEND_PUSH_TOKEN = 0x37;// 55
    // 返回Home
    short MSG_TYPE_BACK_HOME_S2C = 0x38;
    // 打开POI搜索
    short MSG_TYPE_OPEN_POI_SEARCH = 0x39;
    // POI搜索结果消息 request
    short MSG_TYPE_POI_SEARCH_RES = 0x3A;
    // 点击手机支持的文件管理，然后打开android的选择文件的窗口
    short MSG_TYPE_SELECT_MOBILE_PHONE_FILE_S2C = 0x3B;
    // 选择文件的返回值
    short MSG_TYPE_SELECT_FILE_RESPONSE_C2S = 0x3C;
    // 打开短信消息
    short MSG_TYPE_PHONE_SMS_S2C = 0x3D;
    // 客户端向平台推送的视频流
    short MSG_TYPE_USER_PUSH_VIDEO_C2S = 0x3E;

    /**
     * This pair of codes differs only in the S2C and C2S suffix, with one code per direction.
     */
    short MSG_TYPE_UPLOAD_CONTACTS_S2C = 0x3F;
    /**
     * 0x40 directly follows 0x3F, and the next listed codes, 0x41 and 0x42, are declared in
     * reverse order.
     */
    short MSG_TYPE_UPLOAD_CONTACTS_C2S = 0x40;

    // 通知栏消息
    short MSG_TYPE_NOTIFICATION_MESSAGE = 0x42;
    // 未读消息
    short MSG_TYPE_UNREAD_MESSAGE = 0x41;
    // 服务器向移动端发送开始抓取图片信息
    short MSG_TYPE_OPEN_CAMERA_S2C = 0x21; // 33
    // 客户端向服务器返回图片二进制流
    short MSG_TYPE_USE_CAMERA_RESULT_C2S = 0x23; // 35
    // 服务器向移动端发送关闭抓取图片
    short MSG_TYPE_CLOSE_CAMERA_S2C = 0x22;  // 34
	// 服务器向移动端发送打开键盘消息
    short MSG_TYPE_OPEN_KEY_BOARD_S2C = 0x25; // 37
	// 服务器向移动端发送关闭键盘消息
    short MSG_TYPE_CLOSE_KEY_BOARD_S2C = 0x26; // 38
	// 移动端向服务器发送修改键盘高度消息
    short MSG_TYPE_MODIFY_KEY_BOARD_HEIGHT_C2S = 0x27; // 39
    // 移动端向服务器发送键盘数据
    short MSG_TYPE_SEND_KEY_BOARD_DATA_C2S = 0x28;// 40
    // C2S回复关闭键盘
    short MSG_TYPE_HIDE_KEY_BOARD_C2S = 0X2A; // 42
    // C2S发送删除图片给服务器
    short MSG_TYPE_DEL_IMAGE_KEY_BOARD_C2S = 0X2B; // 43
    // C2S发送控制字节
    short MSG_TYPE_SEND_CONTROL_BYTE_C2S = 0X29; // 41
    // 扫描二维码
    short MSG_TYPE_SCAN = 0X2C; // 44
    // 二维码解析结果
    short MSG_TYPE_SCAN_RESULT = 0X2D; // 45
    // 获取地理位置
    short MSG_TYPE_GET_LOCATION = 0x2E; // 46


    // 客户端向服务器发送抓图片featureCode
    short MSG_TYPE_UPLOAD_JPG_PHOTO_C2S = 0x24;// 36
    // 上传APK
    short MSG_TYPE_UPLOAD_APK_C2S = 0x4A;// 74

    /**
     * 获取消息类型
     *
     * @return 消息类型
     */
    short getMsgType();

    /**
     * 获取消息内容长度
     *
     * @return 消息内容长度
     */
    short getLoadLength();

    /**
     * 获取消息内容
     *
     * @return 消息内容字节数组
     */
    byte[] getLoad();

    /**
     * 获取UTF-8内容字符串
     *
     * @return 消息内容字符串
     */
    String getLoadString();

}
