/*
 * Answers whether a click comes within 500 ms of the previous call, using one static timestamp
 * shared by every caller.
 */
package com.belvonor.cloudphone.utils;

/**
 * 防止重复点击：距上次点击不足 MIN_CLICK_DELAY_TIME 毫秒时返回 true。
 */
public class FastClickUtils {

    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_CLICK_DELAY_TIME;
        // The time is updated even for a fast click, so calls 300 and 900 ms after a first one
        // give true, then false.
        lastClickTime = now;
        return fast;
    }
}
