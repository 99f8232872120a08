/*
 * Result record with three shapes chosen by constructor: code only, a type 1 result with url and
 * edit, or a type 2 result with videoID, duration, thumbnail path and size. Fields the chosen
 * constructor doesn't set keep their initial values: strings stay "" rather than null and numbers
 * stay zero. Implements Serializable.
 */
package com.belvonor.cg.android.core.message.pojo;

import java.io.Serializable;

public class SdkUserCameraResultObj implements Serializable {

    private int resultCode; //表示状态码
    private int type; //类型，1表示拍照，2表示拍视频
    private String url = ""; //类型为1的时候有用
    private int edit;  //类型为1的时候有用
    private String videoID = "";//类型为2的时候才用的
    private double duration; //拍视频结束后，返回视频时长
    private String thumbPath = "";
    private int width;
    private int height;


    /**
     * Code-only form leaves type at 0, which matches neither 1 nor 2, and all other fields at
     * their initial values.
     */
    public SdkUserCameraResultObj(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Fixes type to 2 whatever the caller wants; url stays "" and edit stays 0.
     */
    public SdkUserCameraResultObj(int resultCode, String videoID, double duration, String thumbPath, int width, int height) {
        this.resultCode = resultCode;
        this.type = 2;
        this.videoID = videoID;
        this.duration = duration;
        this.thumbPath = thumbPath;
        this.width = width;
        this.height = height;
    }

    /**
     * Fixes type to 1; videoID and thumbPath stay "", and duration, width and height stay 0.
     */
    public SdkUserCameraResultObj(int resultCode, String url, int edit) {
        this.resultCode = resultCode;
        this.type = 1;
        this.url = url;
        this.edit = edit;
    }

    @Override
    public String toString() {
        return "SdkUserCameraResultObj{" +
                "resultCode=" + resultCode +
                ", type=" + type +
                ", url='" + url + '\'' +
                ", edit=" + edit +
                ", videoID='" + videoID + '\'' +
                ", duration=" + duration +
                ", thumbPath='" + thumbPath + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
