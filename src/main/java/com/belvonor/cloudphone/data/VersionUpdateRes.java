package com.belvonor.cloudphone.data;

/**
 * 版本检查结果：is_latest 为 true 时已是最新版，否则为可更新的版本。
 */
public class VersionUpdateRes {

    public boolean is_latest;//是否最新版
    public String version_name;//新版本名称
    public String content;//更新内容
    public boolean is_force;//是否强制更新
    public String download_url;//安装包地址
}
