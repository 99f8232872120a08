package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.pojo.DefaultSensorType;
import com.belvonor.cg.android.core.message.pojo.HandshakeStatus;
import com.belvonor.cg.android.core.message.pojo.MonitorSensor;
import com.belvonor.cg.android.core.message.pojo.StartAppStatus;
import com.belvonor.cg.android.core.message.pojo.StopMonitor;

/**
 * 为SocketLifecycleListener设置的适配器
 */

public abstract class AbstractSocketLifecycleListener implements SocketLifecycleListener {

    private static final String TAG = "AbstractSocketLifecycleListener";
    private static final boolean DBG = false;

    /**
     * Every override here is empty, so subclasses override only the events they need. onReConnect,
     * onBackHome, onScan and the other later callbacks are not covered, so subclasses must still
     * implement them.
     */
    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectFail() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onHandshakeResponse(HandshakeStatus status) {
    }

    @Override
    public void onStartAppResponse(StartAppStatus status) {
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onQuerySensors() {
    }

    @Override
    public void onGetDefaultSensor(DefaultSensorType type) {
    }

    @Override
    public void onMonitorSensor(MonitorSensor sensor) {
    }

    @Override
    public void onStopMonitorSensor(StopMonitor monitor) {
    }
}
