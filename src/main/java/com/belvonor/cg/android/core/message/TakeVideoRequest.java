/*
 * Video request under MSG_TYPE_VIDEO_S2C, built from a JSON string, from bytes, or by parse from
 * received data, which is checked before the byte constructor wraps it.
 */
package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class TakeVideoRequest extends BaseMsg {


    public TakeVideoRequest(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_VIDEO_S2C;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // loadLength counts UTF-8 bytes and is cast to short, wrapping above 32767.
        super.loadLength = (short) super.load.length;
    }

    public TakeVideoRequest(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_VIDEO_S2C;
        super.loadLength = (short) jsonBytes.length;
        // The byte constructor alone accepts an empty array, giving loadLength 0.
        super.load = jsonBytes;
    }


    /**
     * length is ignored; throws InvalidParameterException for null or zero-length data.
     */
    public static TakeVideoRequest parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new TakeVideoRequest(data);
    }

}
