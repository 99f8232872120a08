/*
 * Runs a recognition loop over camera preview frames and hands one still image to the hosting
 * activity. The constructor starts a decode thread, starts the preview and requests a frame for
 * the decode handler. Each frame is converted to a bitmap and scanned, and unless it is accepted
 * the decode handler requests the next one through restart. An accepted image is posted to this
 * handler, which runs on the constructing thread's looper and delivers it to the activity; quit
 * stops the preview and the decode thread.
 */
package com.belvonor.cloudphone.ui.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.ByteArrayOutputStream;

public final class ScanCodeHandler extends Handler
{
  private static final  String TAG = "ScanCodeHandler";
  public static final double DEFAULT_ZOOM = 1.0f;
  /**
   * Counts successful recognitions since the last accepted frame, and failures don't reset it.
   * From 0, four successes raise it to 4, and the fifth success sees 4 > 3 and is accepted.
   */
  private int scanIndex = 0;
  private Activity activity;
  private HandlerThread decodeThread;
  private Handler decodeHandler;
  private ScanCodeCameraOperation cameraOperation;

  public ScanCodeHandler(Activity activity,  ScanCodeCameraOperation cameraOperation)
  {
    this.cameraOperation = cameraOperation;
    this.activity = activity;
    decodeThread = new HandlerThread("DecodeThread");
    decodeThread.start();

    decodeHandler = new Handler(decodeThread.getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        if (msg == null)
        {
          return;
        }
        LogUtils.dTag(TAG, "handleMessage: ");
        // The frame arrives as NV21 bytes in obj, with the width in arg1 and the height in arg2,
        // the order convertToJpeg takes them in.
        byte[] bytes = (byte[]) msg.obj;
        byte[] compress = convertToJpeg(msg.arg1, msg.arg2, bytes);

        Bitmap decodeBitmap = BitmapFactory.decodeByteArray(compress, 0, compress.length);
        byte[] compressBitmap = getBitmapByteArray(decodeBitmap, 80);
        HmsScan[] result = decodeSyn(decodeBitmap, activity, 0);
        if (result == null || result.length == 0)
        {
          LogUtils.dTag(TAG, "handleMessage: result == null");
          restart(DEFAULT_ZOOM);
          return;
        }

        // An empty value with a zoom other than 1.0 means the scanner suggests zooming, so the
        // next frame is requested at that zoom.
        if (TextUtils.isEmpty(result[0].getOriginalValue()) && result[0].getZoomValue() != DEFAULT_ZOOM)
        {
          LogUtils.dTag(TAG, "handleMessage: result[0].getZoomValue() " + result[0].getZoomValue());
          restart(result[0].getZoomValue());
        } else if (!TextUtils.isEmpty(result[0].getOriginalValue()))
        {
          LogUtils.dTag(TAG, "handleMessage: " + result[0].getOriginalValue());
          if (scanIndex > 3) // 识别成功超过3次之后返回结果
          {
            // The new message keeps the frame message's what, so the main handler takes the image
            // branch only when that is 0. No restart follows, so frame requests stop here.
            Message message = new Message();
            message.what = msg.what;
            message.obj = compressBitmap;
            ScanCodeHandler.this.sendMessage(message);
            scanIndex = 0;
          } else
          {
            scanIndex++;
            restart(DEFAULT_ZOOM);
          }

        } else
        {
          restart(DEFAULT_ZOOM);
        }
      }
    };
    cameraOperation.startPreview();
    restart(DEFAULT_ZOOM);
  }

  /**
   * 压缩图片
   */
  private byte[] getBitmapByteArray(Bitmap bitmap, int quality)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap = resizeImage(bitmap, 640, 480);
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
    return baos.toByteArray();
  }

  /**
   * Scales each axis separately, ignoring aspect ratio: a 1280x720 bitmap gets factors 0.5 and
   * about 0.667 and comes out 640x480.
   */
  public Bitmap resizeImage(Bitmap bitmap, int w, int h)
  {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Matrix matrix = new Matrix();
    float scaleWidth = (float) w / width;
    float scaleHeight = (float) h / height;
    matrix.postScale(scaleWidth, scaleHeight);
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  private HmsScan[] decodeSyn(Bitmap bitmap, Activity activity, int mode)
  {
    return ScanUtil.decodeWithBitmap(activity, bitmap, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(mode).setPhotoMode(false).create());
  }

  /**
   * 通过Message的what 区分是哪个 case：
   * case 0：解析二维码完成，返回图片数据
   * case 1：清除扫描结果视图
   */
  @Override
  public void handleMessage(Message msg)
  {

    LogUtils.iTag(TAG, String.valueOf(msg.what));

    // Drops any pending what 1 message, so a queued clear can't run after this message.
    removeMessages(1);
    if (msg.what == 0)
    {
      LogUtils.dTag(TAG, "handleMessage: 0");
      // Requires the activity given to the constructor to be a CustomCameraActivity; both branches
      // cast it.
      CustomCameraActivity customCameraActivity = (CustomCameraActivity) activity;
      customCameraActivity.mScanResultView.clear();
      byte[] bytes = (byte[]) msg.obj;
      LogUtils.dTag(TAG, "onImageAvailable: mBitmapByte " + bytes.length);
      customCameraActivity.setFinishData(bytes);
    } else if (msg.what == 1)
    {
      CustomCameraActivity customCameraActivity = (CustomCameraActivity) activity;
      customCameraActivity.mScanResultView.clear();
    }

  }

  public void quit()
  {
    try
    {
      cameraOperation.stopPreview();
      // Quitting the looper discards frames still queued for decoding, and join waits at most 500
      // ms for the thread to end.
      decodeHandler.getLooper().quit();
      decodeThread.join(500L);
    } catch (InterruptedException e)
    {
      LogUtils.eTag(TAG, e.getMessage());
    }
  }

  public void restart(double zoomValue) {
    cameraOperation.callbackFrame(decodeHandler,zoomValue);
  }

  private void decodeAsyn(int width, int height, byte[] data, Activity activity, int mode)
  {

  }

  private  byte[] convertToJpeg(int width,int height,byte[] data) {
    // Treats data as a full NV21 frame with default strides, and the whole frame is compressed at
    // quality 100.
    YuvImage yuvimage = new YuvImage(
            data,
            ImageFormat.NV21,
            width,
            height,
            null);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
    return baos.toByteArray();
  }
}
