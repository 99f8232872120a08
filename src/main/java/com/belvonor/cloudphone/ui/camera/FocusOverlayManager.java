/*
 * Shows a focus marker at a tapped point and maps that preview point into a camera2 metering
 * rectangle. onPreviewChanged must run first to store the preview size, sensor orientation and
 * active array. Until it does, getFocusArea works in preview-sized coordinates with orientation 0.
 * The hide timer runs on a Handler built from the given looper.
 */
package com.belvonor.cloudphone.ui.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belvonor.cloudphone.ui.widget.FocusView;

/**
 * 点击对焦：在预览上显示对焦框一秒，并把预览上的点换算成传感器坐标里的对焦（AF）或测光（AE）区域。
 */
public class FocusOverlayManager {

    private static final long HIDE_FOCUS_DELAY = 1000;

    private final FocusView mFocusView;
    private final Handler mHandler;
    /**
     * Preview size in view pixels; zero means unknown and makes getFocusArea aim at the centre.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mSensorOrientation;
    /**
     * Sensor active array in sensor pixels. It stays null until characteristics are supplied, or
     * if the camera reports none.
     */
    private Rect mActiveArray;

    public FocusOverlayManager(FocusView focusView, Looper looper) {
        mFocusView = focusView;
        mHandler = new Handler(looper);
    }

    public void onPreviewChanged(int width, int height, CameraCharacteristics characteristics) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        // Null characteristics keep the previous orientation and array; only the size is updated.
        if (characteristics != null) {
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = orientation == null ? 0 : orientation;
            mActiveArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
    }

    public void startFocus(int x, int y) {
        // Cancels a pending hide, so a quick second tap keeps the marker visible for a full second
        // from that tap.
        mHandler.removeCallbacksAndMessages(null);
        mFocusView.moveTo(x, y);
        mFocusView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(() -> mFocusView.setVisibility(View.GONE), HIDE_FOCUS_DELAY);
    }

    /**
     * 预览竖屏而传感器横装，所以按传感器方向把点转过去；对焦区域边长取传感器短边的 1/5，测光区域取 3/10。
     */
    public MeteringRectangle getFocusArea(float x, float y, boolean isFocus) {
        Rect array = mActiveArray != null ? mActiveArray : new Rect(0, 0, mPreviewWidth, mPreviewHeight);
        float nx = mPreviewWidth > 0 ? x / mPreviewWidth : 0.5f;
        float ny = mPreviewHeight > 0 ? y / mPreviewHeight : 0.5f;
        float sx = nx, sy = ny;
        // Rotates normalized preview coordinates into sensor coordinates. Example at 90 degrees: a
        // tap at (0.2, 0.7) of the preview becomes sx = 0.7, sy = 1 - 0.2 = 0.8.
        if (mSensorOrientation == 90) {
            sx = ny;
            sy = 1 - nx;
        } else if (mSensorOrientation == 180) {
            sx = 1 - nx;
            sy = 1 - ny;
        } else if (mSensorOrientation == 270) {
            sx = 1 - ny;
            sy = nx;
        }
        // Half side length is 10% of the short side for focus and 15% for metering. With a
        // 4000x3000 array, focus gives half = 300, a 600-pixel square.
        int half = (int) (Math.min(array.width(), array.height()) * (isFocus ? 0.1f : 0.15f));
        int cx = array.left + (int) (sx * array.width());
        int cy = array.top + (int) (sy * array.height());
        // Clamped to the array, so a box near an edge comes out smaller than the full square
        // instead of reaching outside the sensor.
        Rect area = new Rect(Math.max(array.left, cx - half), Math.max(array.top, cy - half),
                Math.min(array.right, cx + half), Math.min(array.bottom, cy + half));
        return new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX);
    }
}
