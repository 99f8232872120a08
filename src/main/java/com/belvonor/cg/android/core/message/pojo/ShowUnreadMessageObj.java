/*
 * Decodes a Message's JSON payload into a package name and an unread count, matched by the field
 * names PackageName and UnreadMsgNum. Gson sets the private fields directly, and the getters and
 * setters give other code access.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class ShowUnreadMessageObj {

    private String PackageName;
    private int UnreadMsgNum;

    public static ShowUnreadMessageObj fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), ShowUnreadMessageObj.class);
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public int getUnreadMsgNum() {
        return UnreadMsgNum;
    }

    public void setUnreadMsgNum(int unreadMsgNum) {
        UnreadMsgNum = unreadMsgNum;
    }
}
