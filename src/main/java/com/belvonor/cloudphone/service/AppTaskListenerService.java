package com.belvonor.cloudphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 应用切到后台时由 PhoneApp 启动的监听服务。
 */
public class AppTaskListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
