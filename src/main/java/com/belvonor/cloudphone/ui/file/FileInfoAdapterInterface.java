/*
 * Contract for adapters that accept a replacement FileInfo list and refresh themselves;
 * FileAndDirAdapter implements it.
 */
package com.belvonor.cloudphone.ui.file;

import java.util.List;

public interface FileInfoAdapterInterface {
    /**
     * 设置新的文件列表，然后刷新
     *
     * @param dataInfos 文件列表
     */
    void setFileInfos(List<FileInfo> dataInfos);
}
