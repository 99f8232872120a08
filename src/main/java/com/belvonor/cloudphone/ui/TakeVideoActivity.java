/*
 * Shows a full-screen camera preview on a SurfaceView and publishes it over RTMP to a URL built
 * from BaseHost and a random UUID. initData wires the views, creates the RtmpCamera1 with this
 * activity as surface and camera callback, and sets the click handlers. surfaceChanged then starts
 * the preview. The publish button prepares the encoders, starts the stream and begins a one-second
 * Handler timer that shows elapsed time. resetRtmpCamera stops the stream and timer and restores
 * the controls. Every exit ends in sendResultFinish, which returns the UUID only when the user
 * stops a running stream.
 */
package com.belvonor.cloudphone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.content.CloudPhoneContents.RtmpVideoPara;
import com.belvonor.cloudphone.net.BaseHost;
import com.belvonor.cloudphone.utils.Camera1Manager;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.pedro.encoder.input.video.CameraCallbacks;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.ossrs.rtmp.ConnectCheckerRtmp;

@SuppressLint("Registered")
public class TakeVideoActivity extends BaseActivity implements ConnectCheckerRtmp, SurfaceHolder.Callback,CameraCallbacks {

    /**
     * Created in initRtmp; every handler below assumes initData has run.
     */
    private RtmpCamera1 rtmpCamera1;

    private ImageButton toggleCamera;
    private ImageButton backBt;
    private ImageButton publishButton;
    private ImageButton light_bt;
    private TextView liveLabel;
    private LinearLayout takeTimeLinearLayout;

    private final static String TAG = TakeVideoActivity.class.getName();

    /**
     * Starts on the back camera and is flipped by toggleCamera. surfaceChanged reads it, so a
     * recreated surface resumes with the facing last chosen.
     */
    private CameraHelper.Facing currentCameraFacing = CameraHelper.Facing.BACK;


    private String url;
    private UUID videoUuid;
    /**
     * Null until onStartPreviewed first delivers the camera; the flash handler refuses to act
     * while it is null.
     */
    private Camera mCamera = null;
    /**
     * Tracks the flash so the button icon matches. It is cleared when the surface is destroyed or
     * the front camera is selected.
     */
    private boolean isOpenLight;

    /**
     * Read from the launching intent and echoed back in every result.
     */
    private boolean isFromFloatBt = false;

    @Override
    public void onAuthErrorRtmp() {
    }

    @Override
    public void onAuthSuccessRtmp() {
    }

    @Override
    public void onCameraChanged(boolean b) {
    }

    /**
     * Keeps the previewing camera so the flash button can switch its light.
     */
    @Override
    public void onStartPreviewed(Camera camera) {
        LogUtils.iTag(TAG,"onStartPreviewed: ");
        mCamera = camera;
    }

