/*
 * Wraps unread-message JSON bytes as given; parse passes the data straight through and ignores
 * length.
 */
package com.belvonor.cg.android.core.message;

//向毫米波发送未读broadcast
public class ShowUnreadMessageMsg extends BaseMsg {

    public ShowUnreadMessageMsg( byte[] jsonData) {

        super.type = MSG_TYPE_UNREAD_MESSAGE;
        super.load = jsonData;
        // Null data throws NullPointerException here when its length is read.
        super.loadLength = (short) super.load.length;
    }

    public static ShowUnreadMessageMsg parse(int length, byte[] messageData) {
        return new ShowUnreadMessageMsg(messageData  );
    }
}
