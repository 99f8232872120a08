/*
 * Sensor accuracy change event: from serializes a SensorAccuracy with Gson into the String
 * constructor, and parse turns received bytes into the event through the byte constructor after
 * its own checks. Both constructors set the same type and record the load's byte count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.SensorAccuracy;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SensorAccuracyReport extends BaseEvent {

    public SensorAccuracyReport(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = EVT_TYPE_SENSOR_ACCURACY_CHANGE;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // Counted after UTF-8 encoding, so multi-byte characters add more than one each; above
        // 32767 the short cast wraps negative.
        super.loadLength = (short) super.load.length;
    }

    public SensorAccuracyReport(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = EVT_TYPE_SENSOR_ACCURACY_CHANGE;
        super.loadLength = (short) jsonBytes.length;
        // Keeps the caller's array itself, so parse results share the received buffer.
        super.load = jsonBytes;
    }


    /**
     * length is not used. Unlike the byte constructor, this rejects an empty array as well as null,
     * with InvalidParameterException.
     */
    public static SensorAccuracyReport parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new SensorAccuracyReport(data);
    }

    public static SensorAccuracyReport from(SensorAccuracy accuracy){
        Gson gson = new Gson() ;
        String json = gson.toJson( accuracy );
        return new SensorAccuracyReport( json );
    }
}
