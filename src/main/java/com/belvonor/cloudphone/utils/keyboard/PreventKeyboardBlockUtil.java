/*
 * Keeps one instance tied to the current activity. register attaches a global-layout listener to
 * the activity's content view. On every layout pass it shifts the content up by however much the
 * chosen button's bottom sits below the visible window frame, and back to 0 when nothing is
 * covered. getInstance for a different activity unregisters the old instance first, and unRegister
 * removes the listener and resets the shift.
 */
package com.belvonor.cloudphone.utils.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 防止软键盘遮挡按钮：键盘弹出时把界面上移，让按钮露出来；收起时复位。
 */
public class PreventKeyboardBlockUtil {

    private static PreventKeyboardBlockUtil instance;

    private Activity activity;
    private ViewGroup rootView;
    private View btnView;
    private boolean registered;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (btnView == null) {
            return;
        }
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        btnView.getLocationOnScreen(location);
        // getLocationOnScreen includes the current shift, so it is taken back out: with
        // translationY -300 and an on-screen bottom of 1500, the unshifted bottom is 1800.
        int btnBottom = location[1] + btnView.getHeight() - (int) rootView.getTranslationY();
        int covered = btnBottom - visible.bottom;
        // E.g. a visible bottom of 1400 gives covered 400 and translationY -400; once the keyboard
        // hides and the frame extends past 1800, covered goes negative and the shift returns to 0.
        rootView.setTranslationY(covered > 0 ? -covered : 0);
    };

    public static PreventKeyboardBlockUtil getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            if (instance != null) {
                instance.unRegister();
            }
            instance = new PreventKeyboardBlockUtil();
            instance.activity = activity;
            instance.rootView = activity.findViewById(android.R.id.content);
        }
        return instance;
    }

    public PreventKeyboardBlockUtil setBtnView(View btnView) {
        this.btnView = btnView;
        return this;
    }

    public void register() {
        // The flag keeps the listener from being added twice.
        if (!registered) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            registered = true;
        }
    }

    public void unRegister() {
        if (registered) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            rootView.setTranslationY(0);
            registered = false;
        }
    }
}
