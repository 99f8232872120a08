/*
 * Thin wrappers that pass text or a string resource to the utilcode ToastUtils short or long
 * toast.
 */
package com.belvonor.cloudphone.utils;

import androidx.annotation.StringRes;

/**
 * 短提示，交给 utilcode 的 ToastUtils 在主线程显示。
 */
public class ToastUtils {

    public static void showToast(String text) {
        // The fully qualified name is needed because this class has the same simple name.
        com.blankj.utilcode.util.ToastUtils.showShort(text);
    }

    public static void showToast(@StringRes int resId) {
        com.blankj.utilcode.util.ToastUtils.showShort(resId);
    }

    public static void showLong(String text) {
        com.blankj.utilcode.util.ToastUtils.showLong(text);
    }
}
