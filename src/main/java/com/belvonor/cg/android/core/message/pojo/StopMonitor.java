/*
 * Decodes a Message's JSON payload into one int Type; a missing key leaves 0.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class StopMonitor {
    public int  Type;

    public static StopMonitor fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), StopMonitor.class);
    }

}
