/*
 * Video reply under MSG_TYPE_VIDEO_C2S: from serializes a TakeVideoObj with Gson and hands the
 * JSON to the String constructor, which encodes it to UTF-8; the byte constructor wraps ready
 * bytes.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.TakeVideoObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class TakeVideoResponse extends BaseMsg {

    public TakeVideoResponse(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_VIDEO_C2S;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public TakeVideoResponse(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_VIDEO_C2S;
        super.loadLength = (short) jsonBytes.length;
        // Stores the given array by reference.
        super.load = jsonBytes;
    }

    /**
     * A null msg becomes the JSON text null rather than an error.
     */
    public static TakeVideoResponse from(TakeVideoObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new TakeVideoResponse( json );
    }
}
