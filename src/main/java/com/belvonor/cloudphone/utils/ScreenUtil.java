/*
 * Screen measurements in pixels: width and height from the resource display metrics, full display
 * size from the WindowManager, status bar height from the window frame or the system dimen, and
 * keyboard visibility from the visible frame of an activity's window.
 */
package com.belvonor.cloudphone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * 屏幕尺寸相关工具。
 */
public class ScreenUtil {

    /**
     * getRealMetrics covers the whole display, including system decoration such as the navigation
     * bar, unlike the resource metrics.
     */
    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel, e.g. 10dp at
        // density 2.75 gives 27.5 + 0.5, then 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 状态栏高度，取系统资源 status_bar_height。
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A missing resource id (0) gives 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 状态栏高度，取窗口可见区域的上边界；拿不到时用系统资源。
     */
    public static int getStatusHeight(Context context) {
        if (context instanceof Activity) {
            Rect frame = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // top is 0 before layout or when the window shows no status bar, and that case falls
            // back to the resource height.
            if (frame.top > 0) {
                return frame.top;
            }
        }
        return getStatusBarHeight(context);
    }

    /**
     * 虚拟导航栏高度：屏幕实际高度与可用高度之差。
     */
    public static int getSoftNavigationBarSize(Context context) {
        // E.g. a real height of 2400 and a usable height of 2256 give 144; the result is clamped
        // so it is never negative.
        return Math.max(realMetrics(context).heightPixels - getScreenHeight(context), 0);
    }

    /**
     * 软键盘是否弹出：可见区域比窗口矮出屏幕高度的四分之一以上。
     */
    public static boolean isSoftKeyboardShown(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        View decorView = ((Activity) context).getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int height = decorView.getRootView().getHeight();
        // E.g. a root height of 2000 with the visible frame ending at 1200 leaves 800 covered,
        // which is above 2000 / 4 = 500, so the keyboard counts as shown.
        return height - rect.bottom > height / 4;
    }
}
