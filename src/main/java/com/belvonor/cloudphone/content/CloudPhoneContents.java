/*
 * Shared constants for the app: request and result codes for activity round trips, intent extra
 * keys, phone status strings, HTTP result codes, stream video settings, push and event message
 * types, and web page URLs. Nested static classes group related values, so callers refer to them
 * as, for example, CloudPhoneContents.HttpResultCode.HTTP_RESULT_OK. Nearly every value is a
 * compile-time constant. The two host-based URLs in WebViewConstants are the exception: they are
 * built when that nested class is initialized.
 */
package com.belvonor.cloudphone.content;

import com.belvonor.cloudphone.net.BaseHost;

public class CloudPhoneContents {
    /**
     * The two vibration effect kinds only need to be distinct from each other, here 1 and 2.
     */
    public static final int VIBRATION_EFFECT_ONE_SHOT = 1;
    public static final int VIBRATION_EFFECT_WAVE_FORM = 2;

    public static final String IS_CLICK_NOTIFICATION = "is_click_notification";
    public static final String IS_FROM_FLOAT_BUTTON = "is_from_float_button";

    // jump to SDK function code
    public static final int JUMP_TAKE_VIDEO_REQUEST_CODE = 100;
    /**
     * Result codes such as 201 are matched against the result an activity returns, not against the
     * request code. They can therefore reuse numbers from the request code range without clashing.
     */
    public static final int JUMP_TAKE_VIDEO_BACK_RESULT_CODE = 201;
    public static final int JUMP_SELECT_FILE_REQUEST_CODE = 103;
    public static final int JUMP_SDK_USE_CAMERA_REQUEST_CODE = 105;//请求相机权限
    /**
     * 扫码
     */
    public static final int REQUEST_CODE_SCAN_QR_CODE = 4;//打开扫描二维码
    public static final int REQUEST_CODE_SCAN_QR_CODE_PIC = 5;//从相册选取的二维码请求码
    public static final int JUMP_UPLOAD_FILE_ACT_REQUEST_CODE = 104;//打开上传文件页面的请求码
    public static final int REQUEST_CODE_CAMERA = 3;//请求相机权限
    /**
     * Tag定位
     */
    public static final int TAG_GET_LOCATION_REQUEST_CODE = 6;//获取定位的请求码
    public static final int TAG_GET_LOCATION_SHOW_REQUEST_CODE = 7;//点击显示地址
    public static final int TAG_POI_SEARCH_REQUEST_CODE = 8;  //POI搜索请求码
    /**
     * Codes 9 to 11 are result codes. They sit in the same small numeric range as the request
     * codes above but are compared against a different value.
     */
    public static final int TAG_GET_LOCATION_RESULT_CODE_CANCEL = 9;//取消定位结果码
    public static final int TAG_SCAN_RESULT_CODE_TIMEOUT = 10;  //扫码超时结果码
    public static final int TAG_SCAN_RESULT_INPUT_BACK = 11;  // 点击按钮扫码手动输入点击返回按钮

    public static final String RTMP_URL = "rtmp_url";

    public static final String RTMP_UUID = "rtmp_uuid";

    public static final int RTMP_VIDEO_PERMISSION_REQUEST_CODE = 999;

    /**
     * The prefix ends in the percent-encoded "&k=" of its embedded URL. The link is only complete
     * once a key value is appended directly after it.
     */
    public static final String QQ_OPEN_SDK_API = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D";

    /**
     * The key names the definition setting, and the three strings below are its allowed values.
     */
    public static final String PHONE_DEFINITION_KEY = "definition";
    public static final String PHONE_DEFINITION_VALUE_HD = "HD";
    public static final String PHONE_DEFINITION_VALUE_SD = "SD";
    public static final String PHONE_DEFINITION_VALUE_FHD = "FHD";


    // HashMap的key值
    public static final String PACKAGE_NAME = "packageName";

    public static class HandlerEventType {
    }

