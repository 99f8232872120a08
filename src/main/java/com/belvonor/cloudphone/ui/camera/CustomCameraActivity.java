/*
 * Shows a camera screen in one of two modes chosen from the launch intent: code scanning, through
 * a Camera1 object previewing on a SurfaceView, or photo taking, through the camera2 API
 * previewing on a TextureView. In photo mode, onResume leads to initCamera, which picks a camera
 * and a preview size, then connectCamera, openCallback, startPreview and sessionCallback, all on a
 * background HandlerThread. After that, taps focus, pinches zoom, the light button toggles the
 * torch and the shutter captures a JPEG. The JPEG is rescaled to 640x480, re-encoded and returned
 * as a byte-array extra before the activity finishes. close() releases the camera2 objects before
 * any reopen.
 */
package com.belvonor.cloudphone.ui.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents.TakePhotoCode;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.widget.FocusView;
import com.belvonor.cloudphone.ui.widget.scan.ScanResultView;
import com.belvonor.cloudphone.utils.Camera1Manager;
import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class CustomCameraActivity extends BaseActivity {

    private static final String TAG = CustomCameraActivity.class.getName();

    /**
     * replaceCamera switches only between these two literal ids. If initCamera picked any other
     * id, the toggle button changes nothing.
     */
    private static final String CAMERA_FRONT = "1";
    private static final String CAMERA_BACK = "0";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. getByteFromReader re-encodes at quality 80 only when
     * the first encoding is larger than this.
     */
    private static final long MAX_LENGTH = 100 * 1024 * 1024;


    public ScanResultView mScanResultView;
    private TextureView mTextureView;
    private ImageButton mLight_bt;

    private RelativeLayout mPreviewRootView;

    /**
     * Set by initCamera to the first camera that isn't front-facing, or by replaceCamera. While it
     * is null or empty, connectCamera opens nothing, so the preview never starts.
     */
    private String mCameraId = null;

    /**
     * Created once in init. Camera2 device, session and capture callbacks, and the repeating
     * requests, are delivered on this thread through mCameraHandler.
     */
    private HandlerThread mCameraThread;
    private Handler mCameraHandler;

    private CameraDevice mCamera;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * A single builder shared by onConfigured, triggerFocusArea, handleZoom and switchFlashMode.
     * Each of them sets keys and rebuilds, so earlier values stay: a crop region set by a pinch is
     * still sent after a flash toggle. startPreview replaces the builder on each camera open.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;
    /**
     * Non-null only from onConfigured until close(). Touch, zoom, flash and capture methods test
     * it as the sign that a preview is running.
     */
    private CameraCaptureSession mPreviewSession;

    private CameraManager mManager;
    private ImageReader mImageReader;

    /**
     * Passed unchanged as the JPEG orientation in takePic.
     */
    private Integer mCameraSensorOrientation;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    private FocusView mFocusView;
    private FocusOverlayManager mFocusOverlayManager;

    /**
     * mOldDist holds the finger spacing at the previous pinch event. mCurrentZoomValue is a
     * fraction of the maximum digital zoom, kept near the range 0 to 1.
     */
    private float mOldDist = 1f;
    private float mCurrentZoomValue = 0f;
    static View mScanLine;
    private Animation mAnimation;
    /**
     * Becomes true unless the intent extra equals the take-photo value, so a launch without that
     * extra opens in scan mode.
     */
    private boolean isScanCode = false;
    private SurfaceView mCameraPreview;
    private SurfaceHolder mScanSurfaceHolder;
    /**
     * Tracks whether the scan SurfaceView currently has a surface. onResume uses it to choose
     * between opening Camera1 now or waiting for surfaceCreated.
     */
    private boolean isShowScanSurface;
    private SurfaceCallBack mSurfaceCallBack;
    private ScanCodeCameraOperation mScanCodeCameraOperation;
    private Camera mScanCamera;
    /**
     * Light state for the Camera1 scan camera, kept apart from isOpenFlash, which tracks the
     * camera2 torch.
     */
    private boolean isOpenLight;
    private ScanCodeHandler mScanCodeHandler;
    private ObjectAnimator mScanLineAnimator;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity. Each scan-mode onResume sends one message, and that message
     * starts a new scan-line sweep.
     */
    private Handler mAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mScanResultView == null) {
                return;
            }
            runOnUiThread(() -> {
                int top = mScanResultView.getTop();
                int bottom = mScanResultView.getBottom();
                // sweep the scan line endlessly between the top and bottom of the result view
                mScanLine.post(() -> {
                    // The sweep covers the distance from the result view's top to its bottom in
                    // 3000 ms, at a constant speed. With top 200 and bottom 1000 the line moves
                    // about 267 px per second, then jumps back to the top and repeats.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(mScanLine, "translationY", top, bottom);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Applies each animated value again, truncated to a whole pixel.
                            float value = (Float) animation.getAnimatedValue();
                            mScanLine.setTranslationY((int) value);
                        }
                    });
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(3000);
                    mScanLine.invalidate();
                    // Each resume starts a sweep: the one before it is cancelled, and onDestroy
                    // cancels the last.
                    if (mScanLineAnimator != null)
                        mScanLineAnimator.cancel();
                    mScanLineAnimator = animator;
                    animator.start();
                });
            });
        }
    };

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        init();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_take_photo;
    }


    /**
     * Fixes the mode, finds the views and starts the camera thread, then wires up only the views
     * and listeners that the chosen mode uses.
     */
    private void init() {
        if (getIntent() != null){
            String jumpType = getIntent().getStringExtra(TakePhotoCode.JUMP_CUSTOM_CAMERA_ACTIVITY);
            LogUtils.dTag(TAG, "init: jumpType  = " + jumpType);
            // TextUtils.equals accepts null, so a missing extra compares as unequal and selects
            // scan mode.
            if (!TextUtils.equals(jumpType, TakePhotoCode.JUMP_CUSTOM_CAMERA_TAKE_PHOTO))
                isScanCode = true;
        }
        mPreviewRootView = (RelativeLayout) findViewById(R.id.container);
        mScanResultView = (ScanResultView) findViewById(R.id.scan_result_view);
        mTextureView = (TextureView) findViewById(R.id.surface_view);
        mLight_bt = findViewById(R.id.light_bt);
        ImageButton back_bt = findViewById(R.id.back);
        ImageButton toggleCamera_bt = findViewById(R.id.toggle_camera);
        View takePictureButton = findViewById(R.id.take_pic);


        // Started before the mode branch, so mCameraHandler already exists when connectCamera and
        // the camera2 callbacks need it.
        mCameraThread = new HandlerThread("texturePreviewThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());

        if (isScanCode){

            FrameLayout scanFl = (FrameLayout) findViewById(R.id.scan_fl);
            mScanLine = findViewById(R.id.scan_camera_line);
            mScanLine.setVisibility(View.VISIBLE);
            scanFl.setVisibility(View.VISIBLE);
            // Scan mode hides the camera2 preview root. It also disables the camera toggle,
            // because the scan path uses one Camera1 camera.
            mPreviewRootView.setVisibility(View.GONE);

            toggleCamera_bt.setVisibility(View.INVISIBLE);
            toggleCamera_bt.setClickable(false);
            toggleCamera_bt.setFocusable(false);

            mScanCodeCameraOperation = new ScanCodeCameraOperation();
            mSurfaceCallBack = new SurfaceCallBack();
            mCameraPreview = (SurfaceView) findViewById(R.id.scan_surface);
            // Sizes the SurfaceView so a 480x640 frame covers the whole display before the holder
            // is taken.
            adjustSurface(mCameraPreview);
            mScanSurfaceHolder = mCameraPreview.getHolder();

            // Stays false until SurfaceCallBack.surfaceCreated reports a surface.
            isShowScanSurface = false;

            setPictureScanOperation();
        }else{
            // The focus indicator starts hidden inside the preview root. The FocusOverlayManager
            // created in connectCamera drives it after each tap.
            mFocusView = new FocusView(this);
            mFocusView.setVisibility(View.GONE);
            mPreviewRootView.addView(mFocusView);
            takePictureButton.setOnClickListener(v -> {
                takePic();
            });
        }

        back_bt.setOnClickListener(v -> {
            // Both the back button and the back key return JUMP_CUSTOM_FINISH_RESULT_CODE with no
            // data.
            setResult(TakePhotoCode.JUMP_CUSTOM_FINISH_RESULT_CODE);
            finish();
        });


        mLight_bt.setOnClickListener(v -> {
            // With an open scan camera, the tap flips isOpenLight, swaps the icon and calls
            // Camera1Manager. Otherwise switchFlashMode runs, which only logs and returns while
            // there is no camera2 session. This is the case in scan mode before Camera1 has
            // opened.
            if (isScanCode && mScanCamera != null){
                if (isOpenLight){
                    isOpenLight = false;
                    mLight_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
                    Camera1Manager.turnLightOff(mScanCamera);
                }else{
                    isOpenLight = true;
                    mLight_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_open_light));
                    Camera1Manager.turnLightOn(mScanCamera);
                }
            }else{
                switchFlashMode();
            }
        });

        // Switching cameras applies only to the camera2 photo path.
        toggleCamera_bt.setOnClickListener(v -> {
            if (!isScanCode)
                replaceCamera();
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the same result code as the back button before finishing. The event is still passed
        // on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            setResult(TakePhotoCode.JUMP_CUSTOM_FINISH_RESULT_CODE);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        LogUtils.iTag(TAG, "onResume: ");
        super.onResume();
        // If the surface already exists, Camera1 opens at once. Otherwise the callback is
        // registered, and its surfaceCreated opens Camera1 later. Between the two paths, one open
        // happens per surface.
        if (isScanCode){
            if (isShowScanSurface){
                initScanCamera();
            }else{
                mScanSurfaceHolder.addCallback(mSurfaceCallBack);
            }
            mAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scan);
            mScanResultView.getLeft();
            mScanResultView.getRight();
            // Each resume posts one message, so each resume starts one new sweep.
            Message msg = mAnimationHandler.obtainMessage();
            mAnimationHandler.sendMessage(msg);

        }else{
            // Each resume runs initCamera again, so the camera choice and preview size are
            // recomputed from the TextureView's current size before connecting.
            if (mTextureView.isAvailable()) {
                initCamera(mTextureView.getWidth(), mTextureView.getHeight());
                connectCamera();
            } else {
                mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        LogUtils.iTag(TAG, "Surface Texture Available.");
                        initCamera(width, height);
                        connectCamera();
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        LogUtils.iTag(TAG, "Surface Texture Destroyed.");
                        // Releases the camera2 objects when the texture goes away. Returning false
                        // means the TextureView does not release the SurfaceTexture itself.
                        close();
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            }
        }

    }

    @Override
    public void onPause() {
        LogUtils.dTag(TAG, "onPause: ");
        super.onPause();
        // Runs in both modes. In scan mode the camera2 fields are null, so close() does nothing.
        // The scan handler is then quit and nulled, so the next initScanCamera builds a fresh one,
        // and Camera1 is closed.
        close();
        if (isScanCode){
            if (mScanCodeHandler != null) {
                mScanCodeHandler.quit();
                mScanCodeHandler = null;
            }
            mScanCodeCameraOperation.close();
            // If the surface was never created, the pending callback is unregistered here.
            // onResume registers it again.
            if (!isShowScanSurface)
                mScanSurfaceHolder.removeCallback(mSurfaceCallBack);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.dTag(TAG, "onDestroy: ");
        super.onDestroy();
        if (mAnimation != null)
            mAnimation.cancel();
        if (mScanLineAnimator != null)
            mScanLineAnimator.cancel();
        // Drops any queued sweep message that has not been handled yet.
        mAnimationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * With data, the result is RESULT_OK plus the bytes. With null data, the activity finishes
     * without setting a result here.
     */
    public void setFinishData(byte[] data) {
        LogUtils.dTag(TAG, "setFinishData: ");
        if (data != null) {
            Intent intent = new Intent();
            intent.putExtra(TakePhotoCode.TAKE_PHOTO_RESULT_DATA, data);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-null session means connectCamera has already run, so mFocusOverlayManager exists
        // for the tap path.
        if (!isScanCode && mPreviewSession != null){
            if (event.getPointerCount() == 1) {
                // With one finger, only the down event acts: it shows the focus indicator and
                // sends a focus request for the same point. Moves and lifts are ignored.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    LogUtils.dTag("onTouch: x->" + x + ",y->" + y);

                    mFocusOverlayManager.startFocus(x, y);

                    triggerFocusArea(x, y);
                }
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Records the starting spacing when the second finger lands.
                        mOldDist = getFingerSpacing(event);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newDist = getFingerSpacing(event);

                        // Each move event changes the zoom by one 0.01 step, no matter how far the
                        // fingers moved. From 0, about 100 outward move events reach 1. handleZoom
                        // is called even at the bounds, which resends the unchanged crop.
                        if (newDist > mOldDist) {
                            if (mCurrentZoomValue < 1) {
                                mCurrentZoomValue += 0.01f;
                            }
                            handleZoom(mCurrentZoomValue);
                        } else if (newDist < mOldDist) {
                            if (mCurrentZoomValue > 0) {
                                mCurrentZoomValue -= 0.01f;
                            }
                            handleZoom(mCurrentZoomValue);
                        }

                        mOldDist = newDist;
                        break;
                }
            }

            return super.onTouchEvent(event);
        }else{
            LogUtils.dTag(TAG, "onTouchEvent: null");
            return super.onTouchEvent(event);
        }

    }


    /**
     * Opens Camera1 on the scan holder. If open throws IOException, the error is logged and
     * mScanCamera keeps its previous value. A ScanCodeHandler is created only when none exists;
     * onPause clears the old one.
     */
    private void initScanCamera() {
        try {
            LogUtils.dTag(TAG, "initScanCamera");
            mScanCamera = mScanCodeCameraOperation.open(mScanSurfaceHolder);
        }catch (IOException ioe) {
            LogUtils.eTag(TAG, ioe.getMessage());
        }
        if (mScanCodeHandler == null)
            mScanCodeHandler = new ScanCodeHandler(CustomCameraActivity.this, mScanCodeCameraOperation);
    }

    class SurfaceCallBack implements SurfaceHolder.Callback{

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtils.dTag(TAG, "surfaceCreated: ThreadId " + Thread.currentThread().getId());
            // Opens only on the first surfaceCreated after the flag was cleared, so this and the
            // onResume path never both open the camera for the same surface.
            if (!isShowScanSurface){
                isShowScanSurface = true;
                initScanCamera();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtils.dTag(TAG, "surfaceChanged: ");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so that the next onResume waits for a new surface instead of opening onto a
            // destroyed one.
            isShowScanSurface = false;
        }
    }

    /**
     * Turns a fraction into a zoom factor and sends it as a crop region in the repeating request.
     * With maxZoom 4, a zoomLevel of 0.5 gives 2x, and 0.1 gives 0.4, which the clamp raises to
     * 1x.
     */
    private void handleZoom(float zoomLevel) {
        LogUtils.dTag(TAG,"handleZoom: zoomValue = " + zoomLevel);

        if (mPreviewSession == null){
            LogUtils.dTag(TAG,"handleZoom: Session null");
            return;
        }

        if (mCameraCharacteristics != null) {
            float maxZoom = mCameraCharacteristics
                    .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            LogUtils.dTag(TAG,"handleZoom: maxZoom = " + maxZoom);
            // A maximum that is not positive would give a meaningless crop, so the request is left
            // as it is.
            if (maxZoom <= 0) {
                LogUtils.eTag(TAG,"handleZoom: maxZoom = 0");
                return;
            }
            // At least 1x: below it getZoomRect would crop outside the sensor array.
            float calculatedZoom = Math.max(1f, zoomLevel * maxZoom);

            LogUtils.dTag(TAG,"handleZoom: calculatedZoom = " + calculatedZoom);
            Rect zoomRect = getZoomRect(calculatedZoom, maxZoom);

            mCaptureRequestBuilder
                    .set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            try {
                mPreviewSession.setRepeatingRequest(
                        mCaptureRequestBuilder.build(), null, mCameraHandler);
            } catch (CameraAccessException e) {
                LogUtils.eTag(TAG, "handleZoom: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Crops the active array symmetrically. Take a 4000x3000 array and maxZoom 4: croppedWidth is
     * 3000 and croppedHeight 2250. A calculatedZoom of 2 then gives leftX 500 and topY 375, so the
     * rect is (500, 375, 3500, 2625).
     */
    private Rect getZoomRect(float calculatedZoom, float maxZoom) {
        Rect currentSensorSize = new Rect();

        currentSensorSize = mCameraCharacteristics
                .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        int croppedWidth = currentSensorSize.width()
                - (int) (currentSensorSize.width() / maxZoom);
        int croppedHeight = currentSensorSize.height()
                - (int) (currentSensorSize.height() / maxZoom);

        // At calculatedZoom 1 the offset is 0, giving the full array. At calculatedZoom equal to
        // maxZoom the offset is half the cropped size, leaving width / maxZoom. With maxZoom 1 the
        // division is 0/0, which gives NaN, and NaN cast to int is 0, so the full array is used.
        int leftX = (int) (croppedWidth * (calculatedZoom - 1) / (maxZoom - 1) / 2);
        int topY = (int) (croppedHeight * (calculatedZoom - 1) / (maxZoom - 1) / 2);

        return new Rect(leftX, topY, currentSensorSize.width() - leftX,
                currentSensorSize.height() - topY);
    }

    /**
     * Euclidean distance between the first two pointers.
     */
    private static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales a 480x640 frame to cover the real display size and centres it with a negative margin.
     * On a 1080x2340 display, widthScale is 2.25 and heightScale 3.65625, so width becomes 1755
     * and leftMargin is -(1755 - 1080) / 2, truncated to -337.
     */
    private void adjustSurface(SurfaceView cameraPreview){
        FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
        if (getSystemService(Context.WINDOW_SERVICE) == null) {
            return;
        }
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        float realWidth = point.x, realHeight = point.y;
        float width = 480;
        float height = 640;
        float widthScale = realWidth/width;
        float heightScale = realHeight/height;

        // Fills the axis with the larger scale. The other axis then overflows the display, and a
        // negative margin shifts it so that the overflow is split evenly on both sides.
        if (widthScale > heightScale) {
            int scaledHeight = (int) (widthScale * height);
            // Only the axis that overflows gets an explicit size.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = scaledHeight;
            int y = (int) (-(scaledHeight - realHeight) / 2);
            if (y < 0)
                lp.topMargin = y;
        } else {
            int scaledWidth = (int) (heightScale * width);
            lp.width = scaledWidth;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            int x = (int) (-(scaledWidth - realWidth) / 2);
            if (x < 0)
                lp.leftMargin = x;
        }
    }


    /**
     * Switches the shared builder to single-shot auto focus. It applies the tapped AF and AE
     * regions where the device supports them, and sends a repeating request with trigger IDLE,
     * then a single capture with trigger START. The builder keeps AF_MODE_AUTO, so later zoom or
     * flash requests don't restore continuous focus.
     */
    private void triggerFocusArea(float x, float y) {
        if (mPreviewSession == null) {
            LogUtils.dTag(TAG, "triggerFocusArea: null");
            return;
        }
        mCaptureRequestBuilder.addTarget(mPreviewSurface);
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO);
        // The overlay maps the view coordinates to metering rectangles: true asks for the AF area,
        // false for the AE area.
        MeteringRectangle focusAreaTouch = mFocusOverlayManager.getFocusArea(x, y, true);
        MeteringRectangle aeAreaTouch = mFocusOverlayManager.getFocusArea(x, y, false);
        if (isMeteringSupport(true)) {
            mCaptureRequestBuilder
                    .set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { focusAreaTouch });
        }
        if (isMeteringSupport(false)) {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { aeAreaTouch });
        }
        // The repeating request must carry IDLE, because a repeating START would restart the focus
        // scan on every frame. The single START capture below starts one scan.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        try {
            mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null,
                    mCameraHandler);
        } catch (CameraAccessException e) {
            LogUtils.eTag(TAG, "triggerFocusArea: " + e.getMessage());
            e.printStackTrace();
        }

        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            mPreviewSession.capture(mCaptureRequestBuilder.build(), null,
                    mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtils.eTag(TAG, "send capture request error:" + e.getMessage());
        }
        // Back to IDLE, so the repeating requests that zoom and flash build next don't carry START.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * The device reports how many regions it accepts. Zero means region keys would have no effect,
     * so triggerFocusArea leaves them unset.
     */
    private boolean isMeteringSupport(boolean focusArea) {
        return focusArea ? mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0 : mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
    }


    private boolean isOpenFlash;

    /**
     * Flips isOpenFlash and the icon, then repeats the preview with FLASH_MODE_TORCH or
     * FLASH_MODE_OFF. TORCH keeps the light on during the preview. A null handler is enough here
     * because no capture listener is passed.
     */
    private void switchFlashMode() {
        LogUtils.dTag(TAG,"switchFlashMode: isStartFlash = " + isOpenFlash);

        if (mPreviewSession == null) {
            LogUtils.eTag(TAG,"switchFlashMode: mPreviewSession = null");
            return ;
        }


        try {
            if (isOpenFlash){
                isOpenFlash = false;
                mLight_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_OFF);
                mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(),null,null);
            }else{
                isOpenFlash = true;
                mLight_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_open_light));
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_TORCH);
                mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(),null,null);
            }
        } catch (CameraAccessException e) {
            LogUtils.eTag(TAG, "switchFlashMode: " + e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Order matters. Characteristics, sensor orientation and preview size are read for the new id
     * first. The old session, device and reader are closed before the new open. The light button
     * is hidden when the new id is the front one.
     */
    private void replaceCamera(){
        LogUtils.dTag(TAG,"replaceCamera: mCameraId = " + mCameraId);
        if (CAMERA_FRONT.equals(mCameraId)){
            mCameraId = CAMERA_BACK;
            readCameraCharacteristics();
            close();
            mLight_bt.setVisibility(View.VISIBLE);
            mLight_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
            connectCamera();
        }else if (CAMERA_BACK.equals(mCameraId)){
            mCameraId = CAMERA_FRONT;
            readCameraCharacteristics();
            close();
            mLight_bt.setVisibility(View.GONE);
            connectCamera();
        }
    }

    /**
     * Reads the characteristics, sensor orientation and preview size of mCameraId, as initCamera
     * does for the first back camera, so the camera switched to uses its own.
     */
    private void readCameraCharacteristics() {
        try {
            mCameraCharacteristics = mManager.getCameraCharacteristics(mCameraId);
            mCameraSensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            StreamConfigurationMap map = mCameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                mPreviewSize = getCloselyPreSize(mTextureView.getWidth(), mTextureView.getHeight(),
                        Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));
            }
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "readCameraCharacteristics: " + e.getMessage());
        }
    }

    /**
     * Closes the session, then the device, then the reader. Each field is nulled, so the session
     * null checks elsewhere become no-ops until a new onConfigured.
     */
    private void close() {
        LogUtils.iTag(TAG, "close camera.");
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }

        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Runs on the camera thread. The device is stored before startPreview, which needs it to build
     * requests and the session.
     */
    private CameraDevice.StateCallback openCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.iTag(TAG, "onOpened");
            mCamera = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogUtils.iTag(TAG, "onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
        }
    };

    /**
     * Relies on initCamera (or replaceCamera) having set mCameraCharacteristics and mCameraId. The
     * focus overlay runs on the main looper because it drives a view, while device callbacks go to
     * the camera thread.
     */
    private void connectCamera() {
        // A new overlay is built on every connect, sized from the TextureView and the current
        // characteristics, so focus mapping follows a camera switch.
        mFocusOverlayManager = new FocusOverlayManager(mFocusView, Looper.getMainLooper());
        mFocusOverlayManager
                .onPreviewChanged(mTextureView.getWidth(), mTextureView.getHeight(), mCameraCharacteristics);

        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // An empty or null id skips the open, so no preview callbacks follow.
            if (!TextUtils.isEmpty(mCameraId))
                cameraManager.openCamera(mCameraId, openCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            LogUtils.eTag(TAG, "connectCamera Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void startPreview() {
        LogUtils.iTag(TAG, "startPreview");
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // Makes the texture buffers match the chosen preview size, so the preview stream has the
        // size picked by getCloselyPreSize.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        LogUtils.dTag(TAG,"startPreview: mPreviewSize.getWidth() = " + mPreviewSize.getWidth());
        LogUtils.dTag(TAG,"startPreview: mPreviewSize.getHeight() = " + mPreviewSize.getHeight());

        mPreviewSurface = new Surface(texture);
        try {
            mCaptureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.addTarget(mPreviewSurface);

            int maxWidth = 640;
            int maxHeight = 480;
            LogUtils.dTag(TAG,"startPreview: mCameraId = " + mCameraId);
            // The JPEG reader is fixed at 640x480 and holds at most one image. It is registered
            // with a null handler, so the listener runs on the looper of the calling thread, which
            // is the camera thread.
            mImageReader = ImageReader.newInstance(maxWidth, maxHeight, ImageFormat.JPEG, 1);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {

                    LogUtils.iTag(TAG,"Image Available!");
                    // Converts the capture, stores it as the result extra and finishes. If storing
                    // the extra throws, JUMP_TAKE_PHOTO_RESULT_CODE is set instead, and the
                    // activity still finishes.
                    byte[] byteFromReader = getByteFromReader(reader);
                    LogUtils.dTag(TAG, "onImageAvailable: byteFromReader " + byteFromReader.length);
                    Intent data = new Intent();
                    try {
                        data.putExtra(TakePhotoCode.TAKE_PHOTO_RESULT_DATA, byteFromReader);
                        setResult(RESULT_OK, data);
                    } catch (Exception e) {
                        LogUtils.eTag(TAG, "onImageAvailable: " + e.getMessage());
                        setResult(TakePhotoCode.JUMP_TAKE_PHOTO_RESULT_CODE);
                        e.printStackTrace();
                    }

                    finish();
                }
            }, null);

            // Both the preview surface and the reader surface are declared at session creation,
            // because takePic can target only surfaces that belong to the session. API 28 and
            // later uses SessionConfiguration with the executor; older releases take the handler
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LogUtils.iTag(TAG, "startPreview: SDK_INT");
                SessionConfiguration sessionConfiguration = new SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        Arrays.asList(new OutputConfiguration(mPreviewSurface),
                                new OutputConfiguration(mImageReader.getSurface())),
                        new HandlerExecutor(mCameraHandler),
                        sessionCallback);
                mCamera.createCaptureSession(sessionConfiguration);
            } else {
                mCamera.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                        sessionCallback,
                        mCameraHandler);
            }
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "startPreview: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Once the session is ready the preview switches to continuous-picture AF.
     */
    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            LogUtils.iTag(TAG, "onConfigured");
            // Storing the session enables focus, zoom, flash and capture. The repeating request
            // targets only the preview surface, so preview frames don't fill the reader.
            mPreviewSession = session;
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

            try {
                mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, mCameraHandler);
            } catch (CameraAccessException e) {
                LogUtils.e(TAG, "onConfigured: " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogUtils.e(TAG, "onConfigureFailed");
        }
    };


    /**
     * Adapts a Handler to the Executor that SessionConfiguration needs. Commands are posted to the
     * handler's looper and run in the order they were submitted.
     */
    private static class HandlerExecutor implements Executor {
        private final Handler mHandler;

        /**
         * Executor construction
         *
         * @param handler handler the commands are posted to
         */
        public HandlerExecutor(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        public void execute(Runnable runCommand) {
            mHandler.post(runCommand);
        }
    }

    /**
     * Walks the camera list and stops at the first camera whose lens facing is known and not
     * front. For that camera it reads the characteristics, orientation and a preview size fitted
     * to the given view size.
     */
    private void initCamera(int width, int height) {
        LogUtils.iTag(TAG, "initCamera");

        mManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = mManager.getCameraIdList();
            LogUtils.dTag(TAG, "initCamera:cameraIdList length " + cameraIdList.length);

            for (String cameraId : cameraIdList) {
                LogUtils.dTag(TAG,"initCamera: cameraId = " + cameraId);

                mCameraCharacteristics = mManager.getCameraCharacteristics(cameraId);
                mCameraSensorOrientation = mCameraCharacteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);

                LogUtils.dTag(TAG,"initCamera: mCameraSensorOrientation = " + mCameraSensorOrientation);

                Integer lensFacing = mCameraCharacteristics
                        .get(CameraCharacteristics.LENS_FACING);

                LogUtils.dTag(TAG,"initCamera: lensFacing = " + lensFacing);
                // If every camera is skipped, mCameraId keeps its previous value, which is null on
                // the first pass. The characteristic fields then hold whichever camera was read
                // last.
                if (lensFacing == null || lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = mCameraCharacteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    mPreviewSize = getCloselyPreSize( width, height,
                            Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));
                    LogUtils.iTag(TAG,"mPreviewSize = " + mPreviewSize.getWidth() + " mPreviewSize = " + mPreviewSize.getHeight());
                }

                mCameraId = cameraId;
                break;
            }
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "initCamera: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * get PreviewSize
     *
     * @param surfaceWidth surfaceWidth
     * @param surfaceHeight surfaceHeight
     * @param preSizeList preSizeList
     * @return Size Size
     */
    protected Size getCloselyPreSize(int surfaceWidth,
                                           int surfaceHeight, List<Size> preSizeList) {
        // The view is assumed portrait and the camera sizes landscape, so the view's height is
        // compared with the size width and its width with the size height. An exact swapped match
        // is returned at once. Otherwise the closest aspect ratio wins.
        for (Size size : preSizeList) {
            if (size.getWidth() == surfaceHeight && size.getHeight() == surfaceWidth) {
                return size;
            }
        }
        int reqTmpWidth;
        int reqTmpHeight;
        reqTmpWidth = surfaceHeight;
        reqTmpHeight = surfaceWidth;
        // For a 1080x1920 view, reqRatio is 1920 / 1080 ≈ 1.778, so 1280x720 (1.778) beats
        // 1440x1080 (1.333).
        float reqRatio = ((float) reqTmpWidth) / reqTmpHeight;
        float deltaRatioMin = Float.MAX_VALUE;
        Size retSize = null;
        // Uses a strict less-than, so on a tie the earlier size is kept. An empty list returns
        // null.
        for (Size size : preSizeList) {
            float curRatio = ((float) size.getWidth()) / size.getHeight();
            float deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * Builds a still-capture request that targets only the reader. The result arrives through the
     * reader listener set in startPreview, which finishes the activity.
     */
    private void takePic() {
        if (mPreviewSession == null){
            LogUtils.eTag(TAG,"takePic: null");
            return;
        }

        try {
            LogUtils.iTag(TAG,"takePic: ");
            CaptureRequest.Builder captureBuilder = mCamera
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // JPEG rotation follows the sensor mounting angle read in initCamera, or on a switch.
            captureBuilder
                    .set(CaptureRequest.JPEG_ORIENTATION, mCameraSensorOrientation);

            // A single capture, so the repeating preview request keeps running alongside it.
            mPreviewSession.capture(captureBuilder.build(), null, mCameraHandler);
        } catch (CameraAccessException e) {
            LogUtils.eTag(TAG,"takePic: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the JPEG bytes from plane 0 and decodes them to a bitmap. It then re-encodes at
     * quality 100, and at quality 80 only if that result exceeds MAX_LENGTH. Both encodings
     * rescale to 640x480.
     */
    byte[] getByteFromReader(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        // 获取捕获的照片数据
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        LogUtils.iTag(TAG, "onImageAvailable: data size" + bytes.length);


        // Closing the image before decoding frees the reader's single slot.
        image.close();
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        int compressionRate = 100;
        byte[] byteArray = getBitmapByteArray(source, compressionRate);
        if (byteArray.length > MAX_LENGTH) {
            return getBitmapByteArray(source, 80);
        }
        return byteArray;
    }

    private byte[] getBitmapByteArray(Bitmap source, int compressionRate) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Every result is rescaled to exactly 640x480 before compression, whatever size the
        // capture had.
        Bitmap bitmap = resizeImage(source, 640, 480);
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressionRate, stream);
        return stream.toByteArray();
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. A 4000x3000 bitmap scales by
     * 0.16 on both axes to reach 640x480, while a 3000x4000 one scales by about 0.213 and 0.12.
     */
    public Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private void setPictureScanOperation(){
    }

}
