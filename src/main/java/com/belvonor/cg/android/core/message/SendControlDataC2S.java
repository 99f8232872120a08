/*
 * Sends one integer key as the JSON object {"key":n}, built through a map and Gson.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SendControlDataC2S extends BaseMsg {

    public SendControlDataC2S(int key) {
        Map<String,Object> data = new HashMap<>();
        data.put("key",key);
        String s = new Gson().toJson(data);

        super.type = MSG_TYPE_SEND_CONTROL_BYTE_C2S;
        // Uses the character count; for key 5 the JSON {"key":5} gives 9 characters and 9 UTF-8
        // bytes, since the text is ASCII.
        super.loadLength = (short) s.length();
        super.load = s.getBytes(StandardCharsets.UTF_8);
    }
}
