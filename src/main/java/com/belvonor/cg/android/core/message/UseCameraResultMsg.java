/*
 * Camera-use result whose load is a map serialized by Gson to JSON and encoded as UTF-8, with the
 * byte count as loadLength.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UseCameraResultMsg extends BaseMsg {


    public UseCameraResultMsg(Map<String, Object> datas) {

        Gson gson =  new Gson();
        String json =  gson.toJson(datas);

        super.type = MSG_TYPE_USE_CAMERA_RESULT_C2S;
        super.load = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }
}
