package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ModifyKeyBoardHeightC2S extends BaseMsg {

    public ModifyKeyBoardHeightC2S(int height) {
        super();

        // The payload is a one-key JSON object. For example, height 320 gives {"height":320},
        // which is 14 long.
        Map<String, Integer> hmap = new HashMap<>();
        hmap.put("height", height);

        Gson gson = new Gson();
        String json = gson.toJson(hmap);

        this.type = MSG_TYPE_MODIFY_KEY_BOARD_HEIGHT_C2S;
        this.loadLength = (short) json.length();
        this.load = json.getBytes(StandardCharsets.UTF_8);
    }

}
