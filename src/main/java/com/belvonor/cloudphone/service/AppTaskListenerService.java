/*
 * Shows the floating button while the service runs and removes it in onDestroy, so the button
 * lives exactly as long as the service. All of it goes through the shared FloatWindowManager
 * instance. Its menu either brings the cloud phone screen back in a new task, or pops all
 * activities held by MyActivityManager and then stops the service.
 */
package com.belvonor.cloudphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.widget.FloatWindowManager;
import com.belvonor.cloudphone.utils.MyActivityManager;

/**
 * 应用切到后台时由 PhoneApp 启动的监听服务：显示带未读角标的悬浮球，点“进入云手机”回到云手机界面，
 * 点“退出”关闭云手机界面。回到前台时 PhoneApp 停止本服务并收起悬浮球。
 */
public class AppTaskListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so clients cannot bind to this service for an interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FloatWindowManager manager = FloatWindowManager.getInstance();
        manager.createFloatButton(getApplicationContext());
        // 两个菜单项回调的位置都是 0，按 id 区分
        manager.setFloatMenuClickListener((v, pos) -> {
            if (v.getId() == R.id.global_float_button_mean_enter) {
                // A Service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(this, PhoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                MyActivityManager.getInstance().popAllActivity();
                stopSelf();
            }
        });
        manager.showFloatButton(getApplicationContext());
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the button does not come back without a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        FloatWindowManager.getInstance().dismissFloatButton(getApplicationContext());
        super.onDestroy();
    }
}
