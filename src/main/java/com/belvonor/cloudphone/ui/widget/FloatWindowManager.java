/*
 * Keeps one process-wide floating button window and a full-screen backdrop window, and adds,
 * moves, fades and removes them through the system WindowManager. createFloatButton must run
 * first: it builds the FloatButtonView, both sets of layout params and the backdrop, and links the
 * button's expand listener to the backdrop's visibility. showFloatButton and dismissFloatButton
 * attach and detach both windows together, guarded by a showing flag. The update methods change
 * the shared button params, which the view also writes during drags. Tapping the visible backdrop
 * collapses the menu.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belvonor.cloudphone.utils.ScreenUtil;
import com.blankj.utilcode.util.LogUtils;

public class FloatWindowManager {
    private static final String TAG = "FloatWindowManager";
    /**
     * 小悬浮窗View的实例
     * 所有的悬浮窗都是统一的实例
     */
    private FloatButtonView mFloatButtonView = null;


    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private WindowManager mWindowManager;

    /**
     * 悬浮按钮的LayoutParams参数
     */
    private WindowManager.LayoutParams mFloatButtonParams;

    private WindowManager.LayoutParams emptyWindowsParams;

    private RelativeLayout emptyLayout;

    /**
     * 悬浮按钮是否正在显示
     */
    private boolean isGlobalFloatButtonShowing;

    private Configuration mConfiguration;

    /**
     * 单例
     */
    private static FloatWindowManager instance;

    /**
     * 私有化构造函数
     */
    private FloatWindowManager() {
        // Bound to the main looper so any message it receives is handled on the UI thread; every
        // message falls through to the default branch.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private final int MSG_RUN_FLIP_ANIM = 1 << 12;

    private Handler mHandler;

    /**
     * 单例模式,获取实例
     */
    public static synchronized FloatWindowManager getInstance() {
        // Synchronized lazy creation gives one instance per class loader even when several threads
        // call first; the other methods are not synchronized.
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    /**
     * 创建悬浮按钮
     *
     * @param context 上下文
     */
    public void createFloatButton(Context context) {

        // A second call changes nothing, even with another context, once the view and params
        // exist.
        if (mFloatButtonParams == null && mFloatButtonView == null) {

            mWindowManager = getWindowManager(context);
            int screenWidth = ScreenUtil.getScreenWidth(context);
            int screenHeight = ScreenUtil.getScreenHeight(context);

            LogUtils.iTag(TAG, "FloatButton createFloatButton screenWidth == " + screenWidth + ", screenHeight == " + screenHeight);

            mFloatButtonView = new FloatButtonView(context, this);

            mFloatButtonParams = new WindowManager.LayoutParams();
            // The overlay type needs the draw-over-other-apps permission; NOT_FOCUSABLE leaves
            // keyboard focus with the app below, and NOT_TOUCH_MODAL lets touches outside this
            // small window reach windows behind it.
            mFloatButtonParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            mFloatButtonParams.format = PixelFormat.RGBA_8888;
            mFloatButtonParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mFloatButtonParams.gravity = Gravity.START | Gravity.TOP;
            // The window takes the sizes read from the view's root layout.
            mFloatButtonParams.width = mFloatButtonView.viewWidth;
            mFloatButtonParams.height = mFloatButtonView.viewHeight;
            // The button starts at x equal to the full screen width and y at mid-height, measured
            // from the top-left because of START|TOP gravity; onScreenChange resets it to the same
            // spot.
            mFloatButtonParams.x = screenWidth;
            mFloatButtonParams.y = screenHeight / 2;
            // 动画
            mFloatButtonParams.windowAnimations = android.R.style.Animation_Dialog;
            mFloatButtonView.setParams(mFloatButtonParams);

            //空布局，点击时收起菜单
            emptyLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            emptyLayout.setLayoutParams(params);
            emptyLayout.setVisibility(View.GONE);

            // A default LayoutParams is MATCH_PARENT in both directions, so this window spans the
            // screen and, while its layout is visible, taps outside the button land on it.
            emptyWindowsParams = new WindowManager.LayoutParams();
            emptyWindowsParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            emptyWindowsParams.format = PixelFormat.RGBA_8888;
            emptyWindowsParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            emptyLayout.setOnClickListener(v -> {
                if (mFloatButtonView != null) {
                    mFloatButtonView.collapse();
                    emptyLayout.setVisibility(View.GONE);
                }
            });
            // Keeps the backdrop in step with the menu: shown on expand and hidden on collapse,
            // including collapses started from menu items or screen changes.
            mFloatButtonView.setOnExpandListener(new FloatButtonView.OnExpandListener() {
                @Override
                public void onExpand(boolean isExpand) {
                    if (isExpand) {
                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    public void setBadgeNum(int num) {
        if (mFloatButtonView != null) {
            mFloatButtonView.setBadgeNum(num);
        }
    }

    public void setFloatMenuClickListener(FloatButtonView.OnFloatViewClickListener listener) {
        // Ignored if the button has not been created yet or the listener is null, so this must
        // follow createFloatButton.
        if (mFloatButtonView != null && listener != null) {
            mFloatButtonView.setListener(listener);
        }
    }

    /**
     * 将悬浮按钮添加到屏幕上
     */
    public void showFloatButton(Context context) {
        if (!isGlobalFloatButtonShowing) {
            // The backdrop is added before the button so the button sits above it; both views and
            // mWindowManager come from createFloatButton.
            mWindowManager.addView(emptyLayout, emptyWindowsParams);
            mWindowManager.addView(mFloatButtonView, mFloatButtonParams);
            isGlobalFloatButtonShowing = true;
        }
    }

    /**
     * These setters only change the shared params; the window moves once updateFloatButton or a
     * drag calls updateViewLayout.
     */
    public void updateFloatButtonXY(int x, int y) {
        mFloatButtonParams.x = x;
        mFloatButtonParams.y = y;
    }

    public boolean isWindowShowing() {
        return isGlobalFloatButtonShowing;
    }

    public void updateFloatButtonX(int x) {
        mFloatButtonParams.x = x;
    }

    public void updateFloatButtonY(int y) {
        mFloatButtonParams.y = y;
    }

    public void updateFloatButton(Context context) {
        if (mFloatButtonView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.updateViewLayout(mFloatButtonView, mFloatButtonParams);
        }
    }

    /**
     * Applies the alpha at once, so the button must already be created and attached.
     */
    public void updateFloatButtonAlpha(Context context, float alpha) {
        mFloatButtonParams.alpha = alpha;
        WindowManager windowManager = getWindowManager(context);
        windowManager.updateViewLayout(mFloatButtonView, mFloatButtonParams);
    }

    public void dismissFloatButton(Context context) {

        if (isGlobalFloatButtonShowing) {
            LogUtils.iTag(TAG, "---------------dismissFloatButton");
            mWindowManager = getWindowManager(context);
            // Passing -1 hides the badge, so it starts cleared when the button is shown again.
            getInstance().setBadgeNum(-1);
            // Removed in the reverse order of showFloatButton.
            mWindowManager.removeView(mFloatButtonView);
            mWindowManager.removeView(emptyLayout);

            isGlobalFloatButtonShowing = false;
        }
    }

    /**
     * 悬浮按钮是否正在显示
     */
    public boolean isButtonShowing() {
        return isGlobalFloatButtonShowing;
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context 必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    public WindowManager getWindowManager(Context context) {
        // The first context passed in decides the WindowManager that every later call reuses.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

}
