/*
 * Request to stop sensor monitoring: the String constructor encodes JSON to UTF-8, the byte
 * constructor keeps a given array, and parse wraps received bytes after its own input check.
 */
package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SensorMonitorStopRequest extends BaseMsg {

    public SensorMonitorStopRequest(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_STOP_REQUEST;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // Length is measured after encoding, so it counts bytes; over 32767 the short cast turns
        // it negative.
        super.loadLength = (short) super.load.length;
    }

    public SensorMonitorStopRequest(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_STOP_REQUEST;
        super.loadLength = (short) jsonBytes.length;
        // The load is the caller's array, not a copy.
        super.load = jsonBytes;
    }


    /**
     * Refuses null and empty data with InvalidParameterException; length is unused.
     */
    public static SensorMonitorStopRequest parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new SensorMonitorStopRequest(data);
    }
}
