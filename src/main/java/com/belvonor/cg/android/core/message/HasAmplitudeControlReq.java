package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.HasAmplitudeControlObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class HasAmplitudeControlReq extends BaseMsg {

    public HasAmplitudeControlReq(String jsonString) {
        super();
        this.type = MSG_TYPE_HAS_AMPLITUDE_CONTROL;
        // Nothing checks for null, so a null jsonString throws NullPointerException at getBytes().
        this.load = jsonString.getBytes(StandardCharsets.UTF_8);
        this.loadLength = (short) this.load.length;
    }

    public HasAmplitudeControlReq(byte[] jsonBytes) {
        super();
        this.type = MSG_TYPE_HAS_AMPLITUDE_CONTROL;
        this.loadLength = (short) jsonBytes.length;
        this.load = jsonBytes;
    }

    /**
     * Wraps the Gson JSON of the object. This type has no parse method.
     */
    public static HasAmplitudeControlReq from(HasAmplitudeControlObj hasAmplitudeControl) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(hasAmplitudeControl);

        return new HasAmplitudeControlReq(jsonStr);
    }

}
