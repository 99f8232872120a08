package com.belvonor.cg.android.core.message;

public class PhotographMsg extends BaseMsg {
    public PhotographMsg(byte[] value) {
        super();
        this.type = Message.MSG_TYPE_TAKE_PICTURE;
        // A null value throws NullPointerException here. The array is stored without copying.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static PhotographMsg parse(int length, byte[] value) {
        return new PhotographMsg(value);
    }

}
