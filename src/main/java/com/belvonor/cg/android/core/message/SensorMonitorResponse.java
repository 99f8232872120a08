/*
 * Reply to a sensor monitor request, with a shared ready-made OK reply, String and byte
 * constructors, and a parse that checks received data before wrapping it.
 */
package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SensorMonitorResponse extends BaseMsg {
    /**
     * Built once when the class loads and shared by every reference; its 25-character ASCII JSON
     * gives loadLength 25, and its load array is the same on every send.
     */
    public final static SensorMonitorResponse RESPONSE_OK = new SensorMonitorResponse("{\"Code\":\"200\",\"Msg\":\"OK\"}");

    public SensorMonitorResponse(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_RESPONSE;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public SensorMonitorResponse(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_RESPONSE;
        super.loadLength = (short) jsonBytes.length;
        // Empty arrays pass here; parse alone refuses them.
        super.load = jsonBytes;
    }


    /**
     * length is ignored; null or empty data is refused.
     */
    public static SensorMonitorResponse parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new SensorMonitorResponse(data);
    }
}
