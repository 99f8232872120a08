/*
 * Carries one int type, built directly or decoded from a Message's JSON payload by Gson in
 * fromMsg.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class OpenOrCloseRecordMsg {
    public int type;


    public OpenOrCloseRecordMsg(int type) {
        this.type = type;
    }

    public static OpenOrCloseRecordMsg fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), OpenOrCloseRecordMsg.class);
    }
}