    @Override
    public void onNewBitrateRtmp(long l) {
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    public void onConnectionSuccessRtmp() {
        LogUtils.iTag(TAG,"onConnectionSuccessRtmp: ");
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        // A failed connection ends the activity with a null UUID, the same result as cancelling.
        Log.w(TAG, "onConnectionFailedRtmp: " + reason);
        ToastUtils.showToast(R.string.take_video_connection_faile);
        sendResultFinish(null);
    }

    // 发送上一个页面数据
    private void sendResultFinish(String rtmpUuid){
        Intent intent = new Intent();

        intent.putExtra(CloudPhoneContents.RTMP_UUID,rtmpUuid);
        intent.putExtra(CloudPhoneContents.IS_FROM_FLOAT_BUTTON,isFromFloatBt);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDisconnectRtmp() {
        LogUtils.iTag(TAG,"onDisconnectRtmp: ");
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.iTag(TAG,"surfaceCreated: ");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Called after creation and on every later size or format change, and restarts the preview
        // each time. The preview size comes from RtmpVideoPara, not from the surface's width and
        // height.
        rtmpCamera1.startPreview(currentCameraFacing,RtmpVideoPara.VIDEO_WIDTH,RtmpVideoPara.VIDEO_HEIGHT);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.iTag(TAG,"surfaceDestroyed: ");
        // 统一摧毁直播
        resetRtmpCamera();
        // The preview is stopped after the stream, and the flash state and icon are reset to
        // match.
        rtmpCamera1.stopPreview();
        isOpenLight = false;
        light_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
    }

    @Override
    public void onCameraError(String s) {
        LogUtils.eTag(TAG,"onCameraError: " + s);
        ToastUtils.showToast(R.string.take_video_open_camera_error);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_take_video;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent != null) {
            isFromFloatBt = intent.getBooleanExtra(CloudPhoneContents.IS_FROM_FLOAT_BUTTON,false);
        }

        SurfaceView surfaceView = this.findViewById(R.id.surface_view);
        toggleCamera = this.findViewById(R.id.toggle_camera);
        this.backBt = findViewById(R.id.back);
        this.publishButton = findViewById(R.id.toggle_publish);
        this.liveLabel = findViewById(R.id.live_label);

        this.light_bt = findViewById(R.id.light_bt);

        takeTimeLinearLayout = findViewById(R.id.take_time_ll);
        findViewById(R.id.take_icon);

        myHandler = new MyHandler(this);

        // Must run before url is built, because videoUuid is created in initRtmp. It also
        // registers the surface callback that later calls resetRtmpCamera, which needs myHandler
        // to be set above.
        initRtmp(surfaceView);

        // The UUID's text is appended with nothing added between it and the host string.
        url = BaseHost.getRtmpUrl() + videoUuid;
        LogUtils.iTag(TAG,"initData: url: "+ url);

        initClick();
    }

    @Override
    public void onBackPressed() {
        LogUtils.iTag(TAG,"onBackPressed: ");
        // Pressing back stops any running stream but still returns a null UUID, unlike the publish
        // button's stop path.
        resetRtmpCamera();
        sendResultFinish(null);
    }

    private void initClick() {

        // 点击了闪光灯
        light_bt.setOnClickListener(v -> {
            // 判断 相机被激活
            if (mCamera == null) {
                LogUtils.eTag(TAG,"initData: mCamera null");
                return;
            }
            // 判断 如果摄像头不是后置的，提示不能启动闪光灯
            if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                ToastUtils.showToast(R.string.take_video_not_light);
                return;
            }
            // 判断 已打开，手电筒是否处于打开状态
            if (isOpenLight) {
                isOpenLight = false;
                light_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
                Camera1Manager.turnLightOff(mCamera);
            } else {
                // 开启
                isOpenLight = true;
                light_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_open_light));
                Camera1Manager.turnLightOn(mCamera);
            }
        });


        // 点击开始/结束直播
        publishButton.setOnClickListener(view -> {
            // Stopping through this button is the only path that returns the stream's UUID.
            if (rtmpCamera1.isStreaming()) {
                resetRtmpCamera();

                sendResultFinish(videoUuid.toString());
            } else {
                LogUtils.iTag(TAG,"publish stream: url = " + url);
                // The && short-circuits, so video is not prepared if audio preparation fails, and
                // startStream, the publishing state and the timer run only when both succeed.
                if (rtmpCamera1.prepareAudio(64 * 1024, 32000, true, false, false)
                        && rtmpCamera1.prepareVideo(RtmpVideoPara.VIDEO_WIDTH, RtmpVideoPara.VIDEO_HEIGHT, RtmpVideoPara.VIDEO_FPS,
                                RtmpVideoPara.VIDEO_BITRATE, RtmpVideoPara.VIDEO_FRAME_INTERVAL, RtmpVideoPara.VIDEO_ROTATION)) {
                    rtmpCamera1.startStream(url);

                    publishButton.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_opened));
                    // 这里记录开始时间，用于计时器算出时长
                    beginDate = new Date();
                    liveLabel.setText(String.format(getResources().getString(R.string.publishing_label), format(0),format(0)));
                    takeTimeLinearLayout.setVisibility(View.VISIBLE);

                    // The first tick comes after one second. The runnable then reposts itself
                    // until resetRtmpCamera removes it.
                    myHandler.postDelayed(runnable,1000);

                    // 禁止点击切换摄像头
                    toggleCamera.setVisibility(View.INVISIBLE);
                    toggleCamera.setClickable(false);
                }
            }
        });

        // 摄像/前置摄像头 切换
        toggleCamera.setOnClickListener(view -> {
            // The preview is stopped first so that startPreview reopens the camera with the new
            // facing.
            if (rtmpCamera1.isOnPreview()) {
                rtmpCamera1.stopPreview();
            }

            currentCameraFacing = currentCameraFacing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;


            rtmpCamera1.startPreview(currentCameraFacing,RtmpVideoPara.VIDEO_WIDTH,RtmpVideoPara.VIDEO_HEIGHT);

            // 如果切换为前置摄像，闪光灯无法工作，按钮复位为关闭状态
            if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                isOpenLight = false;
                light_bt.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_close_light));
            }
        });

        // 点击取消按键
        this.backBt.setOnClickListener(v -> {
            LogUtils.iTag(TAG,"Click back Bt.");
            resetRtmpCamera();
            // resetRtmpCamera leaves the preview running, so cancel stops it here before
            // finishing.
            if (rtmpCamera1.isOnPreview()) {
                rtmpCamera1.stopPreview();
            }
            sendResultFinish(null);
        });
    }

    private void resetRtmpCamera() {
        // Can be called when nothing is streaming. In that case the stream stop is skipped, but
        // the timer removal and control reset still run.
        LogUtils.iTag(TAG,"reset RTMP camera, isStreaming = " + rtmpCamera1.isStreaming());

        if (rtmpCamera1.isStreaming()) {
            rtmpCamera1.stopStream();
            publishButton.setImageDrawable(getResources().getDrawable(R.mipmap.take_video_open));
        }

        // Has no effect if no tick is pending.
        myHandler.removeCallbacks(runnable);
        takeTimeLinearLayout.setVisibility(View.GONE);
        liveLabel.setText("");
        // 按钮可以点击
        toggleCamera.setVisibility(View.VISIBLE);
        toggleCamera.setClickable(true);
    }


    private void initRtmp(SurfaceView surfaceView) {
        rtmpCamera1 = new RtmpCamera1(surfaceView, this);
        rtmpCamera1.setCameraCallbacks(this);
        surfaceView.getHolder().addCallback(this);

        // One UUID per activity instance, so repeated publishes from the same screen use the same
        // URL.
        videoUuid = UUID.randomUUID();
    }

    // 计算开始时间和结束时间，并更新时间
    private void updateTime(Date beginDate, Date endDate) {
        // Both dates are cut to whole seconds by formatting and parsing back. For example,
        // 10:00:05.900 to 10:01:17.100 gives diff 72,000 ms, which is 72 s, shown as minute 01 and
        // second 12. If parsing fails, diff stays 0 and 00:00 is shown.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long diff = 0,minute = 0,second = 0;
        try {
            Date beginDate1 = sdf.parse(datetimeToString(beginDate));
            Date endDate1 =  sdf.parse(datetimeToString(endDate));
            diff = endDate1.getTime() - beginDate1.getTime();
        } catch (ParseException e) {
            LogUtils.eTag(TAG,"updateTime: "+e.getMessage());
            e.printStackTrace();
        }

        second = diff/1000;
        minute = second/60;
        second = second % 60;
        String liveLabelText = String.format(getResources().getString(R.string.publishing_label),format(minute),format(second));
        liveLabel.setText(liveLabelText);
    }

    // 时间转字符串
    public static String datetimeToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    private String format(long value){
        // Pads to at least two digits; larger values print in full, so 125 minutes shows as "125".
        return String.format("%02d",value);
    }

    /**
     * Static Handler to put target Activity object in a weak reference.
     */
    static class MyHandler extends Handler {
        /**
         * Only posts and removes the timer runnable; handleMessage does nothing with messages.
         */
        WeakReference<Activity> mActivityReference;

        MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * 自定义一个与handler关联的runnable
     */
    private  static MyHandler myHandler;
    /**
     * Written when publishing starts and read by every timer tick.
     */
    static  Date beginDate;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick recomputes elapsed time from beginDate rather than counting ticks, so late
            // ticks do not skew the label.
            updateTime(beginDate,new Date());
            myHandler.postDelayed(this,1000);//如果不执行handler.postDelayed(this,time);就只能执行一次
        }
    };

}
