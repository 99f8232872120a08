/*
 * Sends a deletion count as the JSON object {"count":n}, built through a map and Gson.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SendDelImageC2S extends BaseMsg {

    public SendDelImageC2S(int count) {
        Map<String,Object> data = new HashMap<>();
        data.put("count",count);
        String s = new Gson().toJson(data);

        super.type = MSG_TYPE_DEL_IMAGE_KEY_BOARD_C2S;
        // The character count equals the byte count here because JSON for an int is ASCII; count 3
        // gives {"count":3}, 11 long.
        super.loadLength = (short) s.length();
        super.load = s.getBytes(StandardCharsets.UTF_8);
    }
}
