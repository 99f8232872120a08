/*
 * Holds three strings, Type, Tel and Sms, matched by those exact field names when fromMsg decodes
 * a Message's JSON payload with Gson. Keys absent from the payload stay null, and toString then
 * prints null for them.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class PhoneSmsMsg {
    public String Type;
    public String Tel;
    public String Sms;

    public PhoneSmsMsg(String type, String tel, String sms) {
        Type = type;
        Tel = tel;
        Sms = sms;
    }

    public static PhoneSmsMsg fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), PhoneSmsMsg.class);
    }

    @Override
    public String toString() {
        return "PhoneSmsMsg{" +
                "type=" + Type +
                ", Tel=" + Tel+
                ", Sms=" + Sms+
                '}';
    }

}
