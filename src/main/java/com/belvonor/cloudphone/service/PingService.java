/*
 * Declares a service with no behaviour of its own; binding to it returns no binder.
 */
package com.belvonor.cloudphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 信号强度服务；显示设置界面只为它构造 Intent，并不启动它。
 */
public class PingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
