/*
 * Upload-APK message whose load is the caller's map serialized by Gson and encoded as UTF-8, with
 * loadLength set to the byte count.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UploadApkMsgC2S extends BaseMsg {

    public UploadApkMsgC2S( Map<String, Object> datas) {
        Gson gson = new Gson() ;
        String json = gson.toJson( datas );

        super.type = MSG_TYPE_UPLOAD_APK_C2S;

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) bytes.length;
        super.load = bytes;
    }
}
