package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.LocationObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class LocationMsg extends BaseMsg {

    public LocationMsg(boolean report, String jsonString) {
        super();
        if (null == jsonString) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        // true selects the single location report code, false the repeated report code.
        this.type = report ? Message.MSG_TYPE_REPORT_LOCATION : Message.MSG_TYPE_REPEAT_LOCATION;
        this.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // The length is taken from the encoded bytes, so a multi-byte character counts once per
        // byte.
        this.loadLength = (short) this.load.length;
    }

    public LocationMsg(byte[] jsonBytes) {
        super();
        if (null == jsonBytes) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        this.type = Message.MSG_TYPE_REPORT_LOCATION;
        this.loadLength = (short) jsonBytes.length;
        this.load = jsonBytes;
    }

    public static LocationMsg from(boolean report, LocationObj locationObj) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(locationObj);

        return new LocationMsg(report, jsonStr);
    }

}
