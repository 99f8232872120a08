package com.belvonor.cg.android.core.socket;

import android.hardware.SensorManager;

/**
 * 配置socket的参数
 */
@Deprecated
public class SocketConfig {

    /**
     * 服务端的IP
     */
    private String serverIP;
    /**
     * 服务端的 port
     */
    private int serverPort;

    /**
     * No getters or setters exist, so these fields stay null or 0.
     */
    private SensorManager sensorManager;


}
