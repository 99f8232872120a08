/*
 * Camera result reply: from serializes a SdkUserCameraResultObj with Gson, and the constructor
 * stores the JSON as UTF-8 bytes under MSG_TYPE_SDK_USE_CAMERA_C2S with the byte count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.SdkUserCameraResultObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class SdkUserCameraResponse extends BaseMsg {

    public SdkUserCameraResponse(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_SDK_USE_CAMERA_C2S;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    /**
     * A null msg still yields a message, since Gson writes it as the four-character JSON null.
     */
    public static SdkUserCameraResponse from(SdkUserCameraResultObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new SdkUserCameraResponse( json );
    }
}
