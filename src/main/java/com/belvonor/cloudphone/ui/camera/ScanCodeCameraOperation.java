/*
 * Owns a single legacy Camera behind synchronized methods. open configures it and attaches the
 * preview surface, startPreview and stopPreview toggle preview, and callbackFrame asks for one
 * frame at a time. close releases it and clears the reference. The preview and frame methods do
 * nothing while no camera is open.
 */
package com.belvonor.cloudphone.ui.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 扫码模式的相机（旧版 android.hardware.Camera，后置）：竖屏预览 640x480，按需取一帧 NV21 交给解码线程。
 */
@SuppressWarnings("deprecation")
public class ScanCodeCameraOperation {

    private Camera mCamera;

    public synchronized Camera open(SurfaceHolder holder) throws IOException {
        // Releases any camera still held, so calling open twice does not leave the first one
        // locked.
        close();
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // the device has none.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("open camera failed: " + e.getMessage(), e);
        }
        if (mCamera == null) {
            throw new IOException("no back camera");
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(640, 480);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(parameters);
        // Rotates only the on-screen preview for portrait; the byte arrays delivered to the
        // preview callback keep the sensor orientation.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewDisplay(holder);
        return mCamera;
    }

    public synchronized void close() {
        if (mCamera != null) {
            // Clears the pending one-shot callback before release, so no frame is delivered for a
            // camera that has been released.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * 按 zoomValue（1.0 为不放大）设好变焦后取下一帧预览，以 what=0、obj=NV21 数据、arg1=宽、arg2=高发给 handler。
     */
    public synchronized void callbackFrame(Handler handler, double zoomValue) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported() && parameters.getZoomRatios() != null) {
            List<Integer> ratios = parameters.getZoomRatios();
            // Picks the largest zoom index whose ratio, in hundredths, does not exceed zoomValue *
            // 100. With ratios [100, 150, 200] and zoomValue 1.7, index 1 (150) is chosen; any
            // zoomValue below 1.5 stays at index 0.
            int zoom = 0;
            while (zoom + 1 < ratios.size() && ratios.get(zoom + 1) <= zoomValue * 100) {
                zoom++;
            }
            // Parameters are written only when the index changes, avoiding a setParameters call on
            // every frame request.
            if (zoom != parameters.getZoom()) {
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
            }
        }
        mCamera.setOneShotPreviewCallback((data, camera) -> {
            // The size is read at delivery time, so arg1 and arg2 describe the frame actually
            // delivered.
            Camera.Size size = camera.getParameters().getPreviewSize();
            handler.obtainMessage(0, size.width, size.height, data).sendToTarget();
        });
    }
}
