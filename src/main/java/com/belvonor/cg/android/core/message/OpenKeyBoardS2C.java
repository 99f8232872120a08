package com.belvonor.cg.android.core.message;

public class OpenKeyBoardS2C extends BaseMsg {
    public OpenKeyBoardS2C(byte[] value) {
        super();

        this.type = MSG_TYPE_OPEN_KEY_BOARD_S2C;
        // A null value throws NullPointerException here. The array is kept as given.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static OpenKeyBoardS2C parse(int length, byte[] value) {
        return new OpenKeyBoardS2C(value);
    }

}
