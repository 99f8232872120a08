/*
 * Carries one int count, built directly or decoded by fromMsg from a Message's JSON payload, where
 * the key must be UnreadMsgNum.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

/**
 * 状态栏未读消息数量
 */
public class StateBarUnreadMsgNumObj {
    public int UnreadMsgNum;

    public StateBarUnreadMsgNumObj(int unreadMsgNum) {
        UnreadMsgNum = unreadMsgNum;
    }

    public static StateBarUnreadMsgNumObj fromMsg(Message msg){
        return new Gson().fromJson(msg.getLoadString(), StateBarUnreadMsgNumObj.class);
    }
}
