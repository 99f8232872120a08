/*
 * Holds the sensor list reply as JSON: from serializes a SensorList with Gson and passes it to the
 * String constructor, which stores UTF-8 bytes, while parse wraps received bytes through the byte
 * constructor.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.SensorList;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class QuerySensorsResponse extends BaseMsg {

    public QuerySensorsResponse(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_QUERY_SENSORS_RESPONSE;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // loadLength is the UTF-8 byte count cast to short, so a load of 40000 bytes would be
        // recorded as -25536.
        super.loadLength = (short) super.load.length;
    }

    public QuerySensorsResponse(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_QUERY_SENSORS_RESPONSE;
        super.loadLength = (short) jsonBytes.length;
        // The caller's array is kept as is, not copied, so later changes to it show through in the
        // load.
        super.load = jsonBytes;
    }


    /**
     * length is not checked. Null or empty data is refused here, while the byte constructor itself
     * accepts an empty array.
     */
    public static QuerySensorsResponse parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new QuerySensorsResponse(data);
    }

    public static QuerySensorsResponse from(SensorList sensorList){
        Gson gson = new Gson() ;
        String json = gson.toJson( sensorList );
        return new QuerySensorsResponse( json );
    }
}
