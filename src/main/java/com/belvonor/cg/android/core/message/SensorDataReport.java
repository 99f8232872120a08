/*
 * Sensor data change event, built outbound by from, which serializes a SensorData with Gson and
 * passes the JSON to the String constructor, or inbound by parse, which checks the bytes and
 * passes them to the byte constructor. Either way the event type and the load byte count are set
 * together.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.SensorData;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SensorDataReport extends BaseEvent {

    public SensorDataReport(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = EVT_TYPE_SENSOR_DATA_CHANGE;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // The length is of the encoded bytes; a load of 40000 bytes would be cast to -25536.
        super.loadLength = (short) super.load.length;
    }

    public SensorDataReport(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = EVT_TYPE_SENSOR_DATA_CHANGE;
        super.loadLength = (short) jsonBytes.length;
        // The array is stored without a copy.
        super.load = jsonBytes;
    }


    /**
     * length is ignored. Null and empty data both throw InvalidParameterException, which the byte
     * constructor alone would not do for empty.
     */
    public static SensorDataReport parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new SensorDataReport(data);
    }

    public static SensorDataReport from(SensorData data){
        Gson gson = new Gson() ;
        String json = gson.toJson( data );
        return new SensorDataReport( json );
    }
}
