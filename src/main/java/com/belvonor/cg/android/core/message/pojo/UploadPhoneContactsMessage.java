/*
 * Carries one MD5 string, built directly or decoded by fromMsg from a Message's JSON payload keyed
 * MD5; toString prints it quoted in braces, e.g. {MD5='null'} when absent.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class UploadPhoneContactsMessage {
    public String MD5;

    public UploadPhoneContactsMessage(String md5) {
        this.MD5 = md5;
    }


    @Override
    public String toString() {
        return "{" +
                "MD5='" + MD5 + '\'' +
                '}';
    }
    public static UploadPhoneContactsMessage fromMsg(Message message) {
        return new Gson().fromJson(message.getLoadString(), UploadPhoneContactsMessage.class);
    }
}
