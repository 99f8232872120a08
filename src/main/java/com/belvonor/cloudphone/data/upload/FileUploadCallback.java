/*
 * Callback for an upload's byte progress, its typed result, or its failure.
 */
package com.belvonor.cloudphone.data.upload;

public interface FileUploadCallback<T> {

  void onProgress(long progress, long total);

  void onUpLoadSuccess(T result);

  void onUpLoadFail(Throwable t);

}
