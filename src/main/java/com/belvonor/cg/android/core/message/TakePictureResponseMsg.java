/*
 * Take-picture reply whose load is the Gson JSON of the caller's map, stored as UTF-8 bytes with
 * their count.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TakePictureResponseMsg extends BaseMsg {



    public TakePictureResponseMsg(Map<String, Object> datas) {


        Gson gson = new Gson() ;
        // A null map yields the JSON text null rather than an error.
        String json = gson.toJson( datas );

        super.type = MSG_TYPE_TAKE_PICTURE_RESPONSE;
        super.load = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;


    }
}
