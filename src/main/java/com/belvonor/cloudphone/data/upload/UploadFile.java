/*
 * Carries a file's md5 and size, together with either a type and uuid or an OkHttp multipart part,
 * depending on which constructor builds it.
 */
package com.belvonor.cloudphone.data.upload;

import okhttp3.MultipartBody;

public class UploadFile {

  public String md5;
  public long size;

  /**
   * The multipart constructor does not assign type, so objects built that way keep 1.
   */
  public int type = 1;
  public String uuid;
  /**
   * Package-private, so only code in this package can read the part, and toString leaves it out.
   */
  MultipartBody.Part filePart;

  public UploadFile(String md5, long size, int type, String uuid) {
    this.md5 = md5;
    this.size = size;
    this.type = type;
    this.uuid = uuid;
  }


  public UploadFile(String md5, long size, MultipartBody.Part filePart) {
    this.md5 = md5;
    this.size = size;
    this.filePart = filePart;
  }


  @Override
  public String toString() {
    return "UploadFile{" +
        "md5='" + md5 + '\'' +
        ", size=" + size +
        ", type='" + type + '\'' +
        ", uuid='" + uuid + '\'' +
        '}';
  }
}
