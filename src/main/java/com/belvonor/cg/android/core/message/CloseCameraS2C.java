package com.belvonor.cg.android.core.message;

public class CloseCameraS2C extends BaseMsg {
    public CloseCameraS2C(byte[] value) {
        super();

        this.type = Message.MSG_TYPE_CLOSE_CAMERA_S2C;
        // A null value throws NullPointerException here. The array is stored as given, not copied.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static CloseCameraS2C parse(int length, byte[] value) {
        return new CloseCameraS2C(value);
    }

}
