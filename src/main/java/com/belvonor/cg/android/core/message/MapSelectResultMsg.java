package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.MapSelectResultObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class MapSelectResultMsg extends BaseMsg {

    public MapSelectResultMsg(String jsonString) {
        super();
        this.type = MSG_TYPE_SDK_OPEN_MAP_SELECT_RES;
        // Nothing checks for null, so a null string throws NullPointerException. The length below
        // counts UTF-8 bytes.
        this.load = jsonString.getBytes(StandardCharsets.UTF_8);
        this.loadLength = (short) this.load.length;
    }

    public static MapSelectResultMsg from(MapSelectResultObj obj) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(obj);

        return new MapSelectResultMsg(jsonStr);
    }

}
