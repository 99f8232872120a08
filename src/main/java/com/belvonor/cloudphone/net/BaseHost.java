/*
 * Builds server base URLs from a host stored in preferences under "current_http_ip", falling back
 * to HOST_IP when that value is missing or empty. The HTTPS URL joins scheme, host and port, and
 * the RTMP URL adds a fixed stream path. getHost maps a server type to a URL. The release, debug
 * and any unknown type all resolve to the same HTTPS URL, and only the upload type returns the
 * UPLOAD_SERVER constant.
 */
package com.belvonor.cloudphone.net;

import android.text.TextUtils;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.utils.PreferenceUtil;

/**
 * 服务器地址
 */
public class BaseHost {

    public static final String UPLOAD_SERVER = "";

    //域名
    public static final String HOST_IP = "cloudphone.example";

    //端口地址
    public static final String HTTP_PORT = ":443";

    private static final String RTMP_PORT = ":1935";

    //服务器地址
    public static final String HTTPS_HOST = "https://";
    private static final String RTMP_HOST = "rtmp://";
    private static final String RTMP_PATH = "/stream/";

    //南京服务器地址
    public static final String NJ_HOST_IP = "203.0.113.10";

    // 目前分为debug（测试环境）和release（正式环境）服务器

    public static final int TYPE_COUNT = 3;

    public final static class TYPE {
        public static final int RELEASE_SERVER = 0;
        public static final int DEBUG_SERVER = 1;
        public static final int UPLOAD_SERVER = 2;
    }

    public static String getHttpHostUrl() {
        StringBuilder builder = new StringBuilder();
        String currentHost = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "current_http_ip", HOST_IP);
        currentHost = !TextUtils.isEmpty(currentHost)?currentHost:HOST_IP;
        return builder.append(HTTPS_HOST).append(currentHost).append(HTTP_PORT).toString();
    }

    public static String getRtmpUrl() {
        StringBuilder builder = new StringBuilder();
        String currentHost = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "current_http_ip", HOST_IP);
        currentHost = !TextUtils.isEmpty(currentHost)?currentHost:HOST_IP;
        return builder.append(RTMP_HOST).append(currentHost).append(RTMP_PORT).append(RTMP_PATH).toString();
    }

    public static String getHost(int type) {
        String host = "";
        switch (type) {
            case TYPE.RELEASE_SERVER:
                host = getHttpHostUrl();
                break;
            case TYPE.DEBUG_SERVER:
                host = getHttpHostUrl();
                break;
            case TYPE.UPLOAD_SERVER:
                host = UPLOAD_SERVER;
                break;
            default:
                host = getHttpHostUrl();
        }
        return host;
    }
}
