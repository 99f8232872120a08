package com.belvonor.cg.android.core.message;

public class ClientCloseKeyBoardC2S extends BaseEvent {

    public ClientCloseKeyBoardC2S() {
        this.type = MSG_TYPE_HIDE_KEY_BOARD_C2S;
        this.loadLength = 0;

        this.load = new byte[0];
    }

    /**
     * Ignores both arguments, because this message never carries a payload.
     */
    public static ClientCloseKeyBoardC2S parse(int length, byte[] value) {
        return new ClientCloseKeyBoardC2S();
    }

}
