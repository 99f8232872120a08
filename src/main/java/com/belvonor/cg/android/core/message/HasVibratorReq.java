package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.HasVibratorObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class HasVibratorReq extends BaseMsg {

    public HasVibratorReq(String jsonString) {
        super();
        this.type = MSG_TYPE_HAS_VIBRATOR;
        this.load = jsonString.getBytes(StandardCharsets.UTF_8);
        this.loadLength = (short) this.load.length;
    }

    public HasVibratorReq(byte[] jsonBytes) {
        super();
        this.type = MSG_TYPE_HAS_VIBRATOR;
        // A null array throws NullPointerException here, and parse passes its value straight in.
        this.loadLength = (short) jsonBytes.length;
        this.load = jsonBytes;
    }

    /**
     * The length argument is ignored. The payload is taken as is.
     */
    public static HasVibratorReq parse(int length, byte[] value) {
        return new HasVibratorReq(value);
    }

    public static HasVibratorReq from(HasVibratorObj hasVibrator) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(hasVibrator);

        return new HasVibratorReq(jsonStr);
    }

}
