/*
 * File upload message: the map is turned into JSON with Gson, encoded to UTF-8, and its byte count
 * recorded as a short.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UploadFileMsg extends BaseMsg {



    public UploadFileMsg(Map<String, Object> datas) {


        Gson gson = new Gson() ;
        String json = gson.toJson( datas );

        super.type = MSG_TYPE_FILE_UPLOAD;

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) bytes.length;
        super.load = bytes;


    }
}
