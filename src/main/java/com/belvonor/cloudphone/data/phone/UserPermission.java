/*
 * Holds four boolean permission flags that Gson maps to and from the JSON keys named in the
 * SerializedName annotations, and the class can travel through Java serialization because it is
 * Serializable. The four-argument constructor sets every flag, while the three-argument one leaves
 * uploadApp false. Each getter and setter reads or writes one flag directly, and toString prints
 * all four.
 */
package com.belvonor.cloudphone.data.phone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserPermission implements Serializable {

  /**
   * Gson reads and writes the field below under this key, so renaming the Java field does not
   * change the JSON format.
   */
  @SerializedName("screenshot")
  private boolean screenshot;
  @SerializedName("file_upload")
  private boolean fileUpload;
  @SerializedName("media_upload")
  private boolean mediaUpload;
  @SerializedName("upload_app")
  private boolean uploadApp;

  public UserPermission(boolean screenshot, boolean fileUpload, boolean mediaUpload,
      boolean uploadApp) {
    this.screenshot = screenshot;
    this.fileUpload = fileUpload;
    this.mediaUpload = mediaUpload;
    this.uploadApp = uploadApp;
  }

  /**
   * uploadApp is not assigned here, so it keeps the default false until setUploadApp is called.
   */
  public UserPermission(boolean screenshot, boolean fileUpload, boolean mediaUpload) {
    this.screenshot = screenshot;
    this.fileUpload = fileUpload;
    this.mediaUpload = mediaUpload;
  }

  public boolean isUploadApp() {
    return uploadApp;
  }

  public void setUploadApp(boolean uploadApp) {
    this.uploadApp = uploadApp;
  }

  public boolean isScreenshot() {
    return screenshot;
  }

  public void setScreenshot(boolean screenshot) {
    this.screenshot = screenshot;
  }

  public boolean isFileUpload() {
    return fileUpload;
  }

  public void setFileUpload(boolean fileUpload) {
    this.fileUpload = fileUpload;
  }

  public boolean isMediaUpload() {
    return mediaUpload;
  }

  public void setMediaUpload(boolean mediaUpload) {
    this.mediaUpload = mediaUpload;
  }

  @Override
  public String toString() {
    return "UserPermission{" +
        "screenshot=" + screenshot +
        ", fileUpload=" + fileUpload +
        ", mediaUpload=" + mediaUpload +
        ", uploadApp=" + uploadApp +
        '}';
  }
}
