/*
 * Wraps status-bar unread-count JSON bytes as an event, keeping the array itself; parse ignores
 * length and forwards the data.
 */
package com.belvonor.cg.android.core.message;

//接收到安卓客户端发过来的statusBar未读数更新
//推送给毫米波；
public class StateBarUnreadMsgS2C extends BaseEvent {
    public StateBarUnreadMsgS2C( byte[] jsonData) {

        super.type = MSG_TYPE_NOTIFICATION_MESSAGE;
        super.load = jsonData;
        // Null data fails here with NullPointerException.
        super.loadLength = (short) super.load.length;
    }

    public static StateBarUnreadMsgS2C parse(int length, byte[] messageData) {
        return new StateBarUnreadMsgS2C(messageData  );
    }
}
