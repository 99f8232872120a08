/*
 * Decodes a Message's JSON payload into one int screenStatus via Gson; an absent key gives 0.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class ScreenChange {
    public int screenStatus;

    public static ScreenChange fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), ScreenChange.class);
    }
}
