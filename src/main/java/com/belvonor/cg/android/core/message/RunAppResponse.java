/*
 * Reply to a run-app request: the String constructor encodes JSON to UTF-8, the byte constructor
 * keeps the given array, and parse feeds received bytes to the latter after its own empty check.
 */
package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class RunAppResponse extends BaseMsg {

    public RunAppResponse(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_RUN_APP_RESPONSE;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    /**
     * Accepts an empty array, giving loadLength 0; only parse refuses it.
     */
    public RunAppResponse(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_RUN_APP_RESPONSE;
        // The short cast wraps lengths above 32767 to negative values.
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }


    /**
     * length is ignored; null or empty data throws InvalidParameterException.
     */
    public static RunAppResponse parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new RunAppResponse(data);
    }
}
