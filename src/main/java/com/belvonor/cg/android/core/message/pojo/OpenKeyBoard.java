/*
 * Decodes a Message's JSON payload into an int type, read back through getType; a missing key
 * yields 0.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class OpenKeyBoard {
    public int type;

    public int getType() {
        return type;
    }

    public static OpenKeyBoard fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), OpenKeyBoard.class);
    }

}
