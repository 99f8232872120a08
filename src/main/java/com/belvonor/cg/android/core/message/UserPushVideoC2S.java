/*
 * Push-video message: the caller's map goes through Gson to JSON, then to UTF-8 load bytes, with
 * their count cast to short.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UserPushVideoC2S extends BaseMsg {

    public UserPushVideoC2S( Map<String, Object> data) {
        Gson gson = new Gson() ;
        String json = gson.toJson( data );
        super.type = MSG_TYPE_USER_PUSH_VIDEO_C2S;
        super.load = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }
}
