/*
 * Holds the client's version code and version name, set once in the constructor under snake_case
 * field names.
 */
package com.belvonor.cloudphone.data;

/**
 * 版本检查请求：当前客户端的版本。
 */
public class VersionUpdateReq {

    int version_code;//版本号
    String version_name;//版本名称

    public VersionUpdateReq(int version_code, String version_name) {
        this.version_code = version_code;
        this.version_name = version_name;
    }
}
