/*
 * Gson-mapped reply to an upload that holds the file's md5, a download link, a uuid and an integer
 * status, read from the JSON keys given in the SerializedName annotations. Getters and setters
 * expose each field without any checks.
 */
package com.belvonor.cloudphone.data.upload;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadResponse implements Serializable {

  @SerializedName("file_md5")
  private String fileMd5;
  @SerializedName("download_link")
  private String downloadLink;
  @SerializedName("uuid")
  private String uuid;
  /**
   * A primitive int, so a reply without this key leaves status at 0, while the missing String
   * fields stay null.
   */
  @SerializedName("status")
  private int status;

  public String getFileMd5() {
    return fileMd5;
  }

  public void setFileMd5(String fileMd5) {
    this.fileMd5 = fileMd5;
  }

  public String getDownloadLink() {
    return downloadLink;
  }

  public void setDownloadLink(String downloadLink) {
    this.downloadLink = downloadLink;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