    /**
     * Plain lower-case status strings. Comparing them with a status value needs an exact,
     * case-sensitive match, such as "running".
     */
    public static class CloudPhoneStatus {
        public static final String CLOUD_PHONE_RUNNING = "running";
        public static final String CLOUD_PHONE_EXITED = "exited";
        public static final String CLOUD_PHONE_STOPPED = "stopped";
        public static final String CLOUD_PHONE_PAUSED = "paused";
        public static final String CLOUD_PHONE_SLEEPING = "sleeping";
        public static final String CLOUD_PHONE_INITIALIZING = "initializing";
        public static final String CLOUD_PHONE_WAITING = "waiting";
        public static final String CLOUD_PHONE_CONNECTED = "connected";
        public static final String CLOUD_PHONE_USING = "using";
        public static final String CLOUD_PHONE_UNKNOWN = "unknown";
        public static final String CLOUD_PHONE_DISCONNECTED = "disconnected";
        public static final String CLOUD_PHONE_MAINTAINING = "maintaining";
    }

    public static class HttpResultCode {
        /**
         * 199 lies outside the standard HTTP status ranges, so it cannot collide with a code that
         * a real response carries.
         */
        public static final int HTTP_CONNECT_FAIL = 199;
        public static final int HTTP_RESULT_OK = 200;
        public static final int HTTP_TOKEN_FAIL = 401;
        public static final int HTTP_NOT_FIND = 404;
    }

    public static class RtmpVideoPara {
        public static final int VIDEO_WIDTH = 1280;
        public static final int VIDEO_HEIGHT = 720;
        /**
         * 1024 * 1024 * 2 evaluates to 2,097,152.
         */
        public static final int VIDEO_BITRATE = 1024 * 1024 * 2;
        public static final int VIDEO_FPS = 30;
        public static final int VIDEO_FRAME_INTERVAL = 2;
        /**
         * The rotation is given in degrees, together with the 1280x720 size and 30 frames per
         * second above.
         */
        public static final int VIDEO_ROTATION = 90;
    }

    /**
     * Push types 0 and 1 are separate from the event types 500–504 further down, so the two sets
     * cannot be confused if they are compared as ints.
     */
    public static class PushMessageType {
        public static final int SYSTEM_MESSAGE = 0;
        public static final int JUMP_CLOUD_PHONE_MESSAGE = 1;
    }

    /**
     * The result codes are 1000–1002. Request codes 101 and 102 fall between the outer class's 100
     * and 103, so the two sets interleave without overlap.
     */
    public static class TakePhotoCode {
        public static final int JUMP_TAKE_PHOTO_RESULT_CODE = 1001;
        public static final int JUMP_CUSTOM_FINISH_RESULT_CODE = 1000;
        public static final int RTMP_CAMERA_DATA_ERROR_CODE = 1002;
        public static final int JUMP_TAKE_PHOTO_REQUEST_CODE = 101;
        public static final int JUMP_SCAN_CODE_REQUEST_CODE = 102;

        public static final String JUMP_CUSTOM_CAMERA_ACTIVITY = "jump_custom_camera";
        public static final String JUMP_CUSTOM_CAMERA_TAKE_PHOTO = "take_photo";
        public static final String JUMP_CUSTOM_CAMERA_SCAN_CODE = "scan_code";
        public static final String TAKE_PHOTO_RESULT_DATA = "photo_data";
    }

    public static class WebViewConstants {
        public static final String WEB_URL = "web_url";
        /**
         * BaseHost.getHttpHostUrl() is read once, when this nested class is initialized. A host
         * change made after that point is not reflected in these strings.
         */
        public static final String APPLY_INTERNAL_TEST_URL = BaseHost.getHttpHostUrl() + "/client/#/apply";
        /**
         * Points at a bundled asset page rather than the remote host, so it loads without a
         * network request.
         */
        public static final String PRIVACY_URL = "file:///android_asset/PrivacyProtocol.html";
        public static final String SYSTEM_MESSAGE_URL = BaseHost.getHttpHostUrl() + "/client/#/Announcement";
    }

    public static class EventMessageType {
        /**
         * Event codes run 500–504 in order and must stay distinct from each other.
         */
        public static final int TOKEN_UN_VALID = 500;
        public static final int TRANSPORT_UPLOAD_PROGRESS = 501;
        public static final int TRANSPORT_UPLOAD_APK_RESULT = 502;
        public static final int TRANSPORT_UPLOAD_CURRENT_UPLOAD = 503;
        public static final int ON_STOP_USE_TIME_MESSAGE = 504;
    }
}
