/*
 * Builds the sensor query request, either with an empty load or around caller-supplied bytes,
 * which are kept as the same array.
 */
package com.belvonor.cg.android.core.message;

import java.security.InvalidParameterException;

public class QuerySensorsRequest extends BaseMsg {
    public QuerySensorsRequest() {
        super.type = MSG_TYPE_QUERY_SENSORS_REQUEST;
        super.loadLength = 0;
        super.load = new byte[0];
    }

    public QuerySensorsRequest(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_QUERY_SENSORS_REQUEST;
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }


    /**
     * Both arguments are ignored: the parsed request has an empty load whatever data arrived.
     */
    public static QuerySensorsRequest parse(int length, byte[] data) {
        return new QuerySensorsRequest();
    }
}
