/*
 * Holds process-wide upload flags in one instance and answers, per file suffix, whether uploading
 * is forbidden: suffixes in the media set are checked against the media flag, all others against
 * the file flag. Both flags start false, so every suffix lacks permission until
 * setUploadPermission runs.
 */
package com.belvonor.cloudphone.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 用户的上传权限：媒体文件（图片、音频、视频）与其他文件分开控制。
 * lacksPermissionForFile 在该类型被禁止上传时返回 true。
 */
public class UploadPermissionUtil {

    /**
     * Lowercase suffixes without a dot; lookups lowercase their input to match.
     */
    private static final Set<String> MEDIA_SUFFIX = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "ico", "heic",
            "mp4", "mpg4", "3gp", "avi", "mkv", "mov", "flv", "wmv", "webm",
            "mp3", "aac", "wav", "m4a", "amr", "ogg", "flac", "mpga"));

    private static final UploadPermissionUtil instance = new UploadPermissionUtil();

    private boolean fileUpload;
    private boolean mediaUpload;
    private boolean apkUpload;

    public static UploadPermissionUtil getInstance() {
        return instance;
    }

    public void setUploadPermission(boolean fileUpload, boolean mediaUpload) {
        this.fileUpload = fileUpload;
        this.mediaUpload = mediaUpload;
    }

    public void setApkUploadPermission(boolean apkUpload) {
        this.apkUpload = apkUpload;
    }

    /**
     * @param suffix 文件后缀（不区分大小写）
     * @return 没有权限上传时为 true
     */
    public boolean lacksPermissionForFile(String suffix) {
        String type = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
        // E.g. JPG becomes jpg and returns !mediaUpload, while apk, null or an empty string fall
        // to !fileUpload.
        return MEDIA_SUFFIX.contains(type) ? !mediaUpload : !fileUpload;
    }
}
