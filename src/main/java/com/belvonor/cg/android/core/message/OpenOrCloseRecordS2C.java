package com.belvonor.cg.android.core.message;

public class OpenOrCloseRecordS2C extends BaseMsg {
    public OpenOrCloseRecordS2C(byte[] value) {
        super();

        this.type = MSG_TYPE_OPEN_OR_CLOSE_RECORD_S2C;
        // A null value throws NullPointerException here. Lengths above 32767 wrap negative.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static OpenOrCloseRecordS2C parse(int length, byte[] value) {
        return new OpenOrCloseRecordS2C(value);
    }

}
