/*
 * Reports whether the device runs in television UI mode.
 */
package com.belvonor.cloudphone.utils;

import android.content.res.Configuration;

import com.belvonor.cloudphone.PhoneApp;

/**
 * 系统类型判断。
 */
public class RomUtil {

    /**
     * 电视盒子（IPTV）系统：界面模式为电视。
     */
    public static boolean isIPTV() {
        // uiMode also holds night-mode bits, so only the type bits are compared.
        int mode = PhoneApp.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
