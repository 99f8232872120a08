package com.belvonor.cg.android.core.message;

public class OpenCameraS2C extends BaseMsg {
    public OpenCameraS2C(byte[] value) {
        super();

        this.type = Message.MSG_TYPE_OPEN_CAMERA_S2C;
        // A null value throws NullPointerException here. The array is stored without copying.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static OpenCameraS2C parse(int length, byte[] value) {
        return new OpenCameraS2C(value);
    }

}
