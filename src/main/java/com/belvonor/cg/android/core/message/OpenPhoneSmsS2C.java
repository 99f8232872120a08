package com.belvonor.cg.android.core.message;

public class OpenPhoneSmsS2C extends BaseMsg{
    public OpenPhoneSmsS2C(byte[] value) {
        super();

        this.type = MSG_TYPE_PHONE_SMS_S2C;
        // A null value throws NullPointerException here. The array is stored without copying.
        this.loadLength = (short) value.length;
        this.load = value;
    }

    public static OpenPhoneSmsS2C parse(int length, byte[] value) {
        return new OpenPhoneSmsS2C(value);
    }
}
