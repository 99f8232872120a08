/*
 * Payload-free message whose type alone carries the state, picked from the boolean.
 */
package com.belvonor.cg.android.core.message;

//根据状态，发送连接毫米波的状态：true 发送 0x1E，false 发送 0x1F
public class StatusChangeMsg extends BaseMsg {

    public StatusChangeMsg(boolean background) {

        super.type = background ? MSG_TYPE_BACKGROUND : MSG_TYPE_FOREGROUND;

        super.loadLength = 0;
        super.load = new byte[0];
    }

}
