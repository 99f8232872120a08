/*
 * Serializable record of one file-system entry for the file list: a directory flag, a selection
 * flag, name, parent path, absolute path, modification time and size. The fields are
 * package-private, and the adapter reads name, filePath, isDir and isSelected directly.
 */
package com.belvonor.cloudphone.ui.file;

import java.io.Serializable;

public class FileInfo implements Serializable {
    // 是否是文件夹，默认是文件
    boolean isDir;
    // 是否被选中,默认是没选中
    boolean  isSelected;
    /**
     * The constructor does not set this field, so it stays false unless assigned directly.
     */
    boolean isBack =false;
    // 文件的名字
    String name;
    // 文件父路径
    String fileParentPath;
    // 文件的绝对路径
    String filePath;
    // 文件最后修改日期,转化为long，方便比较大小
    long fileModifyDate;
    // 文件大小
    long size;

    public FileInfo(boolean isDir, boolean isSelected, String name, String fileParentPath, String filePath,long fileModifyDate, long size) {
        this.isDir = isDir;
        this.isSelected = isSelected;
        this.name = name;
        this.fileParentPath = fileParentPath;
        this.filePath = filePath;
        this.fileModifyDate = fileModifyDate;
        this.size = size;
    }

    @Override
    public String toString() {
        // The string includes every field except isBack.
        return "FileInfo{" +
                "isDir=" + isDir +
                ", isSelected=" + isSelected +
                ", name='" + name + '\'' +
                ", fileParentPath='" + fileParentPath + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileModifyDate=" + fileModifyDate +
                ", size=" + size +
                '}';
    }
}
