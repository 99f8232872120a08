/*
 * Sends typed text as the JSON object {"data":text}, encoded to UTF-8.
 */
package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SendKeyBoardDataC2S extends BaseMsg {

    public SendKeyBoardDataC2S(String text) {
        Map<String,Object> data = new HashMap<>();
        data.put("data",text);
        String s = new Gson().toJson(data);

        super.type = MSG_TYPE_SEND_KEY_BOARD_DATA_C2S;
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Byte count, not character count, so text é turns the 12-character {"data":"é"} into a
        // loadLength of 13.
        super.loadLength = (short) bytes.length;
        super.load = bytes;
    }
}
