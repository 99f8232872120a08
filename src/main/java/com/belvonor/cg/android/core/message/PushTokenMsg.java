/*
 * Carries a push token as a JSON message: from turns a PushTokenObj into JSON with Gson, and the
 * constructor encodes it as UTF-8 into the load and records the byte count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.PushTokenObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class PushTokenMsg extends BaseMsg {


    public PushTokenMsg(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_SDK_SEND_PUSH_TOKEN;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // The count is of UTF-8 bytes, not characters, and the short cast keeps only the low 16
        // bits.
        super.loadLength = (short) super.load.length;
    }

    public static PushTokenMsg from(PushTokenObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new PushTokenMsg( json );
    }
}
