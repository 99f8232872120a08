/*
 * Payload-free close-keyboard event: parse ignores length and data, and every instance has an
 * empty load with loadLength 0.
 */
package com.belvonor.cg.android.core.message;

public class ServerCloseKeyBoardS2C extends BaseEvent {

    public ServerCloseKeyBoardS2C() {
        super.type = MSG_TYPE_CLOSE_KEY_BOARD_S2C;
        super.loadLength = 0;
        super.load = new byte[0];
    }

    public static ServerCloseKeyBoardS2C parse(int length, byte[] data) {
        return new ServerCloseKeyBoardS2C();
    }

}
