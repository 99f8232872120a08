package com.belvonor.cloudphone.data;

/**
 * 截屏日志上报请求。
 */
public class ReportScreenShotReq {
}
