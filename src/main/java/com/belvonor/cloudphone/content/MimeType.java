package com.belvonor.cloudphone.content;

/**
 * 文件后缀与 MIME 类型表。
 */
public class MimeType {

    /**
     * "最近文件"页签收录的后缀（大写，调用方先把后缀转成大写再比较），与文件列表能画出图标的类型一致。
     */
    public static final String[] MEDIA_FILE_SUFFIX = {
            "DOC", "DOCX", "WPS", "XLS", "XLSX", "PPT", "PPTX", "PDF", "TXT",
            "AAC", "MP3", "MPGA", "WAV", "M4A",
            "MP4", "MPG4", "FLV",
            "JPEG", "JPG", "PNG", "GIF", "TIF", "TIFF", "BMP", "ICO"};

    /**
     * 可以压缩的图片类型：FileUtil.getContentType 对 JPEG JPG PNG GIF TIF TIFF BMP ICO 返回的值。
     */
    public static final String[] MIME_MAP_IMAGE = {
            "image/jpeg", "image/png", "image/gif", "image/tiff", "image/bmp", "image/x-icon"};

    /**
     * 后缀（小写，不带点）与 MIME 类型，FileUtil.getContentType 用它查表。
     */
    public static final String[][] MIME_MAP_TABLE = {
            {"jpeg", "image/jpeg"},
            {"jpg", "image/jpeg"},
            {"png", "image/png"},
            {"gif", "image/gif"},
            {"tif", "image/tiff"},
            {"tiff", "image/tiff"},
            {"bmp", "image/bmp"},
            {"ico", "image/x-icon"},
            {"mp4", "video/mp4"},
            {"mpg4", "video/mp4"},
            {"flv", "video/x-flv"},
            {"aac", "audio/aac"},
            {"mp3", "audio/mpeg"},
            {"mpga", "audio/mpeg"},
            {"wav", "audio/x-wav"},
            {"m4a", "audio/mp4a-latm"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"wps", "application/vnd.ms-works"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"pdf", "application/pdf"},
            {"txt", "text/plain"},
            {"zip", "application/zip"},
            {"apk", "application/vnd.android.package-archive"},
    };
}
