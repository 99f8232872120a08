package com.belvonor.cg.android.core.message;

public class KickOffLineMsg extends BaseMsg {
    public KickOffLineMsg(byte[] value) {
        super();
        this.type = Message.MSG_TYPE_LOGOUT_S2C;
        // A null value throws NullPointerException here. The array is kept without copying.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static KickOffLineMsg parse(int length, byte[] value) {
        return new KickOffLineMsg(value);
    }

}
