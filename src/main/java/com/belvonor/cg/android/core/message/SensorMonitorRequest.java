/*
 * Request to start monitoring a sensor. Outgoing requests come from a JSON string or bytes,
 * incoming data goes through parse, and fromMsg reads a received message's load string into a
 * MonitorSensor object with Gson.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.MonitorSensor;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SensorMonitorRequest extends BaseMsg {

    public SensorMonitorRequest(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_REQUEST;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public SensorMonitorRequest(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_SENSOR_MONITOR_REQUEST;
        super.loadLength = (short) jsonBytes.length;
        // The array is referenced, not copied.
        super.load = jsonBytes;
    }


    /**
     * Null or zero-length data throws; length is ignored.
     */
    public static SensorMonitorRequest parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new SensorMonitorRequest(data);
    }

    /**
     * Takes any Message, not only this type; nothing checks the message type before Gson maps the
     * load string onto MonitorSensor.
     */
    public static MonitorSensor fromMsg(Message msg){
        Gson gson = new Gson() ;
        return gson.fromJson( msg.getLoadString(), MonitorSensor.class );
    }

}
