package com.belvonor.cloudphone.ui.file;

/**
 * 本地文件传输---左侧导航栏的RecyclerView数据实体类
 */


public class FileTypeInfo {
    //文件类型icon
    public int typeImageId;
    //文件类型名称
    public int typeNameId;
    //是否是当前选中类型标志位
    public boolean isCurrentType;

    //是否有子目录
    public boolean hasDir = false;

    /**
     * typeNameId holds a string resource id, not text. hasDir is left false here and set by the
     * adapter.
     */
    public FileTypeInfo(int typeImageId, int typeNameId, boolean isCurrentType) {
        this.typeImageId = typeImageId;
        this.typeNameId = typeNameId;
        this.isCurrentType = isCurrentType;
    }

    @Override
    public String toString() {
        return "FileTypeInfo{" +
                "typeImageId=" + typeImageId +
                ", typeNameId=" + typeNameId +
                ", isCurrentType=" + isCurrentType +
                '}';
    }
}
